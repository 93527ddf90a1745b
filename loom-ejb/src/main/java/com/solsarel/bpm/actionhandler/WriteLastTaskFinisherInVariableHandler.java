/*
 * Finds the task instance of the current node with the latest end date and writes attributes of
 * its actor into process variables. When userAttribute has no entries, or is exactly Email after
 * trimming, the email goes into the variable named by lastFinisherVariable. Otherwise each comma
 * separated entry is matched case-insensitively against the attribute constants and written to
 * lastFinisherVariable plus an underscore plus the constant's spelling. Entries matching no
 * constant are ignored.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.identity.entities.User;

import java.util.Calendar;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Writes the named variable with the information, who finished the last
 * 'active' task in the current node
 * 
 */
public class WriteLastTaskFinisherInVariableHandler implements ActionHandler {

	private static final long serialVersionUID = -3692328847382911125L;

	private Log logger = LogFactory.getLog(this.getClass());

	private String lastFinisherVariable;
	private String userAttribute;

	/**
	 * Vorname and Nachname are deprecated aliases of firstname and lastname; they read the same
	 * user fields but keep their own spelling as the variable suffix.
	 */
	private static final String USER_ATTRIBUTE_EMAIL = "Email";
	private static final String USER_ATTRIBUTE_ID = "ID";
	private static final String USER_ATTRIBUTE_NAME = "Name";
	private static final String USER_ATTRIBUTE_VORNAME = "Vorname";
	private static final String USER_ATTRIBUTE_FIRSTNAME = "firstname";
	private static final String USER_ATTRIBUTE_NACHNAME = "Nachname";
	private static final String USER_ATTRIBUTE_LASTNAME = "lastname";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		Set<TaskInstance> taskInstances = executionContext.getNodeInstance()
				.getTaskInstances();

		User lastFinisher = null;
		// lastEnd holds the latest end date seen so far, so the task with the latest end wins.
		Calendar lastEnd = null;

		for (TaskInstance taskInstance : taskInstances) {
			// Every task instance of the node needs an end date, since setTime dereferences it.
			Calendar thisEnd = Calendar.getInstance();
			thisEnd.setTime(taskInstance.getEnd());

			// Only a strictly later end replaces the current finisher, so among tasks ending at
			// the same instant the one met first in the set's iteration wins.
			if (lastEnd == null || thisEnd.after(lastEnd)) {
				lastEnd = thisEnd;
				lastFinisher = taskInstance.getActor();
			}
		}

		String[] attribute = StringUtils.split(userAttribute, ",");

		// This check is case-sensitive, so userAttribute "email" skips it and the loop writes
		// finisher_Email instead of finisher.
		if (attribute.length == 0 || USER_ATTRIBUTE_EMAIL.equals(userAttribute.trim()))
		{
			// The node must have at least one task instance, or lastFinisher is still null here.
			executionContext.setVariable(lastFinisherVariable, lastFinisher.getEmail());
		}
		else
		{
			// With lastFinisherVariable finisher and userAttribute "id, firstname", this sets
			// finisher_ID to the id as a string and finisher_firstname to the first name.
			for (String att : attribute) {
				if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_EMAIL)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_EMAIL,
							lastFinisher.getEmail());

				} else if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_NAME)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_NAME,
							lastFinisher.getName());

				} else if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_ID)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_ID,
							lastFinisher.getId().toString());

				} else if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_LASTNAME)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_LASTNAME,
							lastFinisher.getNamelast());

				} else if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_NACHNAME)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_NACHNAME,
							lastFinisher.getNamelast());
					logger.warn("Using a deprecated version of parameter expression ('" + USER_ATTRIBUTE_NACHNAME + "') - use '" + USER_ATTRIBUTE_LASTNAME + "' instead");

				} else if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_FIRSTNAME)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_FIRSTNAME,
							lastFinisher.getNamefirst());

				} else if (att.trim().equalsIgnoreCase(
                        USER_ATTRIBUTE_VORNAME)) {
					executionContext.setVariable(
							lastFinisherVariable + "_" + USER_ATTRIBUTE_VORNAME,
							lastFinisher.getNamefirst());
					logger.warn("Using a deprecated version of parameter expression ('" + USER_ATTRIBUTE_VORNAME + "') - use '" + USER_ATTRIBUTE_FIRSTNAME + "' instead");

				}
			}
		}
	}


}
