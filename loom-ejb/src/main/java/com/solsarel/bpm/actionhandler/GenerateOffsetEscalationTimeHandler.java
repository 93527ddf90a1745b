/*
 * Computes when a reminder for the current node should fire and hands it to the escalation bean as
 * a delay in minutes from now. execute builds the message from a configured or default template
 * with process variables filled in. It then picks a duration from a process variable or from the
 * node, adds it to the current time using the process's calendar profile, subtracts the configured
 * offset, and passes the resulting gap in minutes on. getMinutesFromTimeString turns the offset
 * text into a number, either taken directly or as a percentage of the chosen duration.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;
import java.util.Map;

import javax.naming.Context;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class GenerateOffsetEscalationTimeHandler implements ActionHandler {

  private static Log logger = LogFactory.getLog(GenerateOffsetEscalationTimeHandler.class);
  private EscalationManager escalationManager;
  private ProcessInstance processInstance;
  private static final long serialVersionUID = 6161556437477726816L;
  /**
   * Offset taken off the due time: a plain number such as "30", or a percentage of the duration
   * such as "25%". A blank value skips the subtraction.
   */
  private String offSet = "0";
  private String escalationMessage;
  /**
   * Name of a process variable that holds the duration; when empty, the node's own duration is
   * used.
   */
  private String escalationDuration = "";
  private String groupNotification;

  public void execute(ExecutionContext executionContext) throws Exception {
    Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
    this.escalationManager = JNDIHelper.getJNDIObject(EscalationManager.class, jndiContext);
    NodeInstance nodeInstance = executionContext.getNodeInstance();
    Map<String, String> map = VariablesHelper.fillVariablesMap(nodeInstance);

    // resolved into a local, as the engine reuses this handler instance
    String escalationMessage = this.escalationMessage;
    // Without a configured message, the property "default-reminder-escalation-text" serves as the
    // template; in both branches process variables are substituted.
    if (escalationMessage == null) {
      escalationMessage = DefaultConfiguration.getPropertyValue("default-reminder-escalation-text");
      escalationMessage = VariablesHelper.replaceVariablesFromProperties(escalationMessage,
          nodeInstance.getProcessInstance().getContextInstance(), map);
    }

    else {
      escalationMessage = VariablesHelper.replaceVariablesFromProperties(escalationMessage,
          nodeInstance.getProcessInstance().getContextInstance(), map);
    }

    this.processInstance = executionContext.getProcessInstance();
    nodeInstance = executionContext.getNodeInstance();
    CalendarProfil cProfil = this.processInstance.getCalendarProfil();
    Calendar calNow = Calendar.getInstance();
    Calendar calToCalculated = calNow;

    int addedDuration = 0;
    String durationFromHandler = "";
    // Lookup order, e.g. with escalationDuration "dur" on node "Review": variable "dur-Review",
    // then "dur", then the node's own duration when both are blank.
    if (StringUtils.isNotEmpty(escalationDuration)) {
      durationFromHandler = (String) executionContext.getVariable(escalationDuration + "-"
          + executionContext.getNode().getName());
      if (StringUtils.isBlank(durationFromHandler)) {
        durationFromHandler = (String) executionContext.getVariable(escalationDuration);

        logger.info("using duration from >" + escalationDuration + "<: " + durationFromHandler);
      }
      else {
        logger.info("using duration from >" + escalationDuration + "-" + executionContext.getNode().getName() + "<: "
            + durationFromHandler);
      }

      if (StringUtils.isNotBlank(durationFromHandler)) {
        // Integer.parseInt throws NumberFormatException if the variable holds anything but an
        // integer, so no reminder is created in that case.
        calToCalculated = BusinessCalendar.addDuration(calNow, Integer.parseInt(durationFromHandler), cProfil);
        addedDuration = Integer.parseInt(durationFromHandler);
      }
      else {
        calToCalculated = BusinessCalendar.addDuration(calNow, nodeInstance.getDuration(), cProfil);
        logger.info("using duration from Node: " + nodeInstance.getDuration());
        addedDuration = nodeInstance.getDuration();
      }
    }
    else {
      calToCalculated = BusinessCalendar.addDuration(calNow, nodeInstance.getDuration(), cProfil);
      addedDuration = nodeInstance.getDuration();
    }

    // addedDuration is the raw duration value chosen above, so a percentage offset is a share of
    // that same duration.
    if (StringUtils.isNotBlank(offSet)) {
      int offSetInt = getMinutesFromTimeString(offSet, addedDuration);
      calToCalculated = BusinessCalendar.subtractDuration(calToCalculated, offSetInt, cProfil);
    }

    logger.info("Calculated escalation time is: " + calToCalculated.getTime() + " \n calculated from duration:  "
        + durationFromHandler + " and beginning: " + calNow.getTime() + ". Prozessinstanz: " + processInstance.getId()
        + " Offset: " + offSet);
    // The delay is the wall-clock minutes between now and the computed time, passed as text such
    // as "150min".
    escalationManager.createNodeReminderWithOffsetFromNowWithMessage(nodeInstance.getId(), getNonBusinessHoursMinutesFromTwoDates(calNow, calToCalculated),
        escalationMessage, false);
  }

  private String getNonBusinessHoursMinutesFromTwoDates(Calendar start, Calendar end) {
    long duration = end.getTimeInMillis() - start.getTimeInMillis();
    // Integer division drops the seconds: 10:00:00 to 12:30:59 gives 150 minutes, and an end
    // before the start gives a negative count.
    duration /= (1 * 1000 * 60);
    return duration + "min";
  }

  /**
   * Percent path: "25%" with a duration whose converted minutes are 480 gives 480*25/100 = 120,
   * which is rounded and converted back with convertMinutesToDateNumber. Otherwise the trimmed
   * digits are parsed as they stand, and any other text, including a minus sign, yields 0.
   */
  protected static int getMinutesFromTimeString(String timeString, int duration) {
    String propertyString = timeString.trim();
    if (timeString.contains("%")) {
      int minutes = BusinessCalendar.convertDateNumberToMinutes(duration);
      float minutesPercent = minutes;
      propertyString = propertyString.replace("%", "");
      propertyString = StringUtils.trim(propertyString);
      // A non-numeric remainder such as "abc%" makes parseInt throw NumberFormatException.
      minutesPercent *= Integer.parseInt(propertyString);
      minutesPercent = minutesPercent / 100;
      int dateNumber = BusinessCalendar.convertMinutesToDateNumber(Math.round(minutesPercent));
      return dateNumber;
    }
    else if (StringUtils.isNumeric(propertyString)) {
      return Integer.parseInt(propertyString);
    }
    else {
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

  public void setEscalationDuration(String escalationDuration) {
    this.escalationDuration = escalationDuration;
  }

  public String getOffSet() {
    return offSet;
  }

  public void setOffSet(String offSet) {
    this.offSet = offSet;
  }

}
