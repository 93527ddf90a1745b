/*
 * Adds the duration of the root token's node instance to the current time, using the business
 * calendar of the process instance's calendar profile. It stores the result as the next escalation
 * time, allows that node instance to escalate and registers NodeEscalationHandler to handle the
 * escalation.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Setzt Eskalationszeit einmal.
 * 
 */
public class GenerateEscalationTimeHandler implements ActionHandler {
	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = 6161556437470026816L;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		ProcessInstance pi = executionContext.getProcessInstance();
		CalendarProfil cProfil = pi.getCalendarProfil();

		Calendar calNow = Calendar.getInstance();

		// The duration is counted with the calendar profile, so the result can differ from a plain
		// calendar addition of the same duration.
		Calendar calToCalculated = BusinessCalendar.addDuration(calNow, pi
				.getRootToken().getNodeInstance().getDuration(), cProfil);

		logger.warn("Setzte Eskalationszeitpunkt für PI: " + pi.getId() + " auf " 
									+ calToCalculated.getTime()
									+ " da die Duration " + pi.getRootToken().getNodeInstance().getDuration()
									+ " und das Startdatum " + calNow.getTime() + "ist.");

		pi.setNextEscalationTime(calToCalculated);
		
		//AllowedToEscalate auf true setzen
		pi.getRootToken().getNodeInstance().setAllowedToEscalate(true);

		// The handler is stored by class name, which means it is looked up when the escalation
		// fires rather than at this point.
		pi
				.setEscalationHandler(NodeEscalationHandler.class.getName());

	}

}
