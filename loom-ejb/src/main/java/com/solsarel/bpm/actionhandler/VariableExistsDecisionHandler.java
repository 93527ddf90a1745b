/*
 * Decision handler returning the transition name true when the configured process variable exists
 * with non-empty text, and false otherwise.
 */
package com.solsarel.bpm.actionhandler;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public class VariableExistsDecisionHandler implements DecisionHandler {

	private String variable;

	private static final long serialVersionUID = -8694284075044344716L;

	@Override
	public String decide(ExecutionContext executionContext) throws Exception {
		Object checkedVariable = executionContext.getVariable(this.variable);
		// A value whose toString is a single space still yields true.
		return new Boolean(checkedVariable != null && !StringUtils.isEmpty(checkedVariable.toString())).toString();
	}

}
