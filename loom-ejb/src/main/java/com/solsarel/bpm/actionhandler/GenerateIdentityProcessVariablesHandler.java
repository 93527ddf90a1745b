/*
 * For each variable named in a comma-separated list, reads its value as a user name and looks that
 * user up through the identity manager. When the user is found, the handler creates three process
 * variables holding the user's email, last name and first name. A variable named "requester"
 * yields "requesterEmail", "requesterLastName" and "requesterFirstName". Variables with an empty
 * value, and unknown users, are only logged.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Generates variables for an identity process variable. For the username you can generate the mail adress, firstname and lastname 
 */
public class GenerateIdentityProcessVariablesHandler implements ActionHandler {
	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = -6781511521384990331L;
	
	private String identityProcessVariables;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		// Identity manager JNDI lookup
		IdentityManager im = JNDIHelper.getJNDIObject(
				IdentityManager.class,
				JNDIHelper.getJNDIContext(executionContext));

		// Process variable instance
		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance contextPI = processInstance.getContextInstance();
		
		// The names are not trimmed, so in "a, b" the second name looked up is " b", with its
		// leading space.
		String[] processVariableNames = identityProcessVariables.split(",");		
		for(int i = 0; i < processVariableNames.length; i++) {
			String processVariableName = processVariableNames[i];
			String processVariableValue = (String)contextPI.getVariable(processVariableName);

			// An empty value skips the lookup and logs a warning; any other value is passed to
			// getUserByName.
			if(!"".equalsIgnoreCase(processVariableValue)) {
				User timUser = im.getUserByName(processVariableValue);
				if( !( null == timUser) ) {
					// createVariable is called on the process instance's context, so the new
					// variables live at process level rather than on the current token.
					contextPI.createVariable(processVariableName + "Email", timUser.getEmail());
					contextPI.createVariable(processVariableName + "LastName", timUser.getNamelast());
					contextPI.createVariable(processVariableName + "FirstName", timUser.getNamefirst());
				} else { // no TIM user
					logger.warn("GenerateIdentityProcessVariablesHandler: User "+ processVariableValue + " not a TIM User");
				}
			} else { // processVariable is empty
				logger.warn("GenerateIdentityProcessVariablesHandler: ProcessVariable "+ processVariableName + " is empty");
			}
		}
	}
}
