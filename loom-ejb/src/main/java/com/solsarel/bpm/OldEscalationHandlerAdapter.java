/*
 * Adapter that runs an older EscalationHandler through the EscalationHandler2 callback. It looks
 * up the escalation manager and its EJB context and builds the handler class named by the process
 * instance, or the default handler. It passes them the process instance. A non-null next date from
 * the handler becomes a new escalation for the same target and handler class.
 */
package com.solsarel.bpm;

import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.entities.Escalation;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBContext;
import javax.naming.Context;
import javax.naming.NamingException;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class OldEscalationHandlerAdapter implements EscalationHandler2 {
    /**
     * Reassigned with a new handler instance on every escalate call.
     */
    private EscalationHandler oldHandler;

    @Override
    public void escalate(final Escalation escGot, final ExecutionContext exeContGot) {
        try {
            Token token = exeContGot.getToken();
            Context jndiContext = JNDIHelper.getJNDIContext(exeContGot);
            ProcessInstance processInstance = token.getProcessInstance();
            EscalationManager escalationManager = JNDIHelper.getJNDIObject(EscalationManager.class, jndiContext);
            EJBContext ejbContext = SessionBeanHelper.getManagerBean(escalationManager, EJBContext.class);
            // the wrapped handler is the one the process instance names, else the default one
            String strHandler = processInstance.getEscalationHandler();
            // The class must have a public no-argument constructor and implement
            // EscalationHandler, or creation fails.
            oldHandler = strHandler != null ? (EscalationHandler) Class.forName(strHandler).newInstance() : EscalationHandler.DEFAULT_ESCALATION_HANDLER.newInstance();
            Calendar nextEscalationDate = oldHandler.handleEscalation(processInstance, escalationManager, ejbContext);
            if (nextEscalationDate != null) {
                // Copies instance class, instance id and handler class from the current
                // escalation, so the same target is escalated again at the returned date.
                escalationManager.createEscalation(escGot.getInstanceClassName(), escGot.getInstanceId(), nextEscalationDate, escGot.getHandlerClassName());
            }
        } catch (NamingException | ReflectiveOperationException ex) {
            // Lookup failures and handler classes that cannot be created are only logged, and no
            // follow-up escalation is created.
            Logger.getLogger(OldEscalationHandlerAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
