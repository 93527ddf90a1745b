/*
 * Exception boundary action that relies entirely on the inherited node lookup and token
 * redirection.
 */
package com.solsarel.bpm.event;

import org.jbpm.graph.exe.ExecutionContext;

public class BoundaryExceptionHandler extends BoundaryEventHandler {

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		super.execute(executionContext);
	}

}
