package com.solsarel.bpm.beans;

import com.solsarel.util.xml.RSSFeed;

import javax.ejb.Local;

/**
 * Each feed is built on demand from the current process data.
 */
@Local
public interface BPMRSSManager {

	RSSFeed getProcessDefinitionsRSS();

	RSSFeed getProcessInstancesRSS();

	/**
	 * The user is named by a user name string, not by an id.
	 */
	RSSFeed getTasksForUserRSS(String userName);

	RSSFeed getPooledTasksForUserRSS(String userName);
	/**
	 * @param processdefinitionname
	 * @param username
	 */
	RSSFeed doGetEscalatedTasks(String processdefinitionname, String username);
	
	/**
	 * @param processinstanceId
	 * @param username
	 * @return escalated nodeinstances to an processinstance to an user rss feed
	 */
	RSSFeed getEscalatedNodeInstancesByProcessInstance(String processinstanceId, String username);
	
	/**
	 * @param processdefinitionname
	 * @param username
	 * @return escalated processinstances to an user to to an processdefiniton rss feed
	 */
	RSSFeed getEscalatedProcessInstancesByProcessDefinition(String processdefinitionname, String username);
}
