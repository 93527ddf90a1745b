package org.jbpm.graph.def;

import java.io.Serializable;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * custom code run by an action when its event fires or its node is executed.
 */
public interface ActionHandler extends Serializable {

	/**
	 * Any exception may be thrown; GraphElement.executeAction passes a JbpmException unchanged and
	 * wraps any other.
	 */
	void execute(ExecutionContext executionContext) throws Exception;
}
