/*
 * Picks the member of one named group who has the fewest open task instances and makes that user
 * the actor of one named swimlane instance. execute looks up the identity and task managers
 * through JNDI and takes the entity manager from the current session bean. It counts each group
 * member's open tasks, then loads the least loaded user as a User entity. The swimlane and group
 * names come from the two string fields, and only the swimlane name has accessors.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.webservice.WSEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class AssignmentByLoadHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(getClass());
	private static final long serialVersionUID = -9192105842528008485L;

	private String swimlane;
	private String group;
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// The managers are looked up again on every execute call rather than cached.
		IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(executionContext));
		TaskManager taskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(executionContext));
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);

		// The group is resolved by name first, and its id is then used to list the members.
		List<WSEntity> users = identityManager.getUsersByGroup(identityManager.getGroupByName(group).getId());
		// sorted by number of open tasks, so the first entry is the least loaded user
		Map<Integer, Long> numberOfTasks = new TreeMap<Integer, Long>();
		for(WSEntity user : users){
			// The key is the count and the value is the user id, so equal counts overwrite one
			// another and the later user in the list wins the tie. Example: counts A=3, B=1, C=1
			// give the map {1:C, 3:A}.
			numberOfTasks.put(taskManager.findOpenTaskInstancesOfUser(user.getId()).size(), user.getId());
		}
		// The first value in TreeMap key order belongs to the smallest count, so in the example C
		// is loaded. An empty group leaves the map empty, and next() then throws
		// NoSuchElementException.
		User newAssignee = entityManager.find(User.class, numberOfTasks.values().iterator().next());
		SwimlaneInstance swimlaneInstance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(swimlane);
		// If the process has no instance of that swimlane, the chosen user is silently not
		// assigned.
		if(swimlaneInstance != null){
			swimlaneInstance.setActor(newAssignee);
		}
	}
	
	
	private Set<SwimlaneInstance> getSwimlaneInstances(ExecutionContext executionContext){

		Set<SwimlaneInstance> swimlanesInstancesToHandle = new HashSet<SwimlaneInstance>();
		
		return swimlanesInstancesToHandle;
	}
	
	private void reassign(TaskManager taskManager, SwimlaneInstance swimlaneInstance, ExecutionContext executionContext){
		@SuppressWarnings("unused")
		Delegation assignmentDelegation = swimlaneInstance.getSwimlane().getAssignmentDelegation();
		
		//TODO: implement assignment by load
	}
	
	private TaskManager taskManager = null;
	private TaskManager getTaskManager(ExecutionContext executionContext){
		if(taskManager == null){
			try {
				taskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(executionContext));
			} catch (NamingException e) {
				logger.error(e.getMessage() + ": " + e.getStackTrace());
			}
		}
		
		
		return taskManager;
	}

	/**
	 * The "swimlanes" property reads and writes the single swimlane name that execute uses.
	 */
	public String getSwimlanes() {
		return swimlane;
	}

	public void setSwimlanes(String swimlanes) {
		this.swimlane = swimlanes;
	}


	public String getPostfix() {
		return "";
	}


	public void setPostfix(String postfix) {

	}


	public String getPrefix() {
		return "";
	}


	public void setPrefix(String prefix) {
	}
}
