/*
 * Abstract jBPM decision handler holding a function name and a "name=value&name=value" parameter
 * string; its decide method returns null.
 */
package com.solsarel.cba.bpm.actionhandler;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public abstract class CbaDecisionHandler implements DecisionHandler {
	private static final long serialVersionUID = -6440044192923749259L;

	/**
	 * Name of function to execute
	 */
	private String function;

	/**
	 * Parameter in form name=value&name=value...
	 */
	private String parameter = "";

	@Override
	public String decide(ExecutionContext executionContext) throws Exception {
		return null;
	}

}
