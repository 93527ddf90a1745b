/*
 * Fallback escalation handler. It looks up entity, identity and e-mail manager beans from the
 * escalation manager. It logs the process instance id and reports no follow-up escalation time.
 */
package com.solsarel.bpm;

import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.util.SessionBeanHelper;

import java.util.Calendar;

import javax.ejb.EJBContext;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * 
 * DefaultEscalationHandler
 * simple implementation for EscalationHandler
 *
 */
public class DefaultEscalationHandler  implements EscalationHandler {

	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public Calendar handleEscalation(final ProcessInstance processInstanceGot,
									 final EscalationManager escalationManagerGot,
			                         final EJBContext ejbContext) {
		
		// Never assigned another value, so null is returned. OldEscalationHandlerAdapter then
		// creates no follow-up escalation.
		Calendar nextEscalationTime = null;
		
		EntityManager entityManager = 
									SessionBeanHelper.getManagerBean(escalationManagerGot , EntityManager.class);
		
		IdentityManager identityManager = 
									SessionBeanHelper.getManagerBean(escalationManagerGot , IdentityManager.class);
		
		LoomEmailManager emailManager = 
									SessionBeanHelper.getManagerBean(escalationManagerGot , LoomEmailManager.class);
		
		// Calls getId, so the process instance must not be null.
		logger.warn("DefaultEscalationHandler.handleEscalation for ProcessInstance : " +processInstanceGot.getId());
		
		return nextEscalationTime;
	}

	

}
