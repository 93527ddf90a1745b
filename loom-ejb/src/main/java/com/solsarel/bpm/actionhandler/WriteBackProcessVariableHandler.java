/*
 * Copies the running subprocess's variables, as strings, into the context of its parent process,
 * and passes each copied name and value to EntityHelper.handleProcessVariable with the parent
 * process instance and the session bean's EntityManager. The parent token is the super process
 * token or, when that is absent, the root token of the process instance whose id is stored in
 * INTERNAL_SOFT_LINK.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.naming.Context;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * Writes process variables created in a subprocess into the context of the
 * supervising process
 *
 */
public class WriteBackProcessVariableHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(this.getClass());

	/** The excluded variables. */
	private String excludedVariables;
	/**
	 * Comma separated names; when set, only variables listed here are copied, and when null every
	 * name passes this test.
	 */
	private String includedVariables;
	private static final long serialVersionUID = -1843091861707042919L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Token tokenSub = executionContext.getToken();

		
		// determine the supeervising token
		Token tokenParent = executionContext.getToken().getProcessInstance()
				.getSuperProcessToken();
		

		// if no parent is found (async), fallback to lookup via soft link in
		// rootvar
		if (null == tokenParent) {
			// The soft link variable must exist and hold a decimal process instance id; otherwise
			// the action fails with an exception.
			Long piId = Long.parseLong(executionContext.getVariable(
					"INTERNAL_SOFT_LINK").toString());

			Context jndiContext = JNDIHelper
					.getJNDIContext(executionContext);
			ProcessInstanceManager processInstanceManager = JNDIHelper
					.getJNDIObject(ProcessInstanceManager.class,
							jndiContext);
			tokenParent = processInstanceManager.findProcessInstanceByID(
					piId).getRootToken();
		}

		ContextInstance contextSub = tokenSub.getProcessInstance()
				.getContextInstance();
		ContextInstance contextParent = tokenParent.getProcessInstance()
				.getContextInstance();
		Map<String, Object> mapVariables = contextSub.getVariables();
		EntityManager entityManager = SessionBeanHelper.getManagerBean(
				executionContext.getJbpmContext()
						.getCurrentSessionBean(), EntityManager.class);

		for (Map.Entry<String, Object> mapSingle : mapVariables.entrySet()) {
			logger.debug("Check variable: " + mapSingle.getKey());
			// Entries are compared exactly and case-sensitively with no trimming, so in "a, b" the
			// second entry is " b" and does not match a variable named b.
			Collection<String> excludes;
			if(excludedVariables == null)
				excludes = Collections.emptyList();
			else
				excludes = Arrays.asList(excludedVariables.split(","));
			Collection<String> includes;
			if (includedVariables == null)
				includes = Collections.emptyList();
			else
				includes = Arrays.asList(includedVariables.split(","));
			// A variable is copied only if its name is not processInstanceId in any letter case,
			// passes the include list and is absent from the exclude list; with includes "x,y" and
			// excludes "y", only x is copied.
			if (!mapSingle.getKey().equalsIgnoreCase(
					"processInstanceId")
					&& (includes.size() == 0 || includes.contains(mapSingle
							.getKey()))
					&& (excludes.size() == 0 || !excludes.contains(mapSingle.getKey()))){
				String variableValue = "";
				if (mapSingle.getValue() != null) {
					variableValue = mapSingle.getValue().toString();
				}

				logger.debug("Variable not in sub adding variable: "
						+ mapSingle.getKey() + " value: " + variableValue);
				// The parent always receives the toString text, so a null value in the subprocess
				// arrives as an empty string.
				contextParent.setVariable(mapSingle.getKey(), variableValue);
				EntityHelper
						.handleProcessVariable(
								variableValue,
								mapSingle.getKey(),
								tokenParent.getProcessInstance(),
								entityManager);
			}
		}

	}

	/**
	 * Gets the excluded variables. This is a comma seperated list!
	 * 
	 * @return the excluded variables
	 */
	public String getExcludedVariables() {
		return excludedVariables;
	}

	/**
	 * Sets the excluded variables. This is a comma seperated list!
	 * 
	 * @param excludedVariables
	 *            the new excluded variables
	 */
	public void setExcludedVariables(String excludedVariables) {
		this.excludedVariables = excludedVariables;
	}
}
