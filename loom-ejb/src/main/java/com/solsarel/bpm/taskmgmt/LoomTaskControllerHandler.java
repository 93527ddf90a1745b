/*
 * jBPM task controller hook: initialization reads the "customId" process variable as a String, and
 * submission does nothing.
 */
package com.solsarel.bpm.taskmgmt;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.TaskControllerHandler;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class LoomTaskControllerHandler implements TaskControllerHandler {
	private static final long serialVersionUID = 1L;

	public void initializeTaskVariables(TaskInstance taskInstance, ContextInstance contextInstance, Token token) {
		TaskInstance customTaskInstance = taskInstance;
		// insert here custom initialisations.
		String customId = (String) contextInstance.getVariable("customId");
	}

	public void submitTaskVariables(TaskInstance taskInstance, ContextInstance contextInstance, Token token) {
	}

}
