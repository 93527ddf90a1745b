package com.solsarel.bpm.beans;

import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;

/**
 * Local interface for editing repository data of process definitions: versions, owners, actions,
 * tasks, swimlanes and context permissions.
 */
@Local
public interface ProcessRepositoryManager {
    	
	/**
	 * returns all process definitions
	 * 
	 * @return
	 */
	public List<ProcessDefinition> getAllProcessDefinitions();

	/**
	 * Returns all stored versions of the definition with this name.
	 */
	public List<ProcessDefinition> getProcessDefinitionVersions(String name);
	
	/**
	 * Publishing a copy of the ProcessDefinition
	 * 
	 * @param definitionID
	 * @return
	 */
	public ProcessDefinition publishProcessDefinition(Long definitionID);
    	    	
	/**
	 * returns the ProcessDefinition for a name and a version
	 * 
	 * @param name
	 * @param version
	 * @return
	 */
	public ProcessDefinition getProcessDefinitionForNameAndVersion(String name, int version);
    	
	/**
	 * returns the current Version for a ProcessDefinition
	 * 
	 * 
	 * @param name
	 * @return
	 */
	public Integer getPDLatestVersion(String name);

	/**
	 * @param processDefinitionId
	 * @param owners comma seperate list of usernames, roles or groups
	 */
	public void setRepositoryOwners(Long processDefinitionId, String owners);

	/**
	 * returns the list of identities allowed as owners
	 * 
	 * @return
	 */
	public List<Identity> getAllowedOwnersList();

	/**
	 * returns a list of the current owner of a repository object or null.
	 * 
	 * @param processDefinitionId
	 * @return
	 */
	public List<Identity> getOwnersList(Long processDefinitionId);

	/** 
	 * returns the list of actions of a node
	 * 
	 * 
	 * @param nodeID
	 * @return
	 */
	public List<Action> getActionsForNode(long nodeID);
	
	/**
	 * removes the action from the node
	 * 
	 * @param parentID
	 * @param actionID
	 */
	public void removeAction(long parentID, long actionID);

	/**
	 * sets the repository Managed flag to true or false and returning the current 
	 * ProcessDefinitionId.
	 * 
	 * @param processDefinitionId 	Definition ID 
	 * @param flag	true or false
	 * @return
	 */
	public Long setPDRepositoryManagedFlag(Long processDefinitionId, boolean flag);

	/**
	 * Smart form content is read and written as a String keyed by definition ID.
	 */
	public String getProcessDefinitionSmartForm(Long processDefinitionId);
	
	public void setProcessDefinitionSmartForm(Long processDefinitionId,String smartForm);
	
	public void setProcessDefinitionSectionDefinition(Long processDefinitionID, String sectionDefinition);
	
	public void removeTask(Long nodeId, Long taskId);

	/**
	 * saves a swimlane of a process definition
	 * 
	 * @param processDefinitionId
	 * @param swimlaneId
	 * @param name
	 * @param actorId
	 */
	public void saveSwimlane(Long processDefinitionId, Long swimlaneId, String name, String actorId);

	public void removeSwimlane(Long processDefinitionId, Long swimlaneID);

	public List<Swimlane> getSwimlanesForProcessDefinition(Long processDefinitionID);
	
	public Swimlane getSwimlaneForID(Long swimlaneID);

	public List<Node> getNodesForProcessDefinitionID(Long processDefinitionID);

	public List<Task> getTasksForNodeID(Long nodeID);

	public Task createTaskForNode(Long nodeID);
	
	/**
	 * Recovering a given version of a definition
	 * 
	 * @param name
	 * @param version
	 */
	public ProcessDefinition restoreProcessDefinitionFromVersion(String name,Integer version);
 
	/**
	 * Merges from source into target, so the argument order decides which definition receives the
	 * data.
	 */
	public void mergeSwimlanes(ProcessDefinition target, ProcessDefinition source);

	/**
	 * Same argument order as mergeSwimlanes: old source first, new target second.
	 */
	public void mergeTasks(ProcessDefinition processDefinition, ProcessDefinition latestPersistedProcessDefinition);

	/**
	 * merges the data of a WSEntity
	 * 
	 * @param pdWSEntity
	 * @return
	 */
	public List<Object> mergeEntity(WSEntity pdWSEntity);

	/**
	 * Fabricates a new Action no more functionality
	 * 
	 * @param nodeId
	 */
	public Action createAction(Long nodeId);

	/**
	 * returns the Action Object by the ID
	 * 
	 * @param actionID
	 * @return
	 */
	public Action getActionForID(Long actionID);

	/**
	 * Lookups by ID for single repository objects.
	 */
	public Task getTaskForID(Long taskID);
	
	public ProcessDefinition getProcessDefinitionForID(Long processDefinitionID);

	public Node getNodeForID(Long nodeID);
	
	/**
	 * Package prefix for action handler class names, ending in a dot so a simple class name can be
	 * appended directly.
	 */
	public static final String DEFAULT_ACTIONHANDLER_PREFIX = "com.solsarel.bpm.actionhandler.";

	/**
	 * Adds a link definition to a task and returns it; remTaskLink takes the same task ID.
	 */
	public LinkDefinition addTaskLink(long taskID);

	public void remTaskLink(long linkId);
	
	
	/**
	 * adds a permission to a certain role on a certain contextId object (e.g. a section)
	 *   
	 * @param pdID        The process definition
	 * @param strIdentity The signavioID to identify the correct XML tag
	 * @param role        the permission (e.g. RWD but for this case only R is accepted) 
	 */
	public void setContextRolePermission(long pdID, String strIdentity, String role);

	/**
	 * Counterpart of setContextRolePermission, keyed by the same definition and context ID.
	 */
	public String getIdentityForContextRolePermission(long pdID, String role);
}
