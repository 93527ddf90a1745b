package com.solsarel.bpm.beans;

import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.bpm.links.LinkInstance;

import java.util.List;

import javax.ejb.Local;

/**
 * Lookups of link URLs for task instances or for task definitions.
 */
@Local
public interface LinkManager {

	/**
	 * @param taskInstanceId
	 * @return List of LinkInstances
	 */
	List<LinkInstance> getUrlsByTaskInstanceID(Long taskInstanceId);

	/**
	 * @param taskId
	 * @return List of LinkDefinitions
	 */
	List<LinkDefinition> getUrlsByTaskID(Long taskId);
}
