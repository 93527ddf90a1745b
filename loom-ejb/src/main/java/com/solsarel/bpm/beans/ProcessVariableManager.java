package com.solsarel.bpm.beans;

import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.util.webservice.WSEntity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.ejb.Local;
import javax.servlet.http.HttpServletResponse;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Local interface for reading, merging, indexing and logging process variables.
 */
@Local
public interface ProcessVariableManager {
	
	/**
	 * Variable name under which an internal soft link is kept.
	 */
	public static final String INTERNAL_LINK_VARIABLE = "INTERNAL_SOFT_LINK";

	/**
	 * Variable name under which the archiving of an internal soft link is kept.
	 */
	public static final String INTERNAL_LINK_ARCHIVATION_VARIABLE = "INTERNAL_SOFT_LINK_ARCHIVATION";

	/**
	 * Reads one variable of an instance as a String; the overloads below read all or one variable
	 * by instance, token or node instance as WSEntity.
	 */
	public String getProcessVariableStringValueByProcessInstance(Long processInstanceId, String variableName);
	public WSEntity getProcessVariablesByProcessInstance(Long processInstanceId);
	
	/**
	 * helper function to report time and millis of a certain Process instance, based on names inside the variables
	 * 
	 * @param processDefinitionName
	 * @param strNodeName
	 */
	public List<WSEntity> reportTimeAndVariables(String processDefinitionName, String strNodeName);
	
	/**
	 * Token and node instance scoped readers mirror the instance scoped ones.
	 */
	public WSEntity getProcessVariablesByToken(Long tokenId);
	public WSEntity getProcessVariablesByNodeInstance(Long nodeInstanceId);
	public WSEntity getProcessVariableByProcessInstance(Long processInstanceId, String variableName);
	public WSEntity getProcessVariableByToken(Long tokenId, String variableName);
	public WSEntity getProcessVariableByNodeInstance(Long nodeInstanceId, String variableName);
	
	/**
	 * Returns the context entity of the instance as a WSEntity.
	 */
	public WSEntity getProcessContextEntity(Long processInstanceId);
	
	/**
	 * Merges the given entity into the variables of the instance and returns the persisted
	 * objects.
	 */
	public List<LoomSerializableImpl> merge(Long processInstanceId, WSEntity var);
	
	/**
	 * Writes the smart form straight to the servlet response, which can fail with IOException.
	 */
	public void getSmartFormByProcessInstance(Long id, HttpServletResponse response) throws IOException;
	
    /**
     * This method starts processes using their start Attribute and name
     * 
     * @param strProcessDefinitionNameConfig
     * @param strProcessDefinitionNameToStart
     * @param fieldStartTime
     * @param fieldTimeAdd
     * @param passdownVariables
     * @return
     */
    public List<ProcessInstance> startProcessInstancesFromProcessVariables(String strProcessDefinitionNameConfig, String strProcessDefinitionNameToStart,String fieldStartTime, String fieldTimeAdd, Boolean passdownVariables); 
    
    /**
     * this method does the same like above but is checking whether the last start of a process
     * is within the last starting interval.
     * @param strProcessDefinitionNameConfig
     * @param strProcessDefinitionNameToStart
     * @param fieldStartTime
     * @param fieldTimeAdd
     * @param fieldLastStart
     * @param passdownVariables
     * @return
     */
    public List<ProcessInstance> startProcessInstancesFromProcessVariablesWithLastStart(String strProcessDefinitionNameConfig, String strProcessDefinitionNameToStart,String fieldStartTime, String fieldTimeAdd, String fieldLastStart, Boolean passdownVariables); 
    
    /**
     * Like the WithLastStart variant but starts at most limit instances per call.
     */
    public List<ProcessInstance> startProcessInstancesFromProcessVariablesWithLastStartAndLimit(String strProcessDefinitionNameConfig, String strProcessDefinitionNameToStart,String fieldStartTime, String fieldTimeAdd, String fieldLastStart, Boolean passdownVariables, int limit); 

	/**
	 * starts a new process instance, setting the "triggered by" process variable 
	 * 
	 * @param processName
	 * @param passdownVariables
	 * @param parentPI
	 * @param instanceName
	 * @return
	 */
	public ProcessInstance startNewProcessInstance(String processName, Boolean passdownVariables, ProcessInstance parentPI, String instanceName);

	/**
	 * Softlink variant keyed by token ID instead of a parent instance.
	 */
	public ProcessInstance startNewSubProcessInstanceWithSoftLink(String subProcessName, Boolean passdownVariables, Long mainProcessInstanceId, String instanceName);

	/**
	 * sets a field of the processVariableIndex
	 * 
	 * @param pvi
	 * @param fieldnumer
	 * @param value
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public void setProcessVariableIndexField(ProcessVariableIndex pvi, int fieldnumer,String value) throws NoSuchMethodException, SecurityException, IllegalAccessException,IllegalArgumentException, InvocationTargetException;
	
	
	/**
	 * sets a value of the processVariableIndex
	 * 
	 * @param pvi
	 * @param fieldnumer
	 * @param value
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */	
	public void setProcessVariableIndexValue(ProcessVariableIndex pvi, int fieldnumer,String value) throws NoSuchMethodException, SecurityException, IllegalAccessException,IllegalArgumentException, InvocationTargetException;

	/**
	 * Change history as entity lists; the getChangeLog methods return the same history as one
	 * String.
	 */
	public List<WSEntity> getListOfChangesByProcessInstance(Long processInstanceId);

	public List<WSEntity> getListOfChangesByProcessInstanceAndVariable(Long processInstanceId, String variableName);

	public String getChangeLogByProcessInstance(Long processInstanceId);
	
	public String getChangeLogByProcessInstanceAndVariable(Long processInstanceId, String variableName);
	
	/**
	 * Takes a primitive long and returns a boxed Long.
	 */
	public Long getInternalSoftlink(long id);
	

	/**
	 * Replaces variable tokens in value with values of the instance's variables.
	 */
	public String resolveProcessVariableTokensInStringByProcessInstanceId(Long processInstanceId, String value);
    
}
