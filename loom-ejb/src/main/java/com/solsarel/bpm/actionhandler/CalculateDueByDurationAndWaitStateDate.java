package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.util.JNDIHelper;

import javax.naming.Context;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Calculates the due date of a taskinstance by the given duration and the arriving date at waitstates
 *
 */
public class CalculateDueByDurationAndWaitStateDate implements ActionHandler {

    private static final long serialVersionUID = 7120848802200854379L;
    private String identifier;

    /**
     * Execute ActionHandler
     */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
        NodeManager nodeManager = JNDIHelper.getJNDIObject(NodeManager.class, jndiContext);
        nodeManager.calculateDueByDurationAndWaitStateDate(executionContext.getProcessInstance().getId(), this.identifier);
    }

}
