/*
 * Copies process variables from a parent process instance into the current one without overwriting
 * any that already have a value. The parent is normally the instance owning the super process
 * token. For an instance started without one, it is the instance whose id is stored in the
 * INTERNAL_SOFT_LINK variable, fetched through ProcessInstanceManager.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.JNDIHelper;

import java.util.Map;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

public class InheritProcessVariableHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = -1843091861707042919L;

	private String variableName;
	private String processVariable;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		
		Token tokenParent = executionContext.getToken().getProcessInstance()
				.getSuperProcessToken();
		
		if(tokenParent == null) {
			// The variable must hold a number in string form; a missing variable throws
			// NullPointerException and a non-numeric one throws NumberFormatException.
			Long piId = Long.parseLong(executionContext.getVariable("INTERNAL_SOFT_LINK").toString());
			
			Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
			ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);
			tokenParent = processInstanceManager.findProcessInstanceByID(piId).getRootToken();
		}

		ContextInstance contextParent = tokenParent.getProcessInstance()
				.getContextInstance();
		Map<String, Object> mapVariables = contextParent
				.getVariables();
		for (Map.Entry<String, Object> mapSingle : mapVariables.entrySet()) {
			logger.debug("Check variable: " + mapSingle.getKey());
			// Only variables that are absent or null on the root token of the current instance are
			// copied.
			if (executionContext.getContextInstance().getVariable(
					mapSingle.getKey(),
					executionContext.getProcessInstance().getRootToken()) == null) {
				logger.debug("Variable not in sub adding variable...");
				executionContext.setVariable(mapSingle.getKey(),
						mapSingle.getValue());
			}
		}
	}
}
