/*
 * Schedules reminder mails for the current jBPM node. execute first runs the message and subject
 * templates through process-variable substitution. It then computes a target time on the process
 * instance's business calendar from one source, in this order of precedence: a duration variable
 * with an optional +/- shift, an absolute date string, or the node's own duration. An optional
 * offset is subtracted from that target. The gap between now and the target, in whole wall-clock
 * minutes, goes to the escalation manager once per resolved recipient, or once with no recipient
 * when none is configured.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.calendar.BusinessCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class MailReminderHandler implements ActionHandler {

	private static Log logger = LogFactory.getLog(MailReminderHandler.class);
	/**
	 * The managers and pi are reassigned at the start of every execute call, so they always hold
	 * the values of the most recent run.
	 */
	private EscalationManager escalationManager;
	private IdentityManager identityManager;
	private ProcessInstance pi;

	private static final long serialVersionUID = 6161556437477726816L;

	/**
	 * Offset subtracted from the computed time. A blank value or "0" skips that step, a value
	 * containing % is taken relative to the computed duration, a plain digit string is used as it
	 * stands, and anything else yields 0.
	 */
	private String offSet = "0";
	private String escalationMessage;
	private String escalationSubject;
	/**
	 * Name of a process variable that holds the duration, optionally followed by "+N" or "-N" to
	 * shift the start before that duration is added. This field takes precedence over
	 * escalationDate.
	 */
	private String escalationDuration = "";
	/**
	 * Comma-separated process variable names or literal recipient expressions. When blank, a
	 * single reminder is created with no assignee.
	 */
	private String escalationMailTo;
	/**
	 * Date string that may contain variable placeholders, parsed with escalationDateFormat. It is
	 * used only when escalationDuration is empty.
	 */
	private String escalationDate = "";
	private String escalationDateFormat = "dd.MM.yyyy HH:mm";
	/**
	 * Passed through unchanged to every reminder that execute creates.
	 */
	private boolean nodeMail = false;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		escalationManager = JNDIHelper.getJNDIObject(EscalationManager.class, jndiContext);
		identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		NodeInstance nodeInstance = executionContext.getNodeInstance();
		pi = executionContext.getProcessInstance();

		Map<String, String> map = VariablesHelper.fillVariablesMap(nodeInstance);

		// Without a configured message the default text comes from the configuration property.
		// Both paths then run the text through the same variable substitution.
		if (StringUtils.isBlank(escalationMessage)) {
			escalationMessage = DefaultConfiguration.getPropertyValue("default-reminder-escalation-text");
			escalationMessage = VariablesHelper.replaceVariablesFromProperties(escalationMessage, nodeInstance.getProcessInstance().getContextInstance(), map);
			logger.warn("No EscalationMessage for " + nodeInstance.getName() + " in " + pi.getName() + " found. AND no defaultmessage in properties found.");
		} else {
			escalationMessage = VariablesHelper.replaceVariablesFromProperties(escalationMessage, nodeInstance.getProcessInstance().getContextInstance(), map);
		}
		// Turns the two-character sequence backslash-n, as written in configuration text, into the
		// platform line separator. Four backslashes in the Java source form a regex that matches
		// one literal backslash.
		escalationMessage = escalationMessage.replaceAll("\\\\n", System.getProperty("line.separator"));

		// The subject is substituted only when it is present; a blank subject is passed on as it
		// is.
		if (StringUtils.isNotBlank(escalationSubject)) {
			escalationSubject = VariablesHelper.replaceVariablesFromProperties(escalationSubject, nodeInstance.getProcessInstance().getContextInstance(), map);
		}

		CalendarProfil cProfil = pi.getCalendarProfil();
		// initialize
		Calendar calNow = Calendar.getInstance();
		Calendar calToCalculated = Calendar.getInstance();
		int addedDuration = 0;
		// reminder date calculation
		if (StringUtils.isNotEmpty(escalationDuration)) {

			String extraduration = "0";
			// Example: "dueVar+30" gives an extraduration of "30", reduces this field to "dueVar",
			// sets calToCalculated to now plus 30 on the business calendar, and sets addedDuration
			// to 30. The field keeps the shortened name after the call.
			if (escalationDuration.contains("+")) {
				extraduration = escalationDuration.split("\\+")[1];
				logger.info("extraDuration: " + extraduration);
				escalationDuration = escalationDuration.split("\\+")[0];
				calToCalculated = BusinessCalendar.addDuration(calNow, Integer.parseInt(extraduration), cProfil);
				addedDuration = Integer.parseInt(extraduration);
			} else if (escalationDuration.contains("-")) {
				extraduration = escalationDuration.split("-")[1];
				escalationDuration = escalationDuration.split("\\-")[0];
				calToCalculated = BusinessCalendar.subtractDuration(calNow, Integer.parseInt(extraduration), cProfil);
				addedDuration = -Integer.parseInt(extraduration);
			}

			logger.info("durationVariable: " + escalationDuration);
			// The value is cast to String, so a variable of another type throws
			// ClassCastException. A missing or blank variable leaves calToCalculated at the
			// shifted time or at now.
			String durationFromHandler = (String) executionContext.getVariable(escalationDuration);
			if (StringUtils.isNotBlank(durationFromHandler)) {
				// isNumeric accepts digits only, so "90" is added directly, while values such as
				// "2h" or "-5" go through getDurationFromTimeString.
				if (StringUtils.isNumeric(durationFromHandler)) {
					// Wie viele Minuten auf Fälligkeitsdatum
					calToCalculated = BusinessCalendar.addDuration(calToCalculated, Integer.parseInt(durationFromHandler), cProfil);
					logger.info("Calculated escalation time is: " + calToCalculated.getTime() + " after duration from Variable of " + durationFromHandler);
					addedDuration += Integer.parseInt(durationFromHandler);
				} else {
					// Umwandeln in minutenanzahl
					int durationFromTimeString = getDurationFromTimeString(durationFromHandler, cProfil);
					calToCalculated = BusinessCalendar.addDuration(calToCalculated, durationFromTimeString, cProfil);
					logger.info("Calculated escalation time is: " + calToCalculated.getTime() + " after duration from Variable of " + durationFromHandler);
					addedDuration += durationFromTimeString;
				}
			}

		} else if (StringUtils.isNotEmpty(escalationDate)) {
			escalationDate = VariablesHelper.replaceVariablesFromProperties(escalationDate, nodeInstance.getProcessInstance().getContextInstance(), map);

			SimpleDateFormat sdf = new SimpleDateFormat(escalationDateFormat);
			Calendar datum = Calendar.getInstance();
			datum.setTime(sdf.parse(escalationDate));

			// The absolute date is turned into a business-calendar duration from now and then
			// added back. This keeps calToCalculated on the calendar profile and gives the offset
			// step a duration to work with.
			addedDuration = BusinessCalendar.calculateDuration(calNow, datum, cProfil);
			calToCalculated = BusinessCalendar.addDuration(calNow, addedDuration, cProfil);

			logger.info("Calculated escalation time is: " + calToCalculated.getTime());
		} else if (addedDuration == 0) {
			calToCalculated = BusinessCalendar.addDuration(calNow, nodeInstance.getDuration(), cProfil);
			logger.info("Calculated escalation time is: " + calToCalculated.getTime() + " minus Offset calculated from duration:  " + escalationDuration + " and beginning: "
					+ calNow.getTime() + ". Prozessinstanz: " + pi.getId());
			addedDuration = nodeInstance.getDuration();
		}

		// The offset is computed against addedDuration so that a percentage scales with the total.
		// It is subtracted from both the date and the running total, which keeps the following log
		// message accurate.
		if (StringUtils.isNotBlank(offSet) && !("0".equals(offSet))) {
			int offSetInt = getMinutesFromTimeString(offSet, addedDuration);
			// Calculate Calendar-Date
			calToCalculated = BusinessCalendar.subtractDuration(calToCalculated, offSetInt, cProfil);
			logger.info("Calculated escalation time is: " + calToCalculated.getTime() + " after offset of " + offSet);
			addedDuration -= offSetInt;

		}
		logger.info("Es wurden " + addedDuration + " Minuten zur startzeit addiert.");

		List<String> mailTo = new ArrayList<String>();
		if (StringUtils.isNotBlank(escalationMailTo)) {
			String var = "";

			ProcessVariableManager processVariableManager = JNDIHelper.getJNDIObject(ProcessVariableManager.class, jndiContext);
			// Each entry is first looked up as a process variable. If it has no non-blank String
			// value, the entry text itself goes to parseMailTo, for example an @-prefixed
			// expression. Entries are not trimmed, so "a, b" looks up " b".
			if (escalationMailTo.contains(",")) {
				// multiple mailto vars
				String[] mailToVars = escalationMailTo.split(",");
				for (int i = 0; i < mailToVars.length; i++) {
					var = (String) executionContext.getVariable(mailToVars[i]);
					// VarName or @-Beauftragte
					if (StringUtils.isBlank(var)) {
						mailTo.addAll(IdentityHelper.parseMailTo(mailToVars[i], pi, identityManager, processVariableManager));
					} else {
						mailTo.addAll(IdentityHelper.parseMailTo(var, pi, identityManager, processVariableManager));
					}
				}
			} else {
				var = (String) executionContext.getVariable(escalationMailTo);
				if (StringUtils.isBlank(var)) {
					// With a single entry the list is replaced by the parser's result instead of
					// being appended to.
					mailTo = IdentityHelper.parseMailTo(escalationMailTo, pi, identityManager, processVariableManager);
				} else {
					mailTo = IdentityHelper.parseMailTo(var, pi, identityManager, processVariableManager);
				}
			}
			// An empty result is only logged; the loop below then creates no reminder for this
			// node.
			if (mailTo.size() == 0) {
				logger.warn("No Mailto Found for PI: " + pi.getId() + " MailReminderHandler on Node: >" + nodeInstance.getName() + "<");
			}
			// One reminder is created per address, so an address that appears twice gets two
			// reminders. Every reminder gets the same minute string, because the calendars do not
			// change inside the loop.
			for (String email : mailTo) {
				escalationManager.createNodeReminderWithOffsetFromNowWithMessageAndAssignee(nodeInstance.getId(), getDurationTimeStringFromTwoDates(calNow, calToCalculated, identityManager),
						escalationMessage, escalationSubject, email, nodeMail);
			}
		} else {
			// With no recipients configured, one reminder is created from the message and subject
			// alone.
			escalationManager.createNodeReminderWithOffsetFromNowWithMessageAndSubject(nodeInstance.getId(), getDurationTimeStringFromTwoDates(calNow, calToCalculated, identityManager),
					escalationMessage, escalationSubject, nodeMail);
		}
	}

	/**
	 * Splits a number from its unit suffix, converts it to minutes and returns it in the
	 * hours*100+minutes form of convertMinutesToTimeString. Suffixes are compared
	 * case-insensitively, and "ms" is tested before "s" because it also ends in s. Day, week,
	 * month and year units use the profile's working-day length: a week is 5 days, a month 21.65
	 * and a year 260. A blank value or an unknown suffix returns 0, and a non-numeric prefix
	 * throws NumberFormatException.
	 */
	public static int getDurationFromTimeString(String duration, CalendarProfil calP) {
		int timeString = 0;

		if (StringUtils.isNotBlank(duration)) {
			if (duration.toLowerCase().endsWith("ms")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 2));
				// Integer division truncates, so "30000ms" becomes 0 minutes.
				durationInt = durationInt / 60000; // to minutes
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("s")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 1));
				durationInt = durationInt / 60; // to minutes
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("min")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 3));
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("h")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 1));
				durationInt = durationInt * 60; // to minutes
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("d")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 1));
				// Example: with a working day from 8:00 to 17:00, "2d" gives 2*540 = 1080 minutes,
				// which is 18 hours and returns 1800.
				durationInt = durationInt * oneDayWorkingHours(calP); // to minutes
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("w")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 1));
				durationInt = durationInt * oneDayWorkingHours(calP) * 5; // to minutes
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("m")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 1));
				// Multiplying before dividing by 100 keeps the 21.65 factor in integer arithmetic.
				// For example, "1m" with 540-minute days gives 540*2165/100 = 11691 minutes.
				durationInt = (durationInt * oneDayWorkingHours(calP) * 2165) / 100; // to minutes
				timeString = convertMinutesToTimeString(durationInt);

			} else if (duration.toLowerCase().endsWith("y")) {
				int durationInt = Integer.parseInt(duration.substring(0, duration.length() - 1));
				durationInt = durationInt * oneDayWorkingHours(calP) * 260; // to minutes
				timeString = convertMinutesToTimeString(durationInt);
			}
		}

		return timeString;
	}

	private int toTimeString(int durationInt) {
		int timeString = durationInt;

		if (durationInt > 100) {
			int hours = durationInt / 100;
			int minutes = durationInt - hours * 100;
			timeString = hours * 60 + minutes;
		}

		return timeString;
	}

	/**
	 * Returns the wall-clock difference in whole minutes with a "min" suffix. The division
	 * truncates toward zero, so 90 minutes 30 seconds gives "90min", and a target before now gives
	 * a negative count.
	 */
	private String getDurationTimeStringFromTwoDates(Calendar start, Calendar end, IdentityManager identMan) {
		long calculateDuration = end.getTimeInMillis() - start.getTimeInMillis();
		calculateDuration = calculateDuration / (60 * 1000);
		return calculateDuration + "min";
	}

	/**
	 * Takes the working-day length in minutes from Wednesday's hours only. For example, 8:30 to
	 * 17:15 gives 9*60 - 30 + 15 = 525.
	 */
	private static int oneDayWorkingHours(CalendarProfil calP) {
		int oneDay = calP.getWednesdayHourTo() - calP.getWednesdayHourFrom();
		oneDay *= 60;
		oneDay -= calP.getWednesdayMinuteFrom();
		oneDay += calP.getWednesdayMinuteTo();
		return oneDay;
	}

	/**
	 * Packs minutes as hours*100+minutes, so 125 becomes 205. Values below 60, including negative
	 * ones, come back unchanged.
	 */
	public static int convertMinutesToTimeString(int durationInt) {
		int timeString = durationInt;
		if (durationInt >= 60) {
			int hours = durationInt / 60;
			int minutes = durationInt % 60;
			timeString = (hours * 100) + minutes;
		}

		return timeString;
	}

	/**
	 * Returns a percentage of duration or an absolute number, both in the same number form as
	 * duration.
	 */
	protected static int getMinutesFromTimeString(String timeString, int duration) {

		String propertyString = timeString.trim();
		// Relative date in percent
		if (timeString.contains("%")) {
			int minutes = BusinessCalendar.convertDateNumberToMinutes(duration);
			float minutesPercent = minutes;
			// Get Prozentual Number from String;
			propertyString = propertyString.replace("%", "");
			propertyString = StringUtils.trim(propertyString);
			// The percentage must be whole digits, otherwise parseInt throws. For example, if
			// duration converts to 120 minutes, "25%" gives 30.0, which rounds to 30 and is then
			// converted back.
			minutesPercent *= Integer.parseInt(propertyString);
			minutesPercent /= 100;
			int dateNumber = BusinessCalendar.convertMinutesToDateNumber(Math.round(minutesPercent));

			return dateNumber;
		}

		// Absolute Date as Number
		if (StringUtils.isNumeric(propertyString)) {
			return Integer.parseInt(propertyString);
		} else {
			return 0;
		}

	}

	public String getEscalationMessage() {
		return escalationMessage;
	}

	public void setEscalationMessage(String escalationMessage) {
		this.escalationMessage = escalationMessage;
	}

	public String getEscalationDuration() {
		return escalationDuration;
	}

	/**
	 * execute overwrites this value with its variable-name part whenever a +/- shift is present.
	 */
	public void setEscalationDuration(String escalationDuration) {
		this.escalationDuration = escalationDuration;
	}

	public String getOffSet() {
		return offSet;
	}

	public void setOffSet(String offSet) {
		this.offSet = offSet;
	}

	public String getEscalationDate() {
		return escalationDate;
	}

	public void setEscalationDate(String escalationDate) {
		this.escalationDate = escalationDate;
	}

	public String getEscalationDateFormat() {
		return escalationDateFormat;
	}

	public void setEscalationDateFormat(String escalationDateFormat) {
		this.escalationDateFormat = escalationDateFormat;
	}

	public boolean isNodeMail() {
		return nodeMail;
	}

	public void setNodeMail(boolean nodeMail) {
		this.nodeMail = nodeMail;
	}
}
