package com.solsarel.bpm.beans;

import com.solsarel.bpm.entities.Escalation;
import com.solsarel.bpm.entities.Reminder;

import java.util.Calendar;
import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Manager for escalations. These are the processfunctions for escalationservice.
 *
 */
@Local
public interface EscalationManager {
	
	/**
	 * Passes to the correct escalations by ids.
	 * 
	 * @param escalationIds
	 */
	void performEscalation(List<Long> escalationIds);
	
	/**
	 * Get a process and perform all escalations right now.
	 * 
	 * @param processdefinitionname
	 */
	void performEscalationForProcessDefinitionNow(String processdefinitionname);
	
	/**
	 * Calculate items for escalations on untypical time windows.
	 * Idea is to calulate the time window from actual system time to
	 * given parameter configuration.
	 * If an timer event should run daily the system should be default set to 00:00 clock time....
	 * 
	 * 
	 * @param processdefinitionname
	 * @param hourlyconfiguration
	 */
	void performConfigurableEscalationTimer(String processdefinitionname, String hourlyconfiguration);
	
	/**
	 * The node need to have the fact to calculate due date.
	 * @param processdefinitionname
	 */
	void performEscalationForNodesTimer(String processdefinitionname);
	
	/**
	 * The node need to have the fact to calculate due date.
	 * @param processdefinitionname
	 */
	void performEscalationForNodesTimerWithLimit(String processdefinitionname, int limit);
	
	/**
	 * Performs escalation for Single Processinstance, which was completed
	 * @param processInstance
	 */
	void performSingleEscalation(ProcessInstance processInstance);
	
	/**
	 * @param processdefinitionname
	 * @param escalationconfigversusduedates => percentage of duedate see calendar math
	 * @param assignee
	 */
	void createEscalationForEveryNodeForProcessdefinitionInProcent(String processdefinitionname, String escalationconfigversusduedates, String assignee, int starttimeconfigurationInMinites);
	
	/**
	 * @param processdefinitionname
	 * @param reminderconfigversusduedates
	 * @param isTaskRemidner
	 */
	void createReminderForEveryNodeForProcessdefinitionInProcent(String processdefinitionname, String reminderconfigversusduedates, boolean isTaskRemidner);
	
	/**
	 * Create a new reminder without using referenz to a jbpm or business object. Only generic referenz to node is possible, but reminder can handle if the node is inactive.
	 * Needs both nessesary informations for reminder.
	 * @param nodeinstanceId
	 * @param date
	 * @param message
	 */
	Reminder createReminder(String name, Long nodeinstanceId, Calendar date, String message, boolean isSystemDefaultReminder);
	
	/**
	 * Simple escalation creater with calculation from nodeinstanceId-
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 */
	Reminder createNodeReminderWithOffsetFromNow(Long nodeinstanceId, String calculationParameter, boolean beforeOrAfterAssignment);

	/**
	 * Simple escalation creater with calculation from nodeinstanceId and message.
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 * @param message
	 */
	Reminder createNodeReminderWithOffsetFromNowWithMessage(Long nodeinstanceId, String calculationParameter, String message, boolean beforeOrAfterAssignment);
	
	/**
	 * Simple escalation creater with calculation from nodeinstanceId message and subject.
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 * @param message
	 * @param subject
	 */
	Reminder createNodeReminderWithOffsetFromNowWithMessageAndSubject(Long nodeinstanceId, String calculationParameter, String message, String subject, boolean beforeOrAfterAssignment);
	
	/**
	 * Simple escalation creater with calculation from nodeinstanceId message, subject and static asignee.
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 * @param message
	 * @param subject
	 * @param assignment
	 */
	Reminder createNodeReminderWithOffsetFromNowWithMessageAndAssignee(Long nodeinstanceId, String calculationParameter, String message, String subject, String assignment, boolean beforeOrAfterAssignment);
	
	/**
	 * List of all reminders, which are in the past.
	 * 
	 * @return
	 */
	List<Reminder> getAllPastReminders();
	
	
	/**
	 * Performs standard reminder for all pending reminders
	 */
	void performAllPastReminders();
	
	
	/**
	 * Delete not triggered reminder.
	 * 
	 * @param reminderid
	 */
	void removeReminder(Long reminderid);
	
	/**
	 * Creates an new escalation without using referenz to a jbpm object. Only generic referenz to node is possible, but reminder can handle if the node is inactive.
	 * Needs both nessesary informations for escalation.
	 * @param name
	 * @param nodeinstanceId
	 * @param date
	 * @param assignment
	 * @return
	 */
	Escalation createEscalation(String name, Long nodeinstanceId, Calendar date, String assignment);
	
	/**
	 * Creates a reminder for the assignment configuration.
	 * 
	 * @param taskinstanceId
	 * @param offsetMinutes
	 * @param beforeOrAfterDue
	 * @return
	 */
	Reminder createTaskReminderWithOffsetToTask(Long taskinstanceId, Integer offsetMinutes, boolean beforeOrAfterDue);
	
	/**
	 * Creates a reminder for the assignment configuration.
	 * 
	 * @param taskinstanceId
	 * @param offsetMinutes
	 * @param message
	 * @param beforeOrAfterDue
	 * @return
	 */
	Reminder createTaskReminderWithOffsetToTaskWithMessage(Long taskinstanceId, Integer offsetMinutes, String message, boolean beforeOrAfterDue);
	
	/**
	 * Simple reminder creater with calculation from taskinstanceId.
	 * 
	 * @param taskinstanceId
	 * @param calculationParameter
	 * @return
	 */
	Reminder createTaskReminderWithOffsetFromNow(Long taskinstanceId, String calculationParameter);

	/**
	 * Performs standard reminder for pending reminders.
	 */
	void performPastReminders(int limit);

	/**
	 * Performs standard reminder for the given reminders.
	 */
	void performPastRemindersInChildTransaction(List<Long> reminderIds);
}
