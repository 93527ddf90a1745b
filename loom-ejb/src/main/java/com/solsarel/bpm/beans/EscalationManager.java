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
	 * @param listProcessInstancesGot
	 */
	void performEscalation(List<Long> listProcessInstancesGot);
	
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
	 * @param strNodeName
	 */
	void performConfigurableEscalationTimer(String processdefinitionname, String strNodeName);
	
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
	void createEscalationForEveryNodeForProcessdefinitionInProcent(String processdefinitionname, String escalationconfigversusduedates, String assignee, int max);
	
	/**
	 * @param processdefinitionname
	 * @param reminderconfigversusduedates
	 * @param nodeMail
	 */
	void createReminderForEveryNodeForProcessdefinitionInProcent(String processdefinitionname, String reminderconfigversusduedates, boolean nodeMail);
	
	/**
	 * Create a new reminder without using referenz to a jbpm or business object. Only generic referenz to node is possible, but reminder can handle if the node is inactive.
	 * Needs both nessesary informations for reminder.
	 * @param id
	 * @param date
	 * @param message
	 */
	Reminder createReminder(String className, Long id, Calendar date, String message, boolean nodeMail);
	
	/**
	 * Simple escalation creater with calculation from nodeinstanceId-
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 */
	Reminder createNodeReminderWithOffsetFromNow(Long nodeinstanceId, String calculationParameter, boolean nodeMail);

	/**
	 * Simple escalation creater with calculation from nodeinstanceId and message.
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 * @param message
	 */
	Reminder createNodeReminderWithOffsetFromNowWithMessage(Long nodeinstanceId, String calculationParameter, String message, boolean nodeMail);
	
	/**
	 * Simple escalation creater with calculation from nodeinstanceId message and subject.
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 * @param message
	 * @param subject
	 */
	Reminder createNodeReminderWithOffsetFromNowWithMessageAndSubject(Long nodeinstanceId, String calculationParameter, String message, String subject, boolean nodeMail);
	
	/**
	 * Simple escalation creater with calculation from nodeinstanceId message, subject and static asignee.
	 * 
	 * @param calculationParameter => Calendar alikes calculationParameter
	 * @param nodeinstanceId
	 * @param message
	 * @param subject
	 * @param assignment
	 */
	Reminder createNodeReminderWithOffsetFromNowWithMessageAndAssignee(Long nodeinstanceId, String calculationParameter, String message, String subject, String assignment, boolean nodeMail);
	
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
	 * @param className
	 * @param id
	 * @param date
	 * @param handlerClassName
	 * @return
	 */
	Escalation createEscalation(String className, Long id, Calendar date, String handlerClassName);
	
	/**
	 * Creates a reminder for the assignment configuration.
	 * 
	 * @param taskinstanceId
	 * @param iBusinessOffset
	 * @param nodeMail
	 * @return
	 */
	Reminder createTaskReminderWithOffsetToTask(Long taskinstanceId, Integer iBusinessOffset, boolean nodeMail);
	
	/**
	 * Creates a reminder for the assignment configuration.
	 * 
	 * @param taskinstanceId
	 * @param iBusinessOffset
	 * @param remindText
	 * @param nodeMail
	 * @return
	 */
	Reminder createTaskReminderWithOffsetToTaskWithMessage(Long taskinstanceId, Integer iBusinessOffset, String remindText, boolean nodeMail);
	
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
