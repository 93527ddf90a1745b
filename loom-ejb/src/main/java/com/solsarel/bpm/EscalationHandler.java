/*
 * Older escalation callback. It returns the time of the next escalation, or null for none.
 */
package com.solsarel.bpm;

import com.solsarel.bpm.beans.EscalationManager;

import java.util.Calendar;

import javax.ejb.EJBContext;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * 
 * Callback Interface called in case of escalation
 * 
 */
public abstract interface EscalationHandler {

	/**
	 * Handler class instantiated when a process instance names no handler class of its own.
	 */
	public  Class<? extends EscalationHandler> DEFAULT_ESCALATION_HANDLER = DefaultEscalationHandler.class;
	
	public Calendar handleEscalation(ProcessInstance processInstanceGot,final EscalationManager escalationManagerGot,final EJBContext ejbContext);
	
}
