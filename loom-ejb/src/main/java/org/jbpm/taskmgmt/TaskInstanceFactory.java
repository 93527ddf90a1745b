package org.jbpm.taskmgmt;

import java.io.Serializable;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * makes the task instance for the task of the execution context.
 */
public interface TaskInstanceFactory extends Serializable {

	/**
	 * Returns the task instance for the task of the execution context.
	 */
	TaskInstance createTaskInstance(ExecutionContext executionContext);
}
