/*
 * Escalation callback that moves a process on. It finds the process instance manager through JNDI
 * and signals the token's current node instance with the transition named "escalation".
 */
package com.solsarel.bpm;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.Escalation;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.JNDIHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class LeaveNodeByEscalationTransitionHandler implements EscalationHandler2 {
    @Override
    public void escalate(final Escalation escGot, final ExecutionContext exeContGot) {
        try {
            Token token = exeContGot.getToken();
            ProcessInstance processInstance = token.getProcessInstance();
            NodeInstance nodeInstance = token.getNodeInstance();
            // Tokens without a node instance are left unchanged.
            if (nodeInstance != null) {
                Context jndiContext = JNDIHelper.getJNDIContext(exeContGot);
                // Looked up by its application-scoped JNDI name.
                ProcessInstanceManager processInstanceManager =
                        (ProcessInstanceManager)jndiContext.lookup("java:app/loom-ejb/ProcessInstanceManagerImpl");
                processInstanceManager.signalProcessInstanceByTransitionName(processInstance.getId(), nodeInstance.getName(), "escalation");
            }
        } catch (NamingException ex) {
            // Lookup failures are logged and not thrown again, so the escalation ends with no
            // signal.
            Logger.getLogger(LeaveNodeByEscalationTransitionHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
