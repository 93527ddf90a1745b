package com.solsarel.bpm.beans;

import javax.ejb.Local;

/**
 * Hooks for lifecycle events of a process definition and its version.
 */
@Local
public interface ProcessActionManager {


	/**
	 * @param processdefinitionId
	 * @param pdName
	 * @param version 
	 */
	void published(Long processdefinitionId, String pdName, Integer version);

	/**
	 * @param processdefinitionId
	 * @param pdName
	 * @param version 
	 */
	void deployed(Long processdefinitionId, String pdName, Integer version);

	/**
	 * @param processdefinitionId
	 * @param pdName
	 * @param oldVersion 
	 * @param newVersion 
	 */
	void restored(Long processdefinitionId, String pdName, Integer oldVersion, Integer newVersion);

}
