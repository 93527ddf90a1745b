/*
 * Reassigns swimlane instances of the running process to identities computed from each swimlane's
 * own assignment expression, with the values of two process variables added around its argument.
 * execute first collects the target instances from a comma-separated name list, or takes every
 * instance when no names are given. It then fetches a lazily cached TaskManager. For each
 * instance, reassign rebuilds the expression, resolves it to identities, and assigns users as
 * actors and groups as pools. The prefix and postfix fields hold variable names, not literal text.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.Tupel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class AssignmentPrefixActionHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(getClass());
	private static final long serialVersionUID = -9192105842528008485L;

	/**
	 * A comma-separated list of swimlane names; null or empty means every swimlane instance.
	 */
	private String swimlanesToHandle;
	/**
	 * Names of process variables whose values are inserted before and after the inner part of the
	 * expression.
	 */
	private String prefix;
	private String postfix;
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Set<SwimlaneInstance> swimlanesToHandle = getSwimlaneInstances(executionContext);
		TaskManager taskManager = this.getTaskManager(executionContext);
		for(SwimlaneInstance swimlaneToHandle : swimlanesToHandle){
			reassign(taskManager, swimlaneToHandle, executionContext);
		}
	}
	
	
	private Set<SwimlaneInstance> getSwimlaneInstances(ExecutionContext executionContext){

		Set<SwimlaneInstance> swimlanesInstancesToHandle = new HashSet<SwimlaneInstance>();

		String[] arSwimlaneNamesToHandle = null;
		// The check on the empty string is case-insensitive only in form; it matches just "". Null
		// or empty leaves the array null, which selects the else branch.
		if(swimlanesToHandle != null && !"".equalsIgnoreCase(swimlanesToHandle)){			
			arSwimlaneNamesToHandle = swimlanesToHandle.split(",");
		}
		

		// The length check matters because String.split drops trailing empty strings. A value of
		// only commas, such as ",", splits to an empty array, and all instances are handled.
		if(arSwimlaneNamesToHandle != null && arSwimlaneNamesToHandle.length > 0){		
			for(String strSwimlaneNameToHandle : arSwimlaneNamesToHandle){
				// Every "#" and surrounding whitespace is removed from a name before lookup.
				// Names without a swimlane instance are skipped.
				SwimlaneInstance swimlaneInstance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(strSwimlaneNameToHandle.replace("#", "").trim());
				if(swimlaneInstance != null){
					// The HashSet keeps a swimlane listed twice from being reassigned twice.
					swimlanesInstancesToHandle.add(swimlaneInstance);
				}
			}
		}
		else {
			// no swimlanes configured: handle all of them
			swimlanesInstancesToHandle.addAll(executionContext.getTaskMgmtInstance().getSwimlaneInstances().values());			
		}
		
		
		return swimlanesInstancesToHandle;
	}
	
	private void reassign(TaskManager taskManager, SwimlaneInstance swimlaneInstance, ExecutionContext executionContext){
		Delegation assignmentDelegation = swimlaneInstance.getSwimlane().getAssignmentDelegation();
		
		// The helper splits the delegation's expression into two parts, and the second part is
		// what gets wrapped.
		Tupel<String, String> oldExpression = IdentityExpressionHelper.getExpressionFromDelegation(assignmentDelegation);
		
		
		// A missing or null variable adds nothing. Example: parts "group" and "sales", prefix
		// variable "eu-", postfix unset gives "group(eu-sales)".
		String strExpression = oldExpression.getFirstElement() + "(" + (executionContext.getVariable(prefix) == null ? "" : executionContext.getVariable(prefix)) + oldExpression.getSecondElement() + (executionContext.getVariable(postfix) == null ? "" : executionContext.getVariable(postfix))  + ")";
		
		
		// The rebuilt expression is resolved against the current session bean, and it can yield
		// several identities.
		List<Identity> identities = IdentityExpressionHelper.getIdentitiesFromIdentityExpression(strExpression, executionContext.getJbpmContext().getCurrentSessionBean());

		// Every identity found is assigned in turn. Identities that are neither User nor Group are
		// ignored.
		for(Identity identity : identities){
			if(identity instanceof User){
				taskManager.assigneActor(swimlaneInstance, (User) identity, false);
			}
			else if(identity instanceof Group){
				taskManager.assignePool(swimlaneInstance, identity, false);
			}
		}
	}
	
	private TaskManager taskManager = null;
	/**
	 * The lookup result is cached per handler instance. After a NamingException the field stays
	 * null, so null is returned and the next call tries the lookup again.
	 */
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
	 * @return the swimlane
	 */
	public String getSwimlanesToHandle() {
		return swimlanesToHandle;
	}


	/**
	 * @param swimlanesToHandle the swimlane to set
	 */
	public void setSwimlanesToHandle(String swimlanesToHandle) {
		// The value is read again on every execute, so a change here takes effect on the next run.
		this.swimlanesToHandle = swimlanesToHandle;
	}


	/**
	 * @return the postfix
	 */
	public String getPostfix() {
		return postfix;
	}


	/**
	 * @param postfix the postfix to set
	 */
	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}


	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}


	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
}
