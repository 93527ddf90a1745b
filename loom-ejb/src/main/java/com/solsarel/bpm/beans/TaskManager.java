/*
 * Declares the local EJB contract for jBPM task work. It covers finders that return task
 * instances, tasks, swimlane instances, tokens and assignment logs by id, name or the current
 * user; assignment of users and pools to task and swimlane instances; completion and signalling;
 * and Export variants that return TaskInstanceDto lists instead of entities. As a local interface
 * it is reached only from within the same application. Object arguments such as an Assignable or a
 * Token are passed by reference, so changes the bean makes to them are visible to the caller.
 */
package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.bpm.exceptions.NoTransitionSelectedException;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.tree.TreeNode;
import java.util.List;
import javax.ejb.Local;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.dto.TaskInstanceDto;
import org.jbpm.taskmgmt.exe.Assignable;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Work lists, assignment and completion of task instances.
 */
@Local
public interface TaskManager {

	public List<TaskInstance> getTasksOfMyGroups();

	public List<Task> findTasksByNodeID(Long idGot);

	public TaskInstance findTaskInstanceByID(Long idGot);

	public List<TaskInstance> findTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot);

	public List<TaskInstance> findOpenTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot);

	public List<TaskInstance> findOpenTaskInstancesBySwimlaneInstanceID(Long swimlaneInstanceId);

	public List<TaskInstance> findAllTaskInstancesBySwimlaneInstanceID(Long swimlaneInstanceId);

	public List<TaskInstance> findOpenTaskInstancesBySwimlaneID(Long swimlaneId);

	public List<TaskInstance> findDoneTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot);

	public Task findTaskByID(Long idGot);

	public List<TaskInstance> findMyDoneTaskInstances();

	/**
	 * The task names arrive as one CSV string, not as a list.
	 */
	public List<TaskInstance> findSuccessorTasksOfMyDoneTaskInstances(String csvTaskNames);

	/**
	 * Each Export method returns TaskInstanceDto objects rather than TaskInstance entities and
	 * pairs with the finder of the same name.
	 */
	public List<TaskInstanceDto> findMyDoneTaskInstancesExport();

	public List<TaskInstance> findMyDoneTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot);

	public List<TaskInstance> findMyDoneTaskInstancesByProcessInstanceID(Long processInstanceIDGot);

	public List<TaskInstance> getMyOpenTaskInstances();

	public List<TaskInstanceDto> getMyOpenTaskInstancesExport();

	public List<TaskInstance> getMyOpenCriticalTaskInstances();

	public List<TaskInstance> findMyOpenTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot);

	public List<TaskInstance> findMyOpenTaskInstancesByProcessInstanceID(Long processInstanceIDGot);

	public List<TaskInstance> findMyOpenAndPooledTaskInstancesByProcessInstanceID(Long processInstanceIDGot);

	public List<TaskInstance> findMyOpenAndPooledTaskInstancesByProcessInstanceName(String instanceName);

	public List<TaskInstance> getOpenTaskInstancesByProcessInstance(Long processInstanceIDGot);

	public List<TaskInstance> findMyOpenTaskInstancesByNodeInstanceID(Long nodeInstanceIDGot);

	public List<TaskInstance> findMyTaskInstances();

	public List<TaskInstance> getMyPooledTaskInstances();

	public List<TaskInstance> getMyPooledCriticalTaskInstances();

	public List<TaskInstance> findMyOpenAndMyPooledTaskInstancesByNodeInstanceID(Long nodeInstanceID);

	public List<TaskInstance> findMyOpenAndPooledTaskInstances();

	public List<TaskInstanceDto> findMyOpenAndPooledTaskInstancesExport();

	/**
	 * Returns a count as a Long for one process instance, not the list itself.
	 */
	public Long getNumberOfTasksByCurrentUserAndProcessInstanceId(Long processInstanceId);

	public List<TaskInstance> findMyTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot);

	public List<TaskInstance> findMyTaskInstancesByProcessInstanceID(Long processInstanceIDGot);

	public List<SwimlaneInstance> findSwimlanesInstancesByProcessInstanceID(Long processInstanceIDGot);

	public SwimlaneInstance findSwimlanesInstanceByNameAndProcessInstanceID(String strSwimlaneInstanceName, Long processInstanceIDGot);

	public List<TaskInstance> findTaskInstancesByUserName(String userNameGot);

	/**
	 * The assignMeTo methods take only the id of the target; no user is passed.
	 */
	public SwimlaneInstance assignMeToSwimlaneInstance(Long swimLaneInstanceIDGot);

	public List<TaskInstance> assignMeToTaskInstance(Long taskInstanceIDGot);

	public List<TaskInstance> assignMeToTaskInstance(Long taskInstanceIDGot, boolean confirm);

	public List<TaskInstance> unassigneTaskInstance(Long taskInstanceIDGot);

	public List<TaskInstance> findTaskInstancesByProcessDefinitionID(Long processDefinitionIDGot);

	public List<TaskInstance> findTaskInstancesByProcessInstanceID(Long processInstanceIDGot);

	/**
	 * Declares the checked NoTransitionSelectedException, so every caller must catch or rethrow
	 * it.
	 */
	public List<TaskInstance> setTaskInstanceToDone(Long taskInstanceIDGot) throws NoTransitionSelectedException;

	public List<TaskInstance> findUnassignedTaskInstancesByProcessInstanceID(Long processInstanceIDGot);

	/**
	 * RuntimeException is unchecked, so this throws clause does not oblige callers to handle
	 * anything.
	 */
	public List<SwimlaneInstance> assignSwimlaneInstance(Long swimlaneInstanceIDGot, Long idUserGot) throws RuntimeException;

	public List<TaskInstance> findTaskInstancesByIdentity(Long idIdentityGot);

	public TreeNode getMyCurrentTaskInstanceTree(String strClassNameGot, Long idGot);

	/**
	 * In jBPM both TaskInstance and SwimlaneInstance are Assignable, so the Assignable-based
	 * methods serve either kind. This one takes a user and a pool at once.
	 */
	public void assigne(Assignable assignabelGot, User userGot, Identity poolGot);

	public void assigneSwimlaneAndTaskInstanceByNameAndProcessInstance(String swimlaneName, Long processInstanceId, Long actor);

	public void assigneSwimlaneAndTaskInstanceByNameAndProcessInstancePool(String swimlaneName, Long processInstanceId, Long poolActor);

	/**
	 * assigneActor and assigneActorWithoutMail share one signature, as do assignePool and
	 * assignePoolWithoutMail, so the caller chooses between each pair by name alone.
	 */
	public void assigneActor(Assignable assignabelGot, User userGot, boolean skipParticipantCRPForPI);

	public void assigneActorWithoutMail(Assignable assignabelGot, User userGot, boolean skipParticipantCRPForPI);

	/**
	 * The id-based variants split by target kind: a SwimlaneInstance id or a TaskInstance id, plus
	 * a User id for an actor or an Identity id for a pool.
	 */
	public void assigneSwimlaneInstanceActor(Long idAssignableGot, Long idUserGot);

	public void assigneSwimlaneInstancePool(Long idAssignableGot, Long idIdentityGot);

	public void assigneTaskInstanceActor(Long idAssignableGot, Long idUserGot);

	public void assigneTaskInstancePool(Long idAssignableGot, Long idIdentityGot);

	public void assignePool(Assignable assignabelGot, Identity poolGot, boolean skipParticipantCRPForPI);

	public void assignePoolWithoutMail(Assignable assignabelGot, Identity poolGot, boolean skipParticipantCRPForPI);

	public List<AssignmentLog> getAssignmentHistoryForSwimlaneInstance(Long idSwimlaneInstanceGot);

	public List<AssignmentLog> getAssignmentHistoryForTaskInstance(Long idTaskInstanceGot);

	/**
	 * The process-instance variant returns task instances, while the process-definition variant
	 * below returns nothing.
	 */
	public List<TaskInstance> enforceSignallingByProcessInstance(Long idProcessInstanceGot);

	public void enforceSignallingByProcessDefinition(Long idProcessDefinitionGot);

	public Transition getTransitionBetweenNodes(Long nodeFromId, Long nodeToId);

	/**
	 * signalTo names the target node by string, starting from a node instance id, while
	 * signalToByProcessInstance takes a transition name. Both return a Node.
	 */
	public Node signalTo(Long nodeInstanceFromId, String strNodeNameTo);

	public Node signalToByProcessInstance(Long processInstanceId, String transitionName);

	public List<Token> getAllTokensByProcessInstance(Long processInstanceId);

	/**
	 * Takes the root token object itself rather than an id, unlike the variant above.
	 */
	public List<Token> getAllTokensByToken(Token rootToken);

	public List<TaskInstance> findOpenTaskInstancesOfUser(Long userIdGot);

	public TaskInstance addAdhocTaskInstance(Long nodeInstanceId);

	public List<Action> getExceptions(Long taskInstanceId);

	/**
	 * Declares the broad checked Exception, so callers must handle any checked failure.
	 */
	public void throwException(Long taskInstanceId, Long actionId) throws Exception;

	public List<TaskInstance> getAllTaskInstances();
}
