package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.SectionNodeMapping;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.def.Node;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Queries and changes on nodes and node instances at runtime.
 */
@Local
public interface NodeManager {

	/**
	 * find node based on database id
	 * @param nodeId
	 * @return
	 */
	Node findNodeByID(Long nodeId);

	/**
	 * find nodes based on the processdefinition Id
	 * @param processDefinitionID
	 * @return list of nodes
	 */
	List<Node> findNodesByProcessDefinitionID(Long processDefinitionID);

	/**
	 * finds sorted list of nodes based on processdefinition Id
	 * @param processDefinitionID
	 * @return list of sorted nodes
	 */
	List<Node> findSortedNodeListByProcessDefinitionID(Long processDefinitionID);

	/**
	 * clone nodeinstance and all task if availible
	 * @param original
	 * @return
	 */
	NodeInstance cloneNodeInstance(NodeInstance original);

	/**
	 * @param processInstanceId
	 * @return
	 */
	
	String getSignavioIdsOfCriticalNodes(Long processInstanceId);

	/**
	 * @param nodeInstanceId
	 * @return
	 */
	NodeInstance findNodeInstanceByID(Long nodeInstanceId);
	
	/**
	 *  
	 * @param milestoneInstanceId
	 * @return
	 */
	MilestoneInstance findMilestoneInstanceByID(long milestoneInstanceId);



	/**
	 * @param instanceId
	 * @return
	 */
	List<NodeInstance> findNodeInstancesByProcessInstanceID(Long instanceId);
	/**
	 * @param instanceId
	 * @return
	 */
	List<NodeInstance> findBlockingNodeInstancesByProcessInstanceID(Long instanceId);

	/**
	 * @param processDefinitionID
	 * @return
	 */
	List<NodeInstance> findNodeInstancesByProcessDefinitionID(Long processDefinitionID);

	/**
	 * @param instanceId
	 * @return
	 */
	List<NodeInstance> findOpenNodeInstancesByProcessInstanceID(Long instanceId);

	/**
	 * @param instanceId
	 * @return List of done Nodeinstances
	 */
	List<NodeInstance> findDoneNodeInstancesByProcessInstanceID(Long instanceId);

	/**
	 *
	 * Helper method to find all Nodeinstances who was executed once defect
	 * Nodeinstances logicly duplicated
	 *
	 * @param instanceId
	 * @return
	 */
	List<NodeInstance> findAllDoneNodeInstancesByProcessInstanceID(Long instanceId);

	/**
	 * @param instanceId
	 * @param query
	 * @return
	 */
	List<NodeInstance> findNodeInstancesByProcessInstanceIDQuery(Long instanceId, String query);


	/**
	 * @return
	 */
	List<NodeInstance> getMyCurrentNodeInstances();


	/**
	 * @return List
	 */
	List<NodeInstance> getCurrentNodeInstancesByProcessInstance(Long id);


	/**
	 * @return List
	 */
	List<NodeInstance> getMyCurrentNodeInstancesByProcessInstanceID(Long id);


	/**
	 * @param nodeInstanceId
	 * @return String
	 */
	String hasNodeInstanceDefaultTransition(Long nodeInstanceId);

	/**
	 * @param nodeInstanceId
	 * @return List of Predecessor NodeInstances
	 */
	List<NodeInstance> getPredecessorsByNodeInstance(Long nodeInstanceId);

	/**
	 * @param nodeInstanceId
	 * @return List of Successor NodeInstances
	 */
	List<NodeInstance> getSuccessorsByNodeInstance(Long nodeInstanceId);

	/**
	 * Inject a signal into an moved nodeinstance
	 *
	 * @param tokenId
	 */
	void signal(Long tokenId, Long transitionId);


	/**
	 * Set Default Transition by ID
	 *
	 * @param fromInstanceNodeIDGot
	 * @param toInstanceNodeIDGot
	 * @return List of NodeInstances
	 */
	List<NodeInstance> setDefaultTransitionByID(Long fromInstanceNodeIDGot, Long toInstanceNodeIDGot);

	/**
	 * Remove DefaultTransition by default configuration
	 *
	 * @param nodeInstanceId
	 */
	void removeDefaultTransition(Long nodeInstanceId);

	/**
	 * get current and pooled nodeinstances.
	 * @return
	 */
	List<NodeInstance> getMyCurrentAndPooledNodeInstances();

	/**
	 * get current and pooled nodeinstances.
	 * @return
	 */
	List<NodeInstance> getMyCurrentAndPooledCriticalNodeInstances();


	/**
	 * @param nodeinstanceID
	 * @return nodeinstanceId with updated escalalation status
	 */
	NodeInstance recalculateEscalationStatus(Long nodeinstanceID);

	/**
	 * find sectionsnodemapping for processinstanceID for actual cloned or not cloned".
	 * @param processInstanceId
	 * @return
	 */
	List<SectionNodeMapping> findActualSectionNodeMappingByProcessInstance(Long processInstanceId);

	/**
	 * find actual sectionsnodemapping for node".
	 * @param nodeId
	 * @return
	 */
	List<SectionNodeMapping> findActualSectionNodeMappingByNode(Long nodeId);


	/**
	 * find sectionsnodemapping for processdefinition".
	 * @param processdefinitionId
	 * @return
	 */
	List<SectionNodeMapping> findSectionNodeMappingByProcessDefinitionId(Long processdefinitionId);

	/**
	 * find actual sectionsnodemapping for node".
	 * @param node
	 * @return
	 */
	List<SectionNodeMapping> findActualSectionNodeMappingByNodeWithoutProcessDefinition(Node node);

	/**
	 * @param processInstanceId
	 * @return
	 */
	List<NodeInstance> findOpenNodeInstancesByProcessInstanceIDForSignavio(Long processInstanceId);

	/**
	 * @param processInstanceId
	 * @param nodeId
	 * @return
	 */
	NodeInstance findLastNodeInstanceByProcessInstanceAndNode(Long processInstanceId, Long nodeId);

	/**
	 * @param id
	 * @param identifier
	 */
	void calculateDueByDurationAndWaitStateDate(long id, String identifier);


	/**
	 * returns successors for details pop-ups
	 * @param nodeInstanceId
	 * @return
	 */
	List<WSEntity> getSuccessorTransitionsOrNodeInstancesByNodeInstance(Long nodeInstanceId);
	
	/**
	 * @param processInstanceID
	 * @return count of NodeInstances
	 */
	Long findOpenNodeInstancesCountByProcessInstanceID(long processInstanceID);

	/**
	 * @param processInstanceID
	 * @return count of activityNodes
	 */
	Long findOpenNodeActivityCountByProcessInstanceID(long processInstanceID);


	/**
	 * @param folderPath
	 * @param definitionName 
	 */
	void setActivityDetailByExcelInput(String definitionName, String folderPath, String escalationRecipient);

	/**
	 * @param nodeInstanceId
	 */
	TaskInstance addAdhocNodeInstance (Long nodeInstanceId);

	/**
	 * @param piId
	 * @param classes
	 * @return filtered NodeInstances
	 */
	List<NodeInstance> findNodeInstancesByProcessInstanceIdAndClass(long piId, String classes);

	/**
	 * @param processInstanceId
	 * @return
	 */
	List<WSEntity> findPredefinedDecisionsByProcessInstanceId(Long processInstanceId);

	/**
	 * Leaving transitions for a node id, returned as generic entities.
	 */
	List<WSEntity> getLeavingTransitionsByNodeId(long nodeId);

	/**
	 * TODO i need to be a boundary!!!!!
	 * @param placeInstance
	 */
	void cloneDependentBoundaryNodeInstances(NodeInstance placeInstance);
	
}
