/*
 * Moves variables between a process instance's context and one task instance on the given token:
 * initializeTaskVariables fills the task instance, and submitTaskVariables writes its values back.
 */
package org.jbpm.taskmgmt.def;

import java.io.Serializable;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * moves process variables into a task instance and back.
 */
public interface TaskControllerHandler extends Serializable {

	void initializeTaskVariables(TaskInstance taskInstance, ContextInstance contextInstance, Token token);

	void submitTaskVariables(TaskInstance taskInstance, ContextInstance contextInstance, Token token);
}
