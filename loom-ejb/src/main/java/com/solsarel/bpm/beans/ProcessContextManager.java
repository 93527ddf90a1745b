/*
 * Local EJB contract that reads a BasicEntity for a process instance id and merges a WSEntity.
 */
package com.solsarel.bpm.beans;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.webservice.WSEntity;

import javax.ejb.Local;

@Local
public interface ProcessContextManager {

	/**
	 * @param id
	 * @return service oriented basicentity
	 */
	BasicEntity getEntityByProcessInstance(Long id);

	void merge(WSEntity processContextBasicEntity);

}
