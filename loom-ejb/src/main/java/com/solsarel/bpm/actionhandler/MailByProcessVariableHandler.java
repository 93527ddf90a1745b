/*
 * Stores the escalation mail text, subject and recipient of a node as process variables and arms a
 * due time for it, then later sends that mail once the time has passed. The jBPM action execute
 * reads these values from its own fields, while registerEscalationHandler reads them from
 * configuration properties and an assignee. Both write variables named by a constant prefix plus
 * the node name, set the handler class name on the process instance and mark the node allowed to
 * escalate. handleEscalation reads the same variables back for each due node, so one of the two
 * setup paths must run first for that node. It then disarms the node and recomputes the process's
 * next escalation time.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.EscalationHandler;
import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.calendar.TimTimeHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Registers a node specific escalation mail. The recipient is either set
 * directly (mailTo) or read from the process variable named by fieldMailTo.
 * 
 * When the escalation time of a node has passed, handleEscalation sends the
 * stored mail text and subject to the recipients.
 */
public class MailByProcessVariableHandler implements EscalationHandler, ActionHandler {

	protected static Log logger = LogFactory.getLog(MailByProcessVariableHandler.class);

	private static final long serialVersionUID = -4271741688702240457L;
	private String mailText;
	private String mailSubject;
	private String fieldMailTo;
	/**
	 * Direct recipient; when blank, getMailTo fills it from the process variable named by
	 * fieldMailTo, and the value then stays in this field for later calls on the same instance.
	 */
	private String mailTo;
	/**
	 * Used first as a process variable name and, when that variable is null, as the literal
	 * duration string itself.
	 */
	private String fieldDuration;
	private String nodeName;
	/**
	 * Class name stored on the process; execute falls back to this class when it is unset.
	 */
	private String escalationHandler;
	/**
	 * Each key is this prefix plus the node name, e.g. a node "Review" gives
	 * "esc_handler_mail_textReview", so every node keeps its own mail data.
	 */
	public static final String strMailTextVariable = "esc_handler_mail_text";
	public static final String strMailSubjectVariable = "esc_handler_mail_subject";
	public static final String strMailToVariable = "esc_handler_mail_to";
	public static final String strNodeVariable = "esc_handler_node";
	public static final String boolUseMailToFromVariable = "mailto_from_variable";

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		String strDuration = "";

		// Both lookups throw LoomException when nothing usable is configured, before any variable
		// or time is written.
		strDuration = getDuration(executionContext);
		getMailTo(executionContext);
		Calendar cal = Calendar.getInstance();
		// The interval string is turned into seconds and added to now in milliseconds; 5400
		// seconds moves the time 5,400,000 ms ahead.
		long escalationTime = TimTimeHelper.parseIntervalStringToSeconds(TimTimeHelper.fetchTimeInterval(strDuration)).intValue();
		cal.setTimeInMillis(cal.getTimeInMillis() + (escalationTime * 1000));
		// Keys use the running node's name, not the nodeName field.
		String nodeName = executionContext.getNodeInstance().getName();

		/*
		 * set Variables nodespezifisch
		 */
		executionContext.setVariable(strMailTextVariable + nodeName, getMailText());
		executionContext.setVariable(strMailSubjectVariable + nodeName, getMailSubject());
		executionContext.setVariable(strMailToVariable + nodeName, mailTo);

		if (escalationHandler == null)
			escalationHandler = MailByProcessVariableHandler.class.getName();

		// Both the instance and its definition get the handler name.
		executionContext.getProcessInstance().setEscalationHandler(escalationHandler);
		executionContext.getProcessDefinition().setEscalationHandler(escalationHandler);
		executionContext.getNodeInstance().setEscalationTime(cal);
		// Recomputed only after the node's own time is set so the new time is included.
		executionContext.getProcessInstance().setNextEscalationTime(
				EscalationManagerImpl.getNextEscalationTimeFromNodes(executionContext.getProcessInstance()));
		// handleEscalation only considers nodes with this flag set.
		executionContext.getNodeInstance().setAllowedToEscalate(true);
	}

	/**
	 * Arms a node from configuration, returning true; returns false and changes nothing when the
	 * node is already allowed to escalate. The assignee string becomes the recipient that
	 * handleEscalation later resolves through IdentityHelper.parseMailTo.
	 */
	public static boolean registerEscalationHandler(String assignee, int businessOffSet, NodeInstance nodeInstance,
			EscalationManager escManager, IdentityManager identityManager) {
		if (!(nodeInstance.isAllowedToEscalate())) {
			String escalationHandler = MailByProcessVariableHandler.class.getName();
			ContextInstance contextInstance = nodeInstance.getProcessInstance().getContextInstance();

			// hole den konfigurierten Mailtext und Subject und setze diese
			// als Variable

			String escalationMailText = DefaultConfiguration.getPropertyValue("escalation-email-message");
			// Both properties are checked before any variable is written, so a blank one leaves
			// the node untouched.
			if (StringUtils.isBlank(escalationMailText)) {
				throw new LoomException("No EscalationMailtext found");
			}

			String escalationSubject = DefaultConfiguration.getPropertyValue("escalation-email-subject");
			if (StringUtils.isBlank(escalationSubject)) {
				throw new LoomException("No EscalationSubject found");
			}

			/*
			 * set Variables nodespezifisch
			 */
			contextInstance.setVariable(strMailTextVariable + nodeInstance.getName(), escalationMailText);
			contextInstance.setVariable(strMailSubjectVariable + nodeInstance.getName(), escalationSubject);
			contextInstance.setVariable(strMailToVariable + nodeInstance.getName(), assignee);

			nodeInstance.getProcessInstance().setEscalationHandler(escalationHandler);

			Calendar cal = Calendar.getInstance();
			// The offset is added through the business calendar of the current client's calendar
			// profile rather than as plain clock time.
			cal = BusinessCalendar.addDuration(cal, businessOffSet, identityManager.getCurrentClient().getCalendarProfil());
			nodeInstance.setEscalationTime(cal);
			// As in execute, recomputed after the node time is set.
			contextInstance.getProcessInstance().setNextEscalationTime(
					EscalationManagerImpl.getNextEscalationTimeFromNodes(nodeInstance.getProcessInstance()));
			nodeInstance.setAllowedToEscalate(true);

			return true;
		}
		return false;
	}

	/**
	 * A non-blank mailTo wins; otherwise the variable named by fieldMailTo is used, and the method
	 * throws when both are blank or that variable is null or blank.
	 */
	private void getMailTo(ExecutionContext executionContext) {
		if (StringUtils.isBlank(mailTo) && StringUtils.isBlank(fieldMailTo))
			throw new LoomException("Mandatory field for MailByProcessVariableHandler not set: " + mailTo);
		if (StringUtils.isBlank(mailTo) && null != executionContext.getContextInstance().getVariable(fieldMailTo)) {
			mailTo = executionContext.getContextInstance().getVariable(fieldMailTo).toString();
		}
		if (StringUtils.isBlank(mailTo)) {
			throw new LoomException("Mandatory field for MailByProcessVariableHandler not set: " + fieldMailTo);
		}
	}

	/**
	 * Precedence: the value of the variable named by fieldDuration, then fieldDuration itself,
	 * then the duration stored on the token's node instance.
	 */
	private String getDuration(ExecutionContext executionContext) {
		String strDuration;
		strDuration = "";

		if (null != executionContext.getContextInstance().getVariable(getFieldDuration())) {
			strDuration = executionContext.getContextInstance().getVariable(getFieldDuration()).toString();
			logger.info("using Duration from Variable: getFieldDuration: " + getFieldDuration());
		} else {
			// if not, get it from the configured value
			strDuration = getFieldDuration();
			// if not, get it from the definition
			if (StringUtils.isBlank(strDuration)) {
				// Node durations are stored as an hhmm number and become a minutes string here.
				strDuration = getDurationFromActivityAsTimeString(executionContext.getToken().getNodeInstance().getDuration());
				logger.info("using Duration from Activity: getFieldDuration: " + getFieldDuration());
			}
			if (StringUtils.isBlank(strDuration))
				throw new LoomException("Mandatory field for MailByProcessVariableHandler not set: " + fieldDuration);
		}
		return strDuration;
	}

	// the activity duration is given as hhmm and converted to minutes
	private String getDurationFromActivityAsTimeString(int duration) {
		String timeString = "";
		// Example: 130 gives hours 1 and minutes 30, so "90m"; 45 stays "45m". Minutes are not
		// bounded, so 175 gives "135m".
		if (duration >= 100) {
			int hours = duration / 100;
			int minutes = duration - hours * 100;
			timeString = (hours * 60 + minutes) + "m";
		} else {
			timeString = duration + "m";
		}
		return timeString;

	}

	@Override
	public Calendar handleEscalation(ProcessInstance processInstanceGot, EscalationManager escalationManagerGot, EJBContext ejbContext) {

		IdentityManager identityManager = SessionBeanHelper.getManagerBean(escalationManagerGot, IdentityManager.class);
		ProcessVariableManager processVariableManager = null;
		LoomEmailManager emailManager = null;
		// Both managers are looked up through JNDI; a NamingException is only logged and the node
		// loop still runs.
		try {
			emailManager = JNDIHelper.getJNDIObject(LoomEmailManager.class, "java:app/loom-ejb/LoomEmailManagerImpl"
					+ JNDIHelper.beanJndiMap.get(LoomEmailManager.class.getSimpleName()), ejbContext);
			processVariableManager = JNDIHelper.getJNDIObject(ProcessVariableManager.class, "java:app/loom-ejb/ProcessVariableManagerImpl"
					+ JNDIHelper.beanJndiMap.get(ProcessVariableManager.class.getSimpleName()),
					ejbContext);
		} catch (NamingException e1) {
			logger.error("Error getting processVariableManager and/or Emailmanager", e1);
		}

		String strMailTo;
		Set<NodeInstance> nodeInstances = processInstanceGot.getNodeInstances();

		for (NodeInstance nodeInstance : nodeInstances) {
			if (nodeInstance != null && nodeInstance.isAllowedToEscalate() && nodeInstance.getEscalationTime().before(Calendar.getInstance())) {
				// A node that has already ended gets no mail but is still disarmed below.
				if (null != nodeInstance.getRealEnd()) {
					logger.debug("Escalation for Node: " + nodeInstance.getName() + "in Process: " + processInstanceGot.getName()
							+ "is ommited because Node was ended prior to escalationtime.");

				} else {

					String nodeName = nodeInstance.getName();
					// Reads the recipient written for this node by execute or
					// registerEscalationHandler.
					strMailTo = processInstanceGot.getContextInstance().getVariable(MailByProcessVariableHandler.strMailToVariable + nodeName)
							.toString();
					List<String> lTo = IdentityHelper.parseMailTo(strMailTo, processInstanceGot, identityManager, processVariableManager);

					// With no resolved address no mail is sent, yet the node is still disarmed
					// below, so this escalation is not retried.
					if (null == lTo || lTo.size() == 0) {
						logger.warn("Kein Empfänger für Eskalationsmail gefunden: >" + strMailTo + "< auf der Node: >" + nodeInstance.getName()
								+ "<");
						logger.warn("Prozessinstanz: >" + processInstanceGot.getName() + "< mit der ID: " + processInstanceGot.getId()
								+ " wird nicht mehr eskalieren.");
					} else {

						/* prepare mail */

						Map<String, String> map = VariablesHelper.fillVariablesMap(nodeInstance);

						// Placeholders in subject and text are replaced from the context instance
						// and the node's variable map.
						String strMailSubject = VariablesHelper.replaceVariablesFromProperties(processInstanceGot.getContextInstance()
								.getVariable(MailByProcessVariableHandler.strMailSubjectVariable + nodeName).toString(),
								processInstanceGot.getContextInstance(), map);
						String strMailText = VariablesHelper.replaceVariablesFromProperties(processInstanceGot.getContextInstance()
								.getVariable(MailByProcessVariableHandler.strMailTextVariable + nodeName).toString(),
								processInstanceGot.getContextInstance(), map);

						// make linebreaks available by inserting
						// string: "\n"
						strMailText = strMailText.replaceAll("\\\\n", System.getProperty("line.separator"));
						// The pattern matches a literal backslash followed by n, so a stored text
						// "A\nB" with those two characters becomes two lines.
						strMailSubject = strMailSubject.replaceAll("\\\\n", System.getProperty("line.separator"));

						// The sender is the current client's default address.
						SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();

						EMailMessageDto emailMessageDto = new EMailMessageDto(nodeInstance);
						emailMessageDto.setFrom(clientProfile.getDefaultEmail());
						emailMessageDto.addContactTo(lTo);
						emailMessageDto.setSubject(strMailSubject);
						emailMessageDto.setContent(strMailText);
						/*---------- send mail --------------*/
						emailManager.sendEMail(emailMessageDto);
						logger.info("Mail send.");
					}
				}
				// Runs for every due node, whether it was mailed, skipped or had no recipient, so
				// each arming fires at most once.
				nodeInstance.setAllowedToEscalate(false);
				nodeInstance.setEscalationTime(null);
				processInstanceGot.setNextEscalationTime(EscalationManagerImpl.getNextEscalationTimeFromNodes(processInstanceGot));
				// When no node remains armed, the handler name is removed from the process.
				if (null == processInstanceGot.getNextEscalationTime()) {
					processInstanceGot.setEscalationHandler(null);
				}
			}
		}
		return null;

	}

	public String getMailText() {
		return mailText;
	}

	/**
	 * Stored verbatim by execute; placeholders and literal \n sequences are resolved only when the
	 * mail is sent.
	 */
	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	public String getFieldMailTo() {
		return fieldMailTo;
	}

	public void setFieldMailTo(String fieldMailTo) {
		this.fieldMailTo = fieldMailTo;
	}

	public String getFieldDuration() {
		return fieldDuration;
	}

	public void setFieldDuration(String fieldDuration) {
		this.fieldDuration = fieldDuration;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getNodeName() {
		return nodeName;
	}

	/**
	 * execute keys variables by the running node's name, not by this value.
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

}
