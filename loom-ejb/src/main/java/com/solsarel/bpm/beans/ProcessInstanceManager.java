/*
 * Declares the local EJB contract for jBPM process instances. It creates them from a definition
 * id, name or object, with WSEntity execution and variable data, and for soft-linked subprocesses.
 * It signals tokens and instances by transition id or name, node name, variables, wait-state
 * times, dates or mail replies. It also queries, exports, archives and deletes instances and
 * manages temporary folders. Many operations come in pairs whose second form adds an int limit, a
 * child transaction or a Transactional suffix while keeping the other parameters.
 */
package com.solsarel.bpm.beans;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.entities.User;
import com.solsarel.util.tree.TreeNode;
import com.solsarel.util.webservice.WSEntity;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.dto.ProcessInstanceDto;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * As a local interface, arguments such as loaded ProcessInstance or Token objects pass by
 * reference to the implementation, not as serialized copies.
 */
@Local
public interface ProcessInstanceManager {
	/**
	 * Interface fields are implicitly public static final, so these String values are compile-time
	 * constants inlined into callers, and changing one needs every reading class recompiled.
	 */
	public static final String strPI_PARAMETER_START = "scheduledStart";

	public static final String strPI_PARAMETER_END = "scheduledEnd";

	public static final String strPI_PARAMETER_NAME = "name";

	public static final String strPI_PARAMETER_PARAMETER = "parameter";

	public static final String strPI_PARAMETER_DESCRIPTION = "description";

	public static final String strPI_PARAMETER_TAGS = "tags";
	
	public static final String strPI_PARAMETER_TMP_FOLDER = "tmp_pi_folder";

	/**
	 * Spelt in the quantity-and-unit text form of a jBPM duration, with a zero quantity.
	 */
	public static final String strDEFAULT_DURATION = "0 business minutes";
	
	/**
	 * remove expired processes
	 * 
	 * @param processDefinitionName
	 * @param expirationTime
	 */
	public void deleteExpiredProcessInstances(String processDefinitionName, String expirationTime, int limit);
	
	/**
	 * deletion of a process instance
	 * 
	 * @param id
	 * @return
	 */
	public ProcessInstance deleteProcessInstance(Long id,Boolean force);
	
    /**
     * archive expired processes
     * 
     * @param processDefinitionName
     * @param timeSpan
     */
	public void archiveExpiredProcessInstances(String processDefinitionName, String timeSpan, String varName, String varValue, int limit, boolean mailNotification);
	

	/**
	 * returns a root token by a given process instance
	 * 
	 * @param processInstanceID
	 * @return
	 */
	public Token getRootTokenByProcessInstanceID(Long processInstanceID);
	
	/**
	 * saves a new escalation time for a process instance and a timer
	 * 
	 * @param strCalendar
	 * @param processInstanceId
	 */
	public void saveEscalationTimeForProcessInstance(String strCalendar, Long processInstanceId);

	/**
	 * Keyed by a definition id, whereas findProcessInstancesByProcessDefinitionName and
	 * findActiveProcessInstancesByProcessDefinitionName take a definition name.
	 */
	public List<ProcessInstance> findProcessInstancesByProcessDefinitionID(Long processDefinitionID);

	public String setProcessVariableAndSignalProcessInstanceByTransitionName(Long processInstanceID, String variableName, String variableValue,
			String strNodeNameGot, String transitionNameGot);

	/**
	 * The caller names no instance id here; only a variable name and value reach the
	 * implementation.
	 */
	public String signalProcessInstanceByProcessVariable(String strVariableNameGot, String strVariableValueGot);

	/**
	 * The three createSimple methods share one parameter list of definition id, start and end
	 * Calendars, a name and a parameter String, and differ only in name.
	 */
	public ProcessInstance createSimpleProcessInstance(Long processDefinitionID, Calendar start, Calendar end,String name,String strParameterGot);

	public ProcessInstance createSimpleProcessInstanceWithoutCPM(Long processDefinitionID, Calendar start, Calendar end,String name,String strParameterGot);

	public ProcessInstance createSimpleProcessInstanceWithStart(Long processDefinitionID, Calendar start, Calendar end,String name,String strParameterGot);
	
	/**
	 * Takes a ProcessDefinition object and a Token rather than ids, so the caller must already
	 * hold both.
	 */
	public ProcessInstance createSubProcessInstance(ProcessDefinition processDefinition, Calendar start, Calendar end, Token token);
	
	/**
	 * These share the execution and variables WSEntity pair; they select the definition by id or
	 * by name, and one more variant is named for a child transaction.
	 */
	public ProcessInstance createProcessInstance(Long processDefinitionID, WSEntity execution, WSEntity variables);
	
	public ProcessInstance createProcessInstanceByPDName(String processDefinitionName, WSEntity execution,WSEntity variables);
	
	public ProcessInstance createProcessInstanceByPDNameInChildTransaction(String processDefinitionName, WSEntity execution,WSEntity variables);
	
	/**
	 * The overloads grow by trailing parameters, first a Boolean for archiving with the main
	 * instance and then a Set of document ids to clone, both reference types the type system lets
	 * be null.
	 */
	public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId, String softLinkProcessDefinitionName, WSEntity parameters, WSEntity variables);
	
	public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId, String softLinkProcessDefinitionName, WSEntity parameters, WSEntity variables, Boolean archiveWithMainInstance);

	public ProcessInstance createSoftLinkProcessInstance(Long mainProcessInstanceId, String softLinkProcessDefinitionName, WSEntity parameters, WSEntity variables, Boolean archiveWithMainInstance, Set<Long> documentIdsToClone );

	public TreeNode signalProcessInstanceByTransitionName(Long processInstanceID, String strNodeNameGot, String transitionNameGot);
	
	public ProcessInstance findProcessInstanceByID(Long processInstanceID);
	
	public List<ProcessInstance> findProcessInstancesByUser(Long userID);

	/**
	 * Looks up by a String key rather than the numeric id used by findProcessInstanceByID.
	 */
	public ProcessInstance findProcessInstanceByKey(String key);
	
	public List<ProcessInstance> findProcessInstancesByProcessDefinitionName(String processDefinitionName);

	/**
	 * Returns ProcessInstanceDto objects rather than entities, mirroring the query of the same
	 * name without the Export suffix.
	 */
	public List<ProcessInstanceDto> findProcessInstancesByProcessDefinitionNameExport(String processDefinitionName);
	
	//Get critical, notcritical, rathercritical ProcessInstances 
	public List<ProcessInstance> findCriticalProcessInstances(String processDefinitionName);
	
	public List<ProcessInstance> findRatherCriticalProcessInstances(Long processInstanceID);
	
	public List<ProcessInstance> findUnCriticalProcessInstances(Long processInstanceID);
	
	/**
	 * Works at token level, with both the token and the transition given as Long ids.
	 */
	public TreeNode signal(Long tokenID, Long transitionIDGot);
	
	public TreeNode signalProcessInstance(Long processInstanceIDGot, String strNodeNameGot, Long transitionIDGot);

	public TreeNode signalProcessInstanceAndSetVariableTransactional(Long processInstanceIDGot, String strNodeNameGot, Long transitionIDGot, String variableName, String variableValue);

	/**
	 * Shares its parameter list with signalProcessInstanceAndSetVariableTransactional; only the
	 * method name separates them.
	 */
	public TreeNode setVariableAndSignalProcessInstance(Long processInstanceIDGot, String strNodeNameGot, Long transitionIDGot, String varName, String varValue);
	
	/**
	 * Takes a loaded ProcessInstance where signalProcessInstance takes an id, with the same node
	 * name and transition id after it.
	 */
	public TreeNode simplySignalProcessInstance(ProcessInstance processInstance, String strNodeNameGot, Long transitionIDGot);

	public void signalAllWaitStateByTimeFromVariable(String processDefinitionName, String variableIdentifier, String nodeIdentifier);

	/**
	 * The WithLimit form adds a primitive int limit, so a bound must always be passed, while the
	 * form without it has none.
	 */
	public void signalAllWaitStateByTimeFromVariableWithLimit(String processDefinitionName, String variableIdentifier, String nodeIdentifier, int limit);

	/**
	 * Returns a primitive boolean and takes a NodeInstance beside the instance itself.
	 */
	public boolean signalWaitStateByVariableWithoutTransition(ProcessInstance processInstance, String durationOrVariableName, String waitStateName, NodeInstance node);

	public List<Node> getPredecessorsByNodeID(Long nodeID);
	
	public List<Node> getSuccessorsByNodeID(Long nodeID);
	
	public List<ProcessInstance> findActiveProcessInstancesByProcessDefinitionName(String processDefinitionName);

	public List<User> getProcessParticipants(Long processInstanceID);
	
	/**
	 * Returns a Calendar, a point in time, for the given instance id.
	 */
	public Calendar calculateCPM(Long processInstanceId);
	
	/**
	 * Parallels ProcessDefinitionManager.recalculateEscalationStatus but takes an instance id and
	 * returns a ProcessInstance.
	 */
	public ProcessInstance recalculateEscalationStatus(Long piId);

	/**
	 * The three index arguments are Strings and the instance id comes last, unlike most methods
	 * here, where the id leads.
	 */
	public void addProcessVariableIndex(String strIndex,String strName,String strValue, Long iProcessInstanceID);

	public void resetProcessParticipantPermissions(Long processInstanceID);

	public List<ProcessInstance> getMyArchivedInstances();

	public List<ProcessInstanceDto> getMyArchivedInstancesExport();
	
	/**
	 * The plural form takes a WSEntity and an instance id, while the singular form takes one
	 * value, a property name and an already loaded ProcessInstance.
	 */
	public void handleProcessVariables(WSEntity variables, Long processInstanceId);
	
	public void handleProcessVariable(String strValue, String strPropertyName, ProcessInstance pi);

	public void createProcessInstancesByHandler(String handlerName, String strParameterGot);

	public ProcessInstance getSubProcessByNodeInstanceId(Long nodeInstanceId);

	public List<NodeInstance> getSoftLinkedSubprocessesNodeInstances(Long id);
	
	public List<ProcessInstance> getSoftLinkedSubprocesses(Long id);
	/**
	 * includeArchived is a primitive boolean, so callers must state it, while the one-argument
	 * form has no such switch.
	 */
	public List<ProcessInstance> getSoftLinkedSubprocessesHandleArchive(Long id, boolean includeArchived);
	
	
	public ProcessInstance findMainProcess(Long processInstanceId);
	
	/**
	 * Both take a loaded ProcessInstance; archived subprocess instances come from the separate
	 * method below.
	 */
	public List<ProcessInstance> getSubProcessInstances(ProcessInstance pi);
	public List<ProcessInstance> getArchivedSubProcessInstances(ProcessInstance pi);
	
	/**
	 * Connection data arrives with each call: the password as a plain String and the port as a
	 * boxed Integer that the type lets be null, while limit is a primitive int.
	 */
	public void signalByMailWithLimit(String piIdRegex, String nodeNameRegex, String filterRegex, String email, String password, Integer port, String host, int limit);
	/**
	 * Adds moveFolder as a final String to the WithLimit parameter list.
	 */
	public void signalByMailWithLimitAndMoveMessage(String piIdRegex, String nodeNameRegex, String filterRegex, String email, String password, Integer port, String host, int limit, String moveFolder);
	public void signalByMail(String piIdRegex, String nodeNameRegex, String filterRegex, String email, String password, Integer port, String host);
	
	/**
	 * Reads replies from an IMAP inbox and signals the instances they answer.
	 */
	public void signalByMailReply(String userName, String password, Integer port, String host, String moveFolder, String pDName, String nodeNameRegExp,
			String signalSuccessMail, String processVariable, String leavingTransition, String reasonRegExp);
	
	
	public void signalProcessInstancesByProcessDefinitionAndNodeNameWithLimit(String processDefinitionName, String nodeName, int limit);

	public void signalProcessInstancesByProcessDefinitionAndNodeName(String processDefinitionName, String nodeName);
	
	/**
	 * Both methods take the same six parameters in the same order, ending with an int limit; only
	 * the word order of their names tells them apart.
	 */
	public void signalProcessInstanceInWaitStateAndSetProcessVariable(String processDefinitionName, String nodeName, String durationOrVariableName, String variableToSet, String value, int limit);
	
	public void setProcessVariableAndSignalProcessInstanceInWaitState(String processDefinitionName, String nodeName, String durationOrVariableName, String variableToSet, String value, int limit);

	/**
	 * The Transactional variant repeats the same cache String and task instance id, and both
	 * return a List of NodeInstance.
	 */
	public List<NodeInstance> setDefaultTransitionByIDAndSetTaskInstanceToDone(String cache, Long taskInstanceId);
	
	public List<NodeInstance> setDefaultTransitionByIDAndSetTaskInstanceToDoneTransactional(String cache, Long taskInstanceId);
	
	public void startSoftlinksByTimesFromVariables(String processDefinitionName,String slNameGot,String dateVariablesSuffixGot,String associatedSuffixGot,String mainDataSuffixGot,String datePattern);
	
	/**
	 * Its signature matches ProcessVariableManager.startNewSubProcessInstanceWithSoftLink exactly.
	 */
	public ProcessInstance startNewSubProcessInstanceWithSoftLink(String subProcessName, Boolean passdownVariables, Long mainProcessInstanceId, String instanceName);
	
	/**
	 * Takes a WSEntity of variables where the sibling takes a Boolean passdownVariables flag.
	 */
	public ProcessInstance startNewSubProcessInstanceWithSoftLinkAndVariables(String subProcessName, WSEntity variables, Long mainProcessInstanceId, String instanceName);

	public void changeUrgentLevel(Long processInstanceID, int newValue);
 
	public void signalProcessInstanceInWaitStateOnSpecificDateAndSetProcessVariable(String processDefinitionName, String nodeName, String dates, String variableToSet,
			String value, int limit);

	/**
	 * createTmpFolder returns a Folder, while removeTmpFolder takes a primitive long id, so the
	 * caller keeps the folder's id to remove it later.
	 */
	public Folder createTmpFolder();
	
	public void removeTmpFolder(long folderID);
	
	public ProcessInstance findProcessInstanceInParticipatingByID(Long processInstanceId);

	/**
	 * Declares throws Exception, so every caller must catch or rethrow it; amount is a primitive
	 * int.
	 */
	public void signalProcessInstanceByNodeName(String processDefinitionName,String nodeName,int amount) throws Exception;

	public void signalProcessInstanceByNodeNameAndTime(String processDefinitionName,String nodeName,String durationOrVariableName,int amount);

	/**
	 * Declares the checked GenericException and returns a primitive boolean for one node instance
	 * id.
	 */
	public boolean signalTokenByNodeInstance(Long nodeInstanceID) throws GenericException;

	/**
	 * Both ids are primitive long, so neither can be null; the result is a String.
	 */
	public String signalStuckedProcessInstanceWaitingForSoftlinks(long processInstanceId, long nodeInstanceId);

	public ProcessInstance checkPDOwnerPermission(Long piId);

	/**
	 * Returns a Node, whereas the other signal methods here return a TreeNode, a String, a boolean
	 * or nothing.
	 */
	public Node signalProcessInstanceByIdAndTransitionName(Long id, String transitionName);

	/**
	 * Id-based counterpart of createProcessInstanceByPDNameInChildTransaction, with the same
	 * WSEntity arguments.
	 */
	public ProcessInstance createProcessInstanceInChildTransaction(Long processDefinitionID, WSEntity execution, WSEntity variables);
	
	/**
	 * All eight parameters are Strings, limitGot included, whereas the other limited methods take
	 * an int limit, so the bound is passed as text.
	 */
	public void signalNodesFromProcessVariablesWithLimit(String processDefinitionName,String cycleEnabledVariableName, String cycleDeletedVariableName, String dueDate, String fieldTimeAdd, String fieldTimeSubtract,String strNodeNameGot,String limitGot);

	public void mergePredefinedDecisions(Long processInstanceID, WSEntity decisions);

	public List<ProcessInstance> findProcessInstances();

	/**
	 * The export queries return ProcessInstanceDto lists, either for one definition id or, without
	 * a parameter, for all instances.
	 */
	public List<ProcessInstanceDto> findProcessInstancesByProcessDefinitionIDExport(Long processDefinitionId);

	public List<ProcessInstanceDto> findProcessInstancesExport();
	
	
	
}
