package com.solsarel.bpm.beans;

import com.solsarel.util.webservice.WSEntity;

import javax.ejb.Local;

import org.jbpm.graph.def.ProcessDefinition;

/**
 * A local EJB view for permission checks and for merging or removing web-service entities.
 */
@Local
public interface BPMBasicManager {

	/**
	 * @param processdef
	 * @return boolean
	 */
	boolean isProcessOwner(ProcessDefinition processdef);
	/**
	 * @param processdef
	 * @return boolean
	 */
	boolean hasWritePermission(ProcessDefinition processdef);
	/**
	 * @param processdef
	 * @return boolean
	 */
	boolean hasReadPermission(ProcessDefinition processdef);
	/**
	 * @param entity
	 * @return object
	 */
	Object merge(WSEntity entity);
	/**
	 * @param entity
	 */
	void remove(WSEntity entity);
}
