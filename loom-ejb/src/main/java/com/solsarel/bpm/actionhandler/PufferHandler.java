package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.timer.beans.TimeOutBean;
import com.solsarel.timer.entities.TimerInfo;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.query.QueryHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Creates a timer once per token and leaving transition; the timer signals the default transition
 * after the configured wait.
 */
public class PufferHandler implements ActionHandler {
	

	private Log logger = LogFactory.getLog(this.getClass());
	
	private static final long serialVersionUID = -2986334785517753269L;
	
	/** 	
	 * Es wird der Name der Prozessvariable definiert, in der der Wert liegt, 
	 * aus dem die Dauer des Knotens berechnet wird.
	 * Dieser Wert kann entweder eine Zahl in Millisekunden sein, 
	 * oder ein Datum, wie z.B. 12.12.2009 12:00
	 */
	private String processVariableName;

	private Long pufferLength; //duration in ms


	private Calendar pufferDate;

	
	@Override
	public synchronized void execute(ExecutionContext executionContext) throws Exception {
		// Runs only while the node instance has no real end.
		if(executionContext.getNodeInstance().getRealEnd() == null){
			TimeOutBean timeOutBean = JNDIHelper.getJNDIObject(TimeOutBean.class, JNDIHelper.getJNDIContext(executionContext));
			EntityManager entityManager =  SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
			IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(executionContext));
			
			Long tokenId = executionContext.getToken().getId();
			Long transitionId = executionContext.getNodeInstance().getDefaultLeavingTransition().getId();
			
			// This query looks for "Token[x],Transition[y]", the same name the entity is created with,
			// among timers that have not run yet, so a later visit of the node gets a new timer.
			Query qFindByName = QueryHelper.createQuery("SELECT o FROM " + TimerInfo.class.getName() + " o WHERE o.name = 'Token[" + tokenId + "],Transition[" + transitionId + "]' AND o.lastExecution IS NULL", executionContext.getJbpmContext().getCurrentSessionBean());	
			List lResult = qFindByName.getResultList();
			
			if (lResult.size() == 0) {//Wenn der Eintrag nicht existiert, dann wird er geschrieben. 
				TimerInfo ti = EntityHelper.createBasicEntity(TimerInfo.class,"Token[" + tokenId + "],Transition[" + transitionId + "]", identityManager, logger);
				ti.setInterfaceName(NodeManager.class.getName());
				ti.setMethodName("signal");
				ti.setParameters(new Object[]{tokenId, transitionId});

				ti.setExecutionUser(executionContext.getJbpmContext().getUser());
				// Info: Bitte beachten das nur entweder Datum oder Zeit in millisekunden angegeben werden darf!
				// 1 Sek = 1000 Millisekunden
				String strValue = null;
				if (processVariableName != null) {
					try {
						//versuche den Wert über den Namen zu implementieren
						strValue = (String) executionContext.getContextInstance().getVariable(processVariableName);
						// A number is taken as milliseconds; any other text is parsed as a
						// German-style date, for example "12.12.2009 12:00".
						pufferLength = Long.parseLong(strValue);
						pufferDate = null;
					} catch (NumberFormatException e) {
						if(strValue != null) {
							pufferDate = Formater.parseDate(strValue, Locale.GERMAN);
							pufferLength = null;
						}
					}
				}
				
				// pufferLength and pufferDate are fields; a value read from the process variable
				// clears the other one, and pufferLength wins over pufferDate.
				if(pufferLength != null ) {
					// Duration is stored in whole minutes: 90000 ms becomes 1.
					Long lDuration = pufferLength / 1000 / 60;
					executionContext.getNodeInstance().setDuration(lDuration.intValue());
					ti.setTimeToStart(pufferLength);
				} else if(pufferDate != null){
					Long lDuration = (pufferDate.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000 / 60;
					executionContext.getNodeInstance().setDuration(lDuration.intValue());
					
					ti.setTimerStart(pufferDate);
				}
				
				entityManager.persist(ti);
				timeOutBean.createTimer(ti);
			}
		}
	}
}
