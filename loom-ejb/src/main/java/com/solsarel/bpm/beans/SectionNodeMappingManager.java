/*
 * Declares the local EJB contract for SectionLock objects: fetching one by a String ref and
 * instance id, listing locks per instance or for the caller, and releasing them by instance, user,
 * caller or age.
 */
package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.SectionLock;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SectionNodeMappingManager {

    public SectionLock getLock(String ref, Long processInstanceID);
    
    public void releaseAllOldLocks();

    public List<SectionLock> getLocksOfProcessInstance(Long processInstanceID);

    public List<SectionLock> getAllMyLocksOnProcessInstance(Long processInstanceID);

    public SectionLock getSingleLock(String ref, Long processInstanceID);
    
    public List<?> releaseAllLocks(long processInstanceID);

	public void releaseAllMyLocks();
	
	public void releaseAllMyLocksOnProcessInstance(Long processInstanceID);

	public void releaseAllLocksOnProcessInstanceByUser(Long processInstanceID, Long userID);
	
}
