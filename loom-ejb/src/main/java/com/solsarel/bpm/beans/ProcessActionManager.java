package com.solsarel.bpm.beans;

import javax.ejb.Local;

/**
 * Hooks for lifecycle events of a process definition and its version.
 */
@Local
public interface ProcessActionManager {


	/**
	 * @param processdefinitionId
	 * @param userName
	 * @param version 
	 */
	void published(Long processdefinitionId, String userName, Integer version);

	/**
	 * @param processdefinitionId
	 * @param userName
	 * @param version 
	 */
	void deployed(Long processdefinitionId, String userName, Integer version);

	/**
	 * @param processdefinitionId
	 * @param userName
	 * @param version 
	 * @param versionToRestore 
	 */
	void restored(Long processdefinitionId, String userName, Integer version, Integer versionToRestore);

}
