/*
 * jBPM action handler whose execute method is empty, so running it changes nothing in the process.
 */
package com.solsarel.bpm.actionhandler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class CreateReminderMailActionHandler implements ActionHandler {

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
    }
}
