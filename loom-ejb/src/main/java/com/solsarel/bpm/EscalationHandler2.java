/*
 * Escalation callback given the escalation record and the current execution context.
 */
package com.solsarel.bpm;

import com.solsarel.bpm.entities.Escalation;

import org.jbpm.graph.exe.ExecutionContext;

public interface EscalationHandler2 {
    void escalate (Escalation escGot , ExecutionContext exeContGot);
}
