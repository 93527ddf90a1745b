package com.solsarel.bpm.event;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Class which is used when the ThrowErrorTask or ErrorEnd of a JBPM process model shall throw an exception which can be
 * catched by any {@link BoundaryExceptionHandler} and which shall rollback any active transaction.
 */
public class ThrowBusinessExceptionHandler implements ActionHandler {

	/**
	 * Always throws an unchecked exception, so a transaction that rolls back on runtime exceptions
	 * is undone, and boundary exception handlers can react to it.
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		throw new BusinessException();
	}

}
