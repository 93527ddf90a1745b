package org.jbpm.taskmgmt.def;

import java.io.Serializable;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.Assignable;

/**
 * sets actor and pooled actor of a task or swimlane instance.
 */
public interface AssignmentHandler extends Serializable {

	/**
	 * Declared to throw Exception, so an implementation may fail with any checked exception.
	 */
	void assign(Assignable assignable, ExecutionContext executionContext) throws Exception;
}
