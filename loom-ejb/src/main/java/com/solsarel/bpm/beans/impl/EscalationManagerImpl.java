/*
 * Schedules and runs escalations and reminders for jBPM process, node and task instances, and
 * sends the resulting mails. The timer methods query overdue process instances of the current
 * client, build the handler class named on each one and let it escalate. A separate two-level path
 * keeps a per-token escalation level in process variables and mails the recipients configured in
 * further variables. Reminders and escalations are stored as Schedulable rows with a remind time.
 * performPastReminders collects the overdue ids and passes them in batches through the bean's own
 * EJB reference, so each batch runs in a new transaction; there each row is performed and then
 * soft-deleted or removed.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.EscalationHandler;
import com.solsarel.bpm.EscalationHandler2;
import com.solsarel.bpm.actionhandler.MailByProcessVariableHandler;
import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.Escalation;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.bpm.entities.Reminder;
import com.solsarel.bpm.entities.Schedulable;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * 
 * <p>
 * Bean for managing escalations
 * </p>
 * 
 */
@WebService(name = "EscalationManager", targetNamespace = "http://www.vendor.example/EscalationManagerManager", portName = "EscalationManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class, LoomInjection.class })
public class EscalationManagerImpl implements EscalationManager {

	/**
	 * The number of reminders to process in one transaction.
	 */
	private static final Integer REMINDER_INTERVAL = 10000;

	// Fallback message text that runReminder uses when a reminder has a blank message; its ${...}
	// placeholders are passed on to VariablesHelper.replaceVariablesFromProperties together with
	// the rest of the text.
	private static final String DEFAULT_ESCALATION_MESSAGE = "${processDefinitionName} - "
			+ "${processInstanceName} ${nodeName} ${taskName} escalation";

	// Subject used only when the reminder has no subject of its own and the configured subject
	// property for the reminder kind is blank as well.
	private static final String DEFAULT_ESCALATION_SUBJECT = "${processInstanceName} - ${nodeName} ${taskName} escalated.";

	private Log logger = LogFactory.getLog(this.getClass());

	private static final Set<Class<?>> ALLOWED_REMINDER_INSTANCE_CLASSES = new HashSet<Class<?>>();

	static {
		ALLOWED_REMINDER_INSTANCE_CLASSES.add(ProcessInstance.class);
		ALLOWED_REMINDER_INSTANCE_CLASSES.add(NodeInstance.class);
		ALLOWED_REMINDER_INSTANCE_CLASSES.add(TaskInstance.class);
	}

	// Every query, find, persist and remove in this bean goes through this one persistence
	// context.
	@PersistenceContext(unitName = "dooris-portal")
	private javax.persistence.EntityManager entityManager;

	// Supplies the current client, user and client profile; the client id scopes the escalation
	// queries and the profile supplies the sender address for mails.
	@EJB
	private IdentityManager identityManager;

	// Passed to every escalation handler and used for the JNDI lookup of ProcessVariableManager in
	// processVariables.
	@Resource
	private EJBContext ejbContext;

	@EJB
	private LoomEmailManager loomEmailManager;

	@EJB
	private ProcessInstanceManager processInstanceManager;

	// The bean's own container reference. Calls made through it pass the container, so the
	// REQUIRES_NEW attribute of performPastRemindersInChildTransaction takes effect; a plain call
	// on this would not start a new transaction.
	@EJB
	private EscalationManager self;

	/**
	 * The Jbpm context used for escalating.
	 */
	private JbpmContext jbpmContext;

	/**
	 * Escapes single quotes for use inside a quoted query literal.
	 */
	private static String escapeQueryLiteral(String value) {
		// Doubling a quote is how JPQL writes a quote inside a string literal, so a name such as
		// a'b becomes a''b and ends up inside the quoted literal.
		return StringUtils.replace(value, "'", "''");
	}

	/**
	 * Gets the process instance to escalate
	 */
	@WebMethod(exclude = true)
	public List<Long> getProcessInstancesEscaltingBeforeToday(
			String strProcessDefinitionNameGot) {

		// Id of current user's client
		Client client = identityManager.getCurrentClient();

		// get all processinstances which are escalation time is before
		// today
		String strQuery = "select pi.id from " + ProcessInstance.class.getName() + " pi"
				+ " where pi.processDefinition.name = '"
				+ escapeQueryLiteral(strProcessDefinitionNameGot)
				+ "' and pi.archive = false and pi.end = null and pi.nextEscalationTime != null and pi.client.id = "
				+ client.getId() + " AND pi.nextEscalationTime < now()";

		// Only ids are returned; performEscalation loads each instance again by id.
		return QueryHelper
				.performeSimpleQuery(strQuery, entityManager);
	}

	/**
	 * Run escalation manually after the next EscalationDate. Escalation just
	 * for one Process
	 */
	@Override
	@WebMethod(exclude = true)
	public void performEscalationForProcessDefinitionNow(
			String strProcessDefinitionNameGot) {

		// Has no effect unless the escalation-enabled property is true, because performEscalation
		// checks that property first.
		performEscalation(getProcessInstancesEscaltingBeforeToday(strProcessDefinitionNameGot));
	}

	/**
	 * Instantiates the escalation handler of the given class name, falling
	 * back to the default handler if the class is not found.
	 * 
	 * @return the handler
	 */
	private EscalationHandler getEscalationHandler(String strEscalationHandlerClassGot) {
		// create escalation handler by process
		EscalationHandler escalationHandler = null;
		Class<? extends EscalationHandler> escalationHandlerClass = null;

		try {
			escalationHandlerClass = (Class<? extends EscalationHandler>) Class
					.forName(strEscalationHandlerClassGot);
		} catch (ClassNotFoundException e) {
			logger.warn("EscalationHandler not found: " + strEscalationHandlerClassGot);
			logger.warn(EscalationHandler.DEFAULT_ESCALATION_HANDLER.getName()
					+ " would be used as EscalationHandler");
			// Only a missing class leads to the fallback; the default handler class comes from
			// EscalationHandler.DEFAULT_ESCALATION_HANDLER.
			escalationHandlerClass = EscalationHandler.DEFAULT_ESCALATION_HANDLER;
		}

		try {
			// Needs an accessible no-argument constructor; if either exception is thrown it is
			// logged and the method returns null.
			escalationHandler = escalationHandlerClass.newInstance();
		} catch (InstantiationException e) {
			logger.error(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage(), e);
		}

		return escalationHandler;
	}

	// For every open node instance of the definition, computes an offset as a percentage of the
	// node's duration and asks MailByProcessVariableHandler to register an escalation for the
	// assignee. The counter only goes up when the registration reports success.
	@Override
	@WebMethod(exclude = true)
	public void createEscalationForEveryNodeForProcessdefinitionInProcent(
			String processDefinitionNameGot, String remindProcentbeforeEnd, String assignee,
			int max) {

		List<NodeInstance> listNI = findAllOpenNodeinstancesFromProcessDefinition(processDefinitionNameGot);

		// Definition for Reminder is in this case: reminder before end of
		// nodes
		int reminderCount = 0;
		// -1 means the percent text was blank or could not be parsed; in that case no escalation
		// is registered.
		int remindProcentafterStartInt = getPercentFromString(remindProcentbeforeEnd);
		if (-1 != remindProcentafterStartInt) {

			for (NodeInstance nodeInstance : listNI) {

				// Because the check is <= max, registration continues while the count is 0 to max,
				// so with max = 2 up to three registrations can succeed.
				if (reminderCount <= max) {

					// calculateBusinessOffset reads the duration as hours times 100 plus minutes
					// and returns the offset in the same form.
					int businessOffSet = calculateBusinessOffset(remindProcentafterStartInt,
							nodeInstance.getDuration());

					if (MailByProcessVariableHandler.registerEscalationHandler(assignee, businessOffSet,
							nodeInstance, this, identityManager)) {
						reminderCount++;
					}
				}
			}
		}
	}

	// An open node instance is one that has started (realStart set) and has not ended (realEnd
	// null), and whose process instance is not archived.
	private List<NodeInstance> findAllOpenNodeinstancesFromProcessDefinition(
			String processDefinitionNameGot) {

		String strQuery = "select ni from " + NodeInstance.class.getName() + " ni"
				+ " where ni.processInstance.processDefinition.name = '"
				+ escapeQueryLiteral(processDefinitionNameGot) + "' and ni.realStart != NULL and ni.realEnd = NULL "
				+ " and ni.processInstance.archive !=true";

		return QueryHelper.performeSimpleQuery(strQuery,
				entityManager);
	}

	// Gives every open task of every open node instance of the definition a reminder at the node's
	// estimated end, moved earlier by a percentage of the node's duration. Tasks that already have
	// a reminder row are skipped.
	@Override
	@WebMethod(exclude = true)
	public void createReminderForEveryNodeForProcessdefinitionInProcent(String pdName,
			String percentBeforeEnd, boolean nodeMail) {

		List<NodeInstance> niList = findAllOpenNodeinstancesFromProcessDefinition(pdName);
		int percentInt = getPercentFromString(percentBeforeEnd);

		int reminderCount = 0;
		if (-1 != percentInt) {
			for (NodeInstance ni : niList) {

				// Default of 100 is one hour in the hours*100+minutes form that
				// calculateBusinessOffset expects.
				int calculatedDuration = 100;

				// The default is replaced by the business-calendar sum of elapsed and remaining
				// time only when both values are non-null and non-zero.
				if ((null != ni.getRemainingTime() && 0 != ni.getRemainingTime())
						&& (null != ni.getElapsedTime() && 0 != ni.getElapsedTime())) {

					calculatedDuration = BusinessCalendar.accumulateTimeNumbers(
							ni.getElapsedTime(), ni.getRemainingTime());

				}

				int businessOffset = calculateBusinessOffset(percentInt, calculatedDuration);
				// Add reminder for every taskinstance of the NodeInstance
				for (TaskInstance ti : ni.getTaskInstances()) {
					// The check looks for Reminder rows whose class name is "TaskInstance", the
					// same name that createReminderWithOffset stores. Performed reminders are only
					// marked deleted and still match, so this path reminds a task at most once.
					if (!hasTaskInstanceReminder(ti.getId())) {

						createReminderWithOffset(ti.getId(), ni.getEstimatedEnd(), businessOffset,
								nodeMail);

						// The count is used only in the log line below.
						reminderCount++;
					}
				}
			}
		}

		logger.info(reminderCount + " tasks got reminder");

	}

	// Moves back from the estimated end by the offset in business time, using the calendar profile
	// of the current client, and stores the reminder under the simple class name of TaskInstance.
	private Reminder createReminderWithOffset(Long id, Calendar estimatedEnd, int businessOffset,
			boolean nodeMail) {

		CalendarProfil cp = identityManager.getCurrentClient().getCalendarProfil();

		Calendar whenToCall = BusinessCalendar.subtractDuration(estimatedEnd, businessOffset, cp);

		return createReminder(TaskInstance.class.getSimpleName(), id, whenToCall,
				getReminderText(nodeMail), nodeMail);
	}

	// Chooses the node or task property key from nodeMail; runReminder uses getReminderSubject in
	// the same way.
	private String getReminderText(boolean nodeMail) {
		return nodeMail ? DefaultConfiguration.getPropertyValue("nodereminder-text")
				: DefaultConfiguration.getPropertyValue("taskreminder-text");
	}

	private String getReminderSubject(boolean nodeMail) {
		return nodeMail ? DefaultConfiguration.getPropertyValue("nodereminder-subject")
				: DefaultConfiguration.getPropertyValue("taskreminder-subject");
	}

	// Matches any Reminder row for the task, whether or not it is marked deleted.
	private boolean hasTaskInstanceReminder(long taskInstanceID) {

		Query query = entityManager
				.createQuery("select re from Reminder re where re.instanceClassName = :instanceClassName "
						+ "and re.instanceId = :instanceId");

		query.setParameter("instanceClassName", "TaskInstance");
		query.setParameter("instanceId", taskInstanceID);

		if (null != query.getResultList() && 0 != query.getResultList().size()) {

			return true;
		}

		return false;
	}

	// Converts hhmm to minutes, takes the percentage with integer division and converts back to
	// hhmm. Example: duration 1000 (10h) is 600 minutes; 25% gives 150 minutes, which is returned
	// as 30 + 2*100 = 230. Duration 230 is 150 minutes; 20% gives 30, which is returned as 30.
	private int calculateBusinessOffset(int percent, int duration) {
		int businessOffSet = 0;
		int durationInMinutes = (duration) % 100;
		durationInMinutes += (duration / 100) * 60;
		int offSet = (percent * durationInMinutes) / 100;
		businessOffSet = offSet % 60;
		businessOffSet += (offSet / 60) * 100;
		return businessOffSet;
	}

	/**
	 * extracts an int for percent value from a given String e.g. "20%" will be
	 * extracted to 20
	 * 
	 * @param percentStringGot
	 * @return the extracted percent value
	 */
	private int getPercentFromString(String percentStringGot) {

		// -1 stays the result for blank or non-numeric text; callers read it as "do nothing".
		// Example: " 20% " is trimmed, loses the % and parses to 20. There is no range check, so
		// "150%" gives 150, and "-1%" cannot be told apart from a failure.
		int percentInt = -1;
		if (StringUtils.isNotBlank(percentStringGot)) {
			String percentString = percentStringGot.trim();
			if (percentString.endsWith("%")) {
				percentString = StringUtils.substring(percentString, 0,
						percentString.length() - 1);
			}

			// now convert the percent string into an integer
			try {
				percentInt = Integer.parseInt(percentString);
			} catch (NumberFormatException e) {
				logger.warn("Could not extract Percent from Timervalues: >"
						+ percentStringGot + "<");
			}
		}

		return percentInt;
	}

	/**
	 * Method which starts the escalation handler for all given process
	 * instances and sets their next escalation time.
	 */
	@Override
	@WebMethod(exclude = true)
	public void performEscalation(List<Long> listProcessInstancesGot) {

		// Boolean.parseBoolean is true only for "true" in any case; a missing property gives null
		// and therefore false, and the whole run is skipped.
		if (Boolean.parseBoolean(DefaultConfiguration.getPropertyValue("escalation-enabled"))) {

			for (Long idProcessInstance : listProcessInstancesGot) {
				ProcessInstance processInstance = entityManager.find(
						ProcessInstance.class, idProcessInstance);
				// Ended instances are skipped and keep their current nextEscalationTime.
				if (!processInstance.hasEnded()) {

					String strEscalationHandler = processInstance.getEscalationHandler();
					EscalationHandler escalationHandler = getEscalationHandler(strEscalationHandler);

					logger.warn("Performe Escalation for ProcessInstance: " + processInstance);
					escalationHandler.handleEscalation(processInstance, this, ejbContext);

					// After the handler has run, the next escalation time becomes the earliest
					// node escalation time, or null if no node has one. A null value takes the
					// instance out of the nextEscalationTime != null filter of
					// getProcessInstancesEscaltingBeforeToday.
					processInstance
							.setNextEscalationTime(getNextEscalationTimeFromNodes(processInstance));
				}
			}
		}

	}

	/**
	 * Method to escalate open activities of a process definition in configurable levels
	 */
	@Override
	@WebMethod(exclude = true)
	public void performConfigurableEscalationTimer(String strProcessDefintionName,
			String strNodeName) {

		// collecting processinstance
		List<NodeInstance> listEscalationPI = new ArrayList<NodeInstance>();

		// Geht alle NodeInstances des ProcessDefinitions die momentan
		// ausgewählt wurden durch
		String strQuery = "select ni from " + NodeInstance.class.getName() + " ni"
				+ " where ni.processInstance.processDefinition.name = '" + escapeQueryLiteral(strProcessDefintionName)
				+ "' and ni.realStart != NULL and ni.realEnd = NULL and ni.name='" + escapeQueryLiteral(strNodeName)
				+ "' and ni.processInstance.archive !=true";

		// Only instances of the named node that are still open are checked; their escalation
		// settings are read from process variables that are held per token.
		List<NodeInstance> listNI = QueryHelper.performeSimpleQuery(strQuery,
				entityManager);

		for (NodeInstance niGot : listNI) {
			NodeInstance ni = niGot;
			ProcessInstance pi = ni.getProcessInstance();
			try {

				// Each token that getChildrenAtNode returns for this node keeps its own escalation
				// variables, so one node instance can be checked more than once.
				List<Token> lToken = pi.getRootToken().getChildrenAtNode(ni.getNode());

				int intSec = 0;
				int intfirst = 0;
				String strEscState = null;

				for (Token token : lToken) {

					// On the first check the timestamp is set to the node's real start, so level 1
					// is measured from when the node started.
					if (pi.getContextInstance().getVariable("timeOfEscalation_", token) == null) {

						pi.getContextInstance().setVariable("timeOfEscalation_",
								"" + ni.getRealStart().getTimeInMillis(), token);
					}

					// A missing or non-numeric timestamp or level-time variable makes Long.valueOf
					// or Integer.valueOf throw NumberFormatException; the catch below then skips
					// the rest of this node instance.
					int intEsc = getElapsedTime(ni,
							(String) pi.getContextInstance().getVariable("timeOfEscalation_",
									token), token);

					strEscState = (String) pi.getContextInstance().getVariable("escalationLevel",
							token);

					// Level 2 reached: the level variable is updated and the node instance is
					// queued for mailing. The info text goes into field5/value5 of the process
					// variable index, replacing the level 1 text there.
					if (intEsc == 2) {
						pi.getContextInstance().setVariable("escalationLevel", "2", token);
						listEscalationPI.add(ni);

						ProcessVariableIndex newIndex = pi.getProcessVariableIndex();
						newIndex.setField5("escalationLevelInfo");
						newIndex.setValue5("Eskalation Stufe 2");
						pi.setProcessVariableIndex(newIndex);
						pi.getContextInstance().setVariable("escalationLevelInfo",
								"Eskalation Stufe 2", token);

					} else if (intEsc == 1) {
						// Level 1 reached. getElapsedTime has already reset timeOfEscalation_, so
						// the level 2 time is measured from this moment.
						pi.getContextInstance().setVariable("escalationLevel", "1", token);
						listEscalationPI.add(ni);

						ProcessVariableIndex newIndex = pi.getProcessVariableIndex();
						newIndex.setField5("escalationLevelInfo");
						newIndex.setValue5("Eskalation Stufe 1");
						pi.setProcessVariableIndex(newIndex);
						pi.getContextInstance().setVariable("escalationLevelInfo",
								"Eskalation Stufe 1", token);

					}

				}

			} catch (NumberFormatException e) {
				// The error is logged and the loop continues with the next node instance, so one
				// bad instance does not stop the run.
				logger.error("Diese Instance konnte nicht \u00fcberpr\u00fcft werden. " + "Name: "
						+ pi.getName() + "und ID: " + pi.getId() + "\n" + "Die Aktivit\u00e4t: "
						+ strNodeName + " wurde nicht \u00fcberpr\u00fcft.");
				logger.error(e.getMessage(), e);
			}
		}
		logger.warn("Anzahl durchlaufener Instanzen:" + listNI.size() + "\n"
				+ " Anzahl eskalierender Instanzen:" + listEscalationPI.size());

		// Mails are sent only after every node instance has been checked, using the level values
		// that were just stored.
		performEscalationActions(listEscalationPI);
	}

	// For each queued node instance and each of its tokens, reads the current level and then the
	// variables escalationLevel_<level>_MailToAssignee, _MailTo, _MailBody and _MailSubject to
	// build and send one mail.
	private void performEscalationActions(List<NodeInstance> listInstances) {

		if (listInstances != null) {
			for (NodeInstance ni : listInstances) {

				ProcessInstance pi = ni.getProcessInstance();
				List<Token> lToken = pi.getRootToken().getChildrenAtNode(ni.getNode());

				String strEscState = null;

				for (Token token : lToken) {

					strEscState = (String) pi.getContextInstance().getVariable("escalationLevel",
							token);
					logger.warn("Starte Eskalationstufe " + strEscState);

					String strMailTo = "";

					String mailToAssignee = (String) pi.getContextInstance().getVariable(
							"escalationLevel_" + strEscState + "_MailToAssignee", token);
					logger.warn("mailToAssignee: " + mailToAssignee);

					try {

						// If the MailToAssignee variable is missing, this call throws; the catch
						// at the end of the token loop turns that into the "not sent" warning.
						if (mailToAssignee.equalsIgnoreCase("true")) {

							// The first task instance of the node decides the recipient; an empty
							// task set makes next() throw, which is caught below.
							TaskInstance ti = ni.getTaskInstances().iterator()
									.next();
							strMailTo = ti != null && ti.getActor() != null ? ti.getActor()
									.getEmail()
									: null;
						} else {

							// At level 1 the _MailTo value is wrapped in a fixed prefix and domain
							// to form the address; at level 2 it is used as it is.
							if (strEscState.equalsIgnoreCase("1")) {

								strMailTo = 	"sms="+(String) pi.getContextInstance().getVariable(
														"escalationLevel_" + strEscState+ "_MailTo", token)+ "@sms-gateway.example";
							} else {
								strMailTo = (String) pi.getContextInstance().getVariable(
										"escalationLevel_" + strEscState + "_MailTo", token);

							}

						}

						System.out.println("performEscalationActions MailTo: " + strMailTo);

						// A mail is sent only when both body and subject variables exist and the
						// recipient is not null, the text "null", empty or a single space.
						if (pi.getContextInstance().getVariable(
								"escalationLevel_" + strEscState + "_MailBody", token) != null
								&& pi.getContextInstance().getVariable(
										"escalationLevel_" + strEscState + "_MailSubject",
										token) != null && strMailTo != null
								&& !strMailTo.equalsIgnoreCase("null")
								&& !strMailTo.equalsIgnoreCase("")
								&& !strMailTo.equalsIgnoreCase(" ")) {

							String strBody = (String) pi.getContextInstance().getVariable(
									"escalationLevel_" + strEscState + "_MailBody", token);

							String strSubGot = (String) pi.getContextInstance().getVariable(
									"escalationLevel_" + strEscState + "_MailSubject", token);

							// #{name} placeholders in subject and body are replaced with the
							// instance's process variables.
							String strMailSubject = processVariables(strSubGot, pi);
							String strMailBody = processVariables(strBody, pi);

							SystemConfigurationInterface clientProfile = identityManager
									.getCurrentClientProfile();

							EMailMessageDto emailMessageDto = new EMailMessageDto(ni);
							emailMessageDto.setFrom(clientProfile.getDefaultEmail());
							emailMessageDto.addContactTo(strMailTo);
							emailMessageDto.setSubject(strMailSubject);
							emailMessageDto.setContent(strMailBody);

							loomEmailManager.sendEMail(emailMessageDto);

						} else {
							logger.warn("############################# "
									+ "Fehler in Eskalation des Prozesses mit der ID " + pi.getId());
							logger.warn("############################# "
									+ "Einer der ben\u00f6tigten Parameter konnte nicht gefunden werden.");
							// Stops checking the remaining tokens of this node instance; the outer
							// loop then goes on with the next node instance.
							break;
						} // End else

					} catch (Exception e) {
						// Any exception while handling one token is logged without details, and
						// the loop goes on with the next token.
						logger.warn("Mail konnte nicht versand werden.");
					}

				}
			}

		} // End if Aktivit detektiert

	}

	// Replaces each #{name} in the text with that process variable's string value, read from
	// ProcessVariableManager after a JNDI lookup. Example: "Order #{orderId}" with orderId 42
	// becomes "Order 42". If the manager cannot be found, the text is returned unchanged.
	private String processVariables(String strGot, ProcessInstance piGot) {

		String strOut = strGot;

		try {
			List<String> lTokens = getTokensInFile(strGot);

			ProcessVariableManager processVariableManager = JNDIHelper.getJNDIObject(
					ProcessVariableManager.class, ejbContext);

			if (processVariableManager != null) {
				WSEntity wsVariables = processVariableManager
						.getProcessVariablesByProcessInstance(piGot.getId());

				for (String strToken : lTokens) {

					String strValue = wsVariables.getPropertyStringValue(strToken);
					// The name is put into the regex without escaping, so characters in it that
					// have a regex meaning act as regex syntax.
					String strPattern = "\\#\\{" + strToken + "\\}";
					// The value is quoted, so a $ or \ in a variable value is kept as it is. Any
					// exception leaves the text as it was so far.
					strOut = strOut.replaceAll(strPattern, Matcher.quoteReplacement(strValue));

				}
			} else {
				logger.error("Can't fetch ProcessVariableManager");
			}
		} catch (NamingException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return strOut;
	}

	// Splits on "#{", drops the text before the first one and keeps each piece up to its first
	// "}". Names are deduplicated in order of first appearance. Example: "Hi #{a}, #{b} and #{a}"
	// gives [a, b]; a "#{" with no closing brace takes the rest of the text as its name.
	private List<String> getTokensInFile(String strFrom) throws Exception {

		String strContent = strFrom;
		List<String> lTokens = new ArrayList<String>();

		String[] arContent = strContent.split("\\#\\{");

		boolean firstToken = true;

		for (String strTokenSplit : arContent) {

			// The first piece comes before any "#{" and so is never a name.
			if (firstToken) {
				firstToken = false;
			} else {

				String strToken = strTokenSplit.split("\\}")[0];
				if (!lTokens.contains(strToken)) {
					lTokens.add(strToken);
				}
			}

		}

		return lTokens;
	}

	/**
	 * Determines the escalation level reached by the node instance since the
	 * given time; returns 0 on weekends or if no new level is reached.
	 */
	private int getElapsedTime(NodeInstance niGot, String escTime, Token token) {
		int calculatetEscalation = 0;
		Calendar now = Calendar.getInstance();
		logger.info("dayOfWeek: " + now.get(Calendar.DAY_OF_WEEK) + " Zeit: " + now);

		// Uses the server's default calendar; on Saturday and Sunday no new level is reached,
		// whatever the elapsed time.
		if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
				|| now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {

			return calculatetEscalation;
		}

		String strEscLevel = (String) niGot.getProcessInstance().getContextInstance()
				.getVariable("escalationLevel", token);
		logger.info("escLevel: " + strEscLevel);

		Calendar startNI = Calendar.getInstance();
		startNI.setTimeInMillis(Long.valueOf(escTime));
		logger.info("startNI: " + startNI);

		Long longWE = 0L;
		// Elapsed time is plain clock time since the stored timestamp; weekend hours between start
		// and now still count, and only the check above blocks escalation on weekends.
		Long millisDuration = now.getTimeInMillis() - startNI.getTimeInMillis() - longWE;
		logger.info("Differenz Start<>Now: " + millisDuration);

		// Level times are stored as strings of minutes and converted to milliseconds in int
		// arithmetic; for example "30" becomes 1,800,000. Values above 35791 minutes overflow int.
		Integer intfirst = Integer.valueOf((String) niGot.getProcessInstance()
				.getContextInstance().getVariable("escalationLevel_1_Time", token)) * 60 * 1000;
		Integer intSec = Integer.valueOf((String) niGot.getProcessInstance().getContextInstance()
				.getVariable("escalationLevel_2_Time", token)) * 60 * 1000;

		logger.info("Escalation Millis 1: " + intfirst);
		logger.info("Escalation Millis 2: " + intSec);

		// Only the steps 0→1 and 1→2 exist; any other stored level gives 0, so escalation stops
		// after level 2. Example: times 60 and 120, node started at 9:00 on a weekday. A run at
		// 10:05 gives level 1 and resets the timestamp; level 2 comes at the first run at or after
		// 12:05.
		if (strEscLevel.equalsIgnoreCase("1") && millisDuration >= intSec) {

			calculatetEscalation = 2;

		} else if (strEscLevel.equalsIgnoreCase("0") && millisDuration >= intfirst) {

			calculatetEscalation = 1;
			// Resets the reference time so that the level 2 time counts from this escalation, not
			// from the node start.
			niGot.getProcessInstance().getContextInstance().setVariable("timeOfEscalation_",
					"" + Calendar.getInstance().getTimeInMillis(), token);
		}

		logger.info("Return Escalation: " + calculatetEscalation);

		return calculatetEscalation;
	}

	/**
	 * Timered Method to escalate all open processInstances
	 * 
	 * @param strProcessnameGot
	 */
	@Override
	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void performEscalationForNodesTimer(String strProcessnameGot) {

		// performSingleEscalation is called on this, not through self, so it runs inside this
		// method's REQUIRED transaction rather than in a new one.
		List<ProcessInstance> listProcessInstances = getPI2escalate(strProcessnameGot);

		for (ProcessInstance pi : listProcessInstances) {
			performSingleEscalation(pi);
		}

	}

	// First selects the current client's unarchived, unended instances of the definition whose
	// nextEscalationTime has passed. Only if that finds none does it try a second query, which
	// requires a node instance flagged allowedToEscalate and returns each process instance once.
	private List<ProcessInstance> getPI2escalate(String strProcessnameGot) {

		Client client = identityManager.getCurrentClient();

		String strQuery = "select pi from " + ProcessInstance.class.getName() + " pi"
				+ " where pi.processDefinition.name = '" + escapeQueryLiteral(strProcessnameGot)
				+ "' and pi.archive = false and pi.end = null and pi.nextEscalationTime != null "
				+ "and pi.client.id = " + client.getId()
				+ " AND pi.nextEscalationTime < CURRENT_TIMESTAMP";

		List<ProcessInstance> listProcessInstances = QueryHelper
				.performeSimpleQuery(strQuery, entityManager);

		if (listProcessInstances.size() < 1) {

			strQuery = "select distinct ni.processInstance from NodeInstance ni"
					+ " where ni.processInstance.processDefinition.name = '"
					+ escapeQueryLiteral(strProcessnameGot)
					+ "' and ni.processInstance.archive = false and ni.processInstance.end is null and ni.allowedToEscalate = true"
					+ " and ni.processInstance.nextEscalationTime is not null and ni.processInstance.client.id = "
					+ client.getId()
					+ " AND ni.processInstance.nextEscalationTime < CURRENT_TIMESTAMP";

			listProcessInstances = QueryHelper.performeSimpleQuery(strQuery,
					entityManager);

		}

		// Logs the last query that was run, so after the fallback this is the second query.
		logger.warn("schaue nach zu eskalierenden Instanzen (Anzahl: " + listProcessInstances.size()
				+ "): " + strQuery);

		return listProcessInstances;
	}

	// Uses the handler class named on the instance, falling back to the default handler for an
	// unknown class. Unlike performEscalation, it checks neither hasEnded nor the
	// escalation-enabled property, and it does not set nextEscalationTime.
	@Override
	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void performSingleEscalation(ProcessInstance pi) {

		EscalationHandler escalationHandler = getEscalationHandler(pi.getEscalationHandler());

		logger.warn("Performe Escalation for ProcessInstance: " + pi.getName());
		escalationHandler.handleEscalation(pi, this, ejbContext);
	}

	/**
	 * Timered Method to escalate open processInstances, at most the given
	 * number of them
	 * 
	 * @param strProcessnameGot
	 * @param limit
	 */
	@Override
	@WebMethod(exclude = true)
	public void performEscalationForNodesTimerWithLimit(String strProcessnameGot, int limit) {

		logger.info("performEscalationForNodesTimerWithLimit with following parameters: "
				+ "strProcessnameGot:" + strProcessnameGot + " and limit: " + limit);

		List<ProcessInstance> listProcessInstances = getPI2escalate(strProcessnameGot);

		int anzahlEskalationen = 0;

		for (ProcessInstance pi : listProcessInstances) {

			// Checked before each escalation: limit 5 with 8 instances found escalates 5, and a
			// limit of 0 or less escalates none.
			if (anzahlEskalationen >= limit) {
				return;
			}
			performSingleEscalation(pi);
			anzahlEskalationen++;

		}

	}

	// Code from here on used for reminder and escalation

	/**
	 * Creates and persists a reminder.
	 * 
	 * @param className
	 *            the class to be executed
	 * @param id
	 *            the id identifying the class
	 * @param remindTime
	 *            the date the remind is executed
	 * @param message
	 *            an optional message that gets passed to the called business
	 *            object
	 * @return The created reminder
	 */
	@Override
	@WebMethod(exclude = true)
	public Reminder createReminder(String className, Long id, Calendar remindTime, String message,
			boolean nodeMail) {

		// The returned entity is managed once createSchedulable has persisted it, so setters that
		// callers apply afterwards, such as setSubject, are saved with the transaction.
		Reminder reminder = EntityHelper.createBasicEntity(Reminder.class, "", identityManager,
				logger);
		reminder.setInstanceClassName(className);
		reminder.setInstanceId(id);
		reminder.setRemindTime(remindTime);
		reminder.setMessage(message);
		reminder.setNodeMail(nodeMail);

		createSchedulable(reminder);

		return reminder;
	}

	/**
	 * Loads all reminders of the current user that are strictly in the past (they
	 * must already have been executed but might be pending due to some problem
	 * during execution).
	 */
	@Override
	@WebMethod(exclude = true)
	public List<Reminder> getAllPastReminders() {
		Calendar time = Calendar.getInstance();

		User user = identityManager.getCurrentUser();

		Query query = entityManager.createNamedQuery("reminder.by.user.and.time")
				.setParameter("recipient", user).setParameter("time", time);

		return query.getResultList();
	}

	/** Performs all reminder. */
	@Override
	@WebMethod(exclude = true)
	public void performAllPastReminders() {
		// -1 tells performPastReminders to load every due id without setMaxResults.
		performPastReminders(-1);
	}

	/**
	 * Performs reminders. This fetches all reminders in the past and performs
	 * them. The reminders are performed in batches, each within its own child
	 * transaction ({@link #performPastRemindersInChildTransaction(List)}). The
	 * number of reminders to perform within one transaction is limited by the
	 * constant {@linkplain #REMINDER_INTERVAL}.
	 * 
	 * @param limit
	 *            The number of reminders to process, -1 for no limit.
	 */
	@Override
	@WebMethod(exclude = true)
	public void performPastReminders(int limit) {

		// Due means a remindTime before now and not deleted; the query runs on Schedulable, so it
		// picks up both reminders and escalations.
		Calendar time = Calendar.getInstance();

		Query query = entityManager.createQuery("select r.id from Schedulable r where  "
				+ "r.remindTime < :time and deleted = false");

		query.setParameter("time", time);

		if (limit > -1) {
			query.setMaxResults(limit);
			logger.info("Calling timer performPastReminders with limit " + limit);
		} else {
			logger.info("Calling timer performPastReminders without limit.");
		}

		List<Long> reminderIds = query.getResultList();

		long iter = 0;
		long remaining = reminderIds.size();
		logger.info("Found " + remaining + " reminders. ");

		List<Long> subList = new ArrayList<Long>();

		for (Long reminderId : reminderIds) {

			subList.add(reminderId);

			// Perform in batches.
			iter++;
			// A batch is sent when it reaches REMINDER_INTERVAL ids or holds the last remaining
			// ids. Example: 25,000 ids give batches of 10,000, 10,000 and 5,000; the last one is
			// sent when iter equals the 5,000 remaining. With no ids nothing is called.
			if (iter % REMINDER_INTERVAL != 0 && iter != remaining) {
				continue;
			}

			// Goes through self so each batch commits in its own transaction; earlier batches stay
			// committed if a later one fails. subList is cleared only after this call has
			// returned.
			self.performPastRemindersInChildTransaction(subList);
			remaining -= iter;
			logger.info(String.format("Performed %s reminders. %s remaining.", iter, remaining));
			subList.clear();
			iter = 0;

		}

	}

	/**
	 * Performs reminders for the given batch of ids. The reminders are
	 * performed within a new transaction.
	 * 
	 * @param reminderIds
	 *            The reminders to execute.
	 */
	@Override

	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void performPastRemindersInChildTransaction(List<Long> reminderIds) {
		Query query = QueryHelper.createQuery("select r from Schedulable r where  "
				+ "r.id in :reminderIds", this);

		query.setParameter("reminderIds", reminderIds);

		// Fetch the list of the ids again to make sure they are still valid.
		List<Schedulable> reminders = query.getResultList();

		// Rows deleted or removed since the ids were read are missing from this list and are
		// skipped.
		for (Schedulable reminder : reminders) {
			try {
				performSchedulable(reminder);
			} catch (Throwable t) {
				// A failing reminder is neither marked deleted nor removed, so a later run picks
				// it up again as long as its time is past.
				logger.error("Error performing reminder with id " + reminder.getId(), t);
				// Do NOT fail because of only one reminder!
			}
		}
	}

	/**
	 * Executes a schedulable and deletes it
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	private void performSchedulable(Schedulable schedulable) {
		// Anything that is not a Reminder is treated as an Escalation.
		if (schedulable instanceof Reminder) {
			runReminder((Reminder) schedulable);
		} else {
			escalate((Escalation) schedulable);
		}
		// The row is removed even when escalate or runReminder returned early without doing
		// anything, for example because the handler class was missing or the instance had ended.
		removeSchedulable(schedulable.getId());
	}

	private void createSchedulable(Schedulable schedulable) {
		// Every schedulable records the current user as its creator before it is persisted.
		schedulable.setCreationUser(identityManager.getCurrentUser());
		entityManager.persist(schedulable);
	}

	private void removeSchedulable(Long id) {
		Schedulable schedulable = entityManager.find(Schedulable.class, id);
		// Reminders are only flagged deleted, which the due query of performPastReminders filters
		// out; escalations are deleted outright.
		if (schedulable instanceof Reminder) {
			((Reminder) schedulable).setDeleted(true);
		} else {
			entityManager.remove(schedulable);
		}
	}

	/**
	 * Deletes a reminder
	 */
	@Override
	@WebMethod(exclude = true)
	public void removeReminder(Long id) {
		// Also works for escalation ids, which are then removed outright instead of being flagged.
		removeSchedulable(id);
	}

	@Override
	@WebMethod(exclude = true)
	public Reminder createTaskReminderWithOffsetToTask(Long id, Integer iBusinessOffset,
			boolean nodeMail) {
		// Passes the property key "taskreminder-text"; the WithMessage variant treats its
		// remindText argument as a property key, not as the text itself.
		return createTaskReminderWithOffsetToTaskWithMessage(id, iBusinessOffset, "taskreminder-text",
				nodeMail);
	}

	@Override
	@WebMethod(exclude = true)
	public Reminder createTaskReminderWithOffsetToTaskWithMessage(Long id, Integer iBusinessOffset,
			String remindText, boolean nodeMail) {
		// The remind time is the task's creation time moved back by the offset in business time,
		// using the current client's calendar profile.
		TaskInstance taskInstance = entityManager.find(TaskInstance.class, id);
		Calendar start = taskInstance.getCreationTimeStamp();

		Calendar duration = BusinessCalendar.subtractDuration(start, iBusinessOffset, identityManager
				.getCurrentClient().getCalendarProfil());

		return createReminder(TaskInstance.class.getSimpleName(), id, duration,
				DefaultConfiguration.getPropertyValue(remindText), nodeMail);
	}

	@Override
	@Deprecated
	@WebMethod(exclude = true)
	public Reminder createTaskReminderWithOffsetFromNow(Long id, String calendarOffset) {
		// The offset string is added to the current time by Formater.addTimeStringToCalendar; the
		// reminder always mails per task (nodeMail false) with the configured task reminder text.
		Calendar duration = Formater.getInstance().addTimeStringToCalendar(
				Calendar.getInstance(), calendarOffset);

		return createReminder(TaskInstance.class.getSimpleName(), id, duration,
				DefaultConfiguration.getPropertyValue("taskreminder-text"), false);
	}

	@Override
	@WebMethod(exclude = true)
	public Escalation createEscalation(String className, Long id, Calendar remindTime,
			String handlerClassName) {
		// handlerClassName must name an EscalationHandler2, and className must be the simple name
		// TaskInstance, NodeInstance or ProcessInstance, because escalate compares against exactly
		// these.
		Escalation escalation = EntityHelper.createBasicEntity(Escalation.class, "", identityManager,
				logger);
		escalation.setInstanceClassName(className);
		escalation.setInstanceId(id);
		escalation.setRemindTime(remindTime);
		escalation.setHandlerClassName(handlerClassName);

		createSchedulable(escalation);

		return escalation;
	}

	/**
	 * Starts the escalation handler defined by the escalation
	 * 
	 */
	@WebMethod(exclude = true)
	public void escalate(Escalation escalation) {
		Token token = null;
		EscalationHandler2 handler = null;

		// get handler class
		String handlerClassName = escalation.getHandlerClassName();
		try {
			// Any failure to load or construct the handler is logged and leaves handler null, so
			// the escalation does nothing; performSchedulable still removes it.
			Class handlerClass = Class.forName(handlerClassName);
			handler = (EscalationHandler2) handlerClass.newInstance();
		} catch (InstantiationException e) {
			logger.warn("can not instantiate escalation handler " + handlerClassName);
		} catch (IllegalAccessException e) {
			logger.warn("can not instantiate escalation handler " + handlerClassName);
		} catch (ClassNotFoundException e) {
			logger.warn("can not find class for escalation handler: " + handlerClassName);
		}

		if (handler == null) {
			return;
		}

		// Compares against simple class names only, whereas runReminder also accepts fully
		// qualified ones.
		if (TaskInstance.class.getSimpleName().equals(escalation.getInstanceClassName())) {
			TaskInstance entity = entityManager.find(TaskInstance.class, escalation.getInstanceId());

			entity.getToken();
			// token is still null at this point, so the root token of the owning process instance
			// is always used.
			if (token == null) {
				ProcessInstance processInstance = entity.getProcessInstance();
				token = processInstance.getRootToken();
			}
			// leave if business object has ended
			if (!entity.isOpen()) {
				return;
			}

		} else if (NodeInstance.class.getSimpleName().equals(escalation.getInstanceClassName())) {
			NodeInstance entity = entityManager.find(NodeInstance.class, escalation.getInstanceId());

			entity.getToken();
			if (token == null) {
				ProcessInstance processInstance = entity.getProcessInstance();
				token = processInstance.getRootToken();
			}

			// leave if business object has ended
			if (entity.getRealEnd() != null) {
				return;
			}
		} else if (ProcessInstance.class.getSimpleName().equals(escalation.getInstanceClassName())) {
			ProcessInstance entity = entityManager.find(ProcessInstance.class,
					escalation.getInstanceId());

			token = entity.getRootToken();

			// leave if business object has ended
			if (entity.getEnd() != null) {
				return;
			}
		}

		// The handler receives an execution context built from the chosen token and the
		// jbpmContext field.
		ExecutionContext context = new ExecutionContext(token, jbpmContext);

		handler.escalate(escalation, context);
	}

	/**
	 * Performs the Reminder. For Tasks a reminder mail is sent to the
	 * assignee if the Task is still open; for Nodes either a mail for the
	 * Node or a mail for each of its Tasks is sent.
	 * 
	 */
	private void runReminder(Reminder reminder) {

		// Subject order: the reminder's own subject, then the configured subject for node or task
		// mails, then DEFAULT_ESCALATION_SUBJECT.
		String subject = getReminderSubject(reminder.isNodeMail());
		if (StringUtils.isNotBlank(reminder.getSubject())) {
			subject = reminder.getSubject();
		}

		if (StringUtils.isBlank(subject)) {

			subject = DEFAULT_ESCALATION_SUBJECT;

			logger.info("No Subject found for Reminder from " + reminder.getInstanceId()
					+ "(TaskID)");
		}

		String message = reminder.getMessage();
		if (StringUtils.isBlank(message)) {
			message = DEFAULT_ESCALATION_MESSAGE;
			logger.info("No Message found for Reminder from " + reminder.getInstanceId()
					+ "(TaskID)");
		}

		// Recipient order: the email of the recipient user, then the stored recipientEmail. If
		// both are blank, sendRemindMailforTaskInstance can still fall back to the task's actor or
		// group.
		String to = StringUtils.EMPTY;
		User recipient = reminder.getRecipient();
		if (null != recipient) {
			to = recipient.getEmail();
		}
		if (StringUtils.isBlank(to) && StringUtils.isNotBlank(reminder.getRecipientEmail())) {
			to = reminder.getRecipientEmail();
		}
		boolean remindGroup = Boolean.parseBoolean(DefaultConfiguration
				.getPropertyValue("remind-group-if-task-has-no-reminder"));
		// Accepts fully qualified and simple class names; reminders for any other class send
		// nothing, yet performSchedulable still marks them deleted.
		if (TaskInstance.class.getName().equals(reminder.getInstanceClassName())
				|| TaskInstance.class.getSimpleName().equals(reminder.getInstanceClassName())) {
			// get TaskInstance
			TaskInstance taskInstance = entityManager.find(TaskInstance.class, reminder
					.getInstanceId());
			sendRemindMailforTaskInstance(reminder, subject, message, to, remindGroup, taskInstance);
		} else if (NodeInstance.class.getName().equals(reminder.getInstanceClassName())
				|| NodeInstance.class.getSimpleName().equals(reminder.getInstanceClassName())) {
			// get NodeInstance
			NodeInstance entity = entityManager.find(NodeInstance.class, reminder.getInstanceId());

			// With nodeMail set, one mail goes out for the node and needs a non-blank recipient;
			// otherwise every task of the node gets its own mail with the same resolved recipient.
			if (reminder.isNodeMail()) {

				sendRemindMailforNodeInstance(reminder, subject, message, to, entity);
			} else {

				for (TaskInstance taskInstance : entity.getTaskInstances()) {

					sendRemindMailforTaskInstance(reminder, subject, message, to, remindGroup,
							taskInstance);
				}
			}

		}
	}

	/**
	 * sends a reminder mail to the Assignees of the Task
	 */
	private void sendRemindMailforTaskInstance(Reminder reminder, String subject, String message,
			String to, boolean remindGroup, TaskInstance taskInstance) {

		// The task's actor is used only when no recipient came from the reminder.
		if (null != taskInstance.getActor() && StringUtils.isBlank(to)) {
			to = taskInstance.getActor().getEmail();
		}

		// With no recipient, group mail depends on the remind-group-if-task-has-no-reminder
		// property; if it is false nothing is sent.
		if (StringUtils.isBlank(to)) {
			if (!remindGroup) {
				// no user to send mail to and setting forbids group
				// reminder
				return;
			}
			// remind pooled actor if set
			if (null != taskInstance.getPooledActor()) {
				Group group = (Group) taskInstance.getPooledActor();
				List<WSEntity> usersInGroup = identityManager.getUsersByGroup(group.getId());
				for (WSEntity userEntity : usersInGroup) {
					String userName = userEntity.getPropertyStringValue("name");
					// Takes the login between the first "(" and the following ")" of the display
					// name, so "Display Name (login)" gives "login". The addresses are joined with
					// ";" separators.
					userName = userName.substring(userName.indexOf("(") + 1);
					userName = userName.substring(0, userName.indexOf(")"));
					// get the user
					User user = identityManager.getUserByName(userName);
					if (null != user) {
						to += user.getEmail() + ";";
					}
				}
			}
		}

		// Variables are filled in before the open check below, so a closed task still costs the
		// replacement work but gets no mail.
		Map<String, String> map = VariablesHelper.fillVariablesMap(taskInstance);

		subject = VariablesHelper.replaceVariablesFromProperties(subject, taskInstance
				.getProcessInstance().getContextInstance(), map);
		message = VariablesHelper.replaceVariablesFromProperties(message, taskInstance
				.getProcessInstance().getContextInstance(), map);

		// Leave if the task has already been completed or was canceled.
		if (!taskInstance.isOpen()) {
			return;
		}

		// Naming or JMS failures are only logged at info level; performSchedulable then still
		// marks the reminder deleted, so it is not retried.
		if (StringUtils.isNotBlank(to)) {
			try {

				sendReminderMail(subject, message, to, taskInstance);
			} catch (NamingException e) {
				logger.info("No Reminder sent for Task: " + taskInstance.getName(), e);
			} catch (JMSException e) {
				logger.info("No Reminder sent for Task: " + taskInstance.getName(), e);
			}
		} else {
			logger.info("No Reminder sent for Task: " + taskInstance.getName()
					+ "there was no assignee.");
		}
	}

	/**
	 * sends a reminder mail to the Assignees of the Node
	 */
	private void sendRemindMailforNodeInstance(Reminder reminder, String subject, String message,
			String to, NodeInstance nodeInstance) {
		// Nodes have no actor or group fallback, so a blank recipient ends here.
		if (StringUtils.isBlank(to)) {
			return;
		}

		Map<String, String> map = VariablesHelper.fillVariablesMap(nodeInstance);

		subject = VariablesHelper.replaceVariablesFromProperties(subject, nodeInstance
				.getProcessInstance().getContextInstance(), map);
		message = VariablesHelper.replaceVariablesFromProperties(message, nodeInstance
				.getProcessInstance().getContextInstance(), map);

		// Ended or archived nodes get no mail.
		if (nodeInstance.getRealEnd() != null || nodeInstance.isArchive()) {
			return;
		}

		if (StringUtils.isNotBlank(to)) {
			try {

				sendReminderMail(subject, message, to, nodeInstance);
			} catch (NamingException e) {
				logger.info("No Reminder sent for Activity: " + nodeInstance.getName(), e);
			} catch (JMSException e) {
				logger.info("No Reminder sent for Activity: " + nodeInstance.getName(), e);

			}
		} else {
			logger.info("No Reminder sent for Activity: " + nodeInstance.getName()
					+ " there was no assignee.");
		}

	}

	// Each overload in this chain fills in a default and passes on. An empty subject leaves the
	// reminder's subject unset, so runReminder uses the configured subject; an empty assignee is
	// stored as a blank recipientEmail, which runReminder ignores.
	@Override
	@WebMethod(exclude = true)
	public Reminder createNodeReminderWithOffsetFromNow(Long id, String calendarOffset,
			boolean nodeMail) {
		// The configured reminder text is passed as the message.
		return createNodeReminderWithOffsetFromNowWithMessageAndSubject(id, calendarOffset,
				DefaultConfiguration.getPropertyValue("taskreminder-text"), "", nodeMail);
	}

	@Override
	@WebMethod(exclude = true)
	public Reminder createNodeReminderWithOffsetFromNowWithMessage(Long id, String calendarOffset,
			String reminderMessage, boolean nodeMail) {
		return createNodeReminderWithOffsetFromNowWithMessageAndSubject(id, calendarOffset,
				reminderMessage, "", nodeMail);
	}

	@Override
	@WebMethod(exclude = true)
	public Reminder createNodeReminderWithOffsetFromNowWithMessageAndSubject(Long id,
			String calendarOffset, String reminderMessage, String subject, boolean nodeMail) {
		return createNodeReminderWithOffsetFromNowWithMessageAndAssignee(id, calendarOffset,
				reminderMessage, subject, "", nodeMail);
	}

	@Override
	@WebMethod(exclude = true)
	public Reminder createNodeReminderWithOffsetFromNowWithMessageAndAssignee(Long id,
			String calendarOffset, String reminderMessage, String subject, String assignee,
			boolean nodeMail) {
		// The remind time is now plus the offset string, as Formater.addTimeStringToCalendar adds
		// it; no business calendar is applied on this path.
		Calendar duration = Formater.getInstance().addTimeStringToCalendar(
				Calendar.getInstance(), calendarOffset);
		Reminder reminder = createReminder(NodeInstance.class.getSimpleName(), id, duration,
				reminderMessage, nodeMail);
		if (StringUtils.isNotBlank(subject)) {
			reminder.setSubject(subject);
		}
		// runReminder uses this address only when the reminder has no recipient user or that
		// user's email is blank.
		reminder.setRecipientEmail(assignee);
		return reminder;
	}

	/**
	 * Gets the next escalation time from its nodes. For all nodes of a
	 * ProcessInstance, get the minimal escalationTime that is found.
	 * */
	@WebMethod(exclude = true)
	public static Calendar getNextEscalationTimeFromNodes(ProcessInstance processInstance) {
		// Keeps the earliest non-null node escalation time. Example: nodes with 10:00, none and
		// 9:30 give 9:30; if no node has a time the result is null. The method is static, so it
		// needs no bean state.
		Set<NodeInstance> nodeInstances = processInstance.getNodeInstances();
		Calendar nextEscalationTimeFromNode = null;
		for (NodeInstance nodeInstance : nodeInstances) {
			if (null != nodeInstance.getEscalationTime()
					&& (null == nextEscalationTimeFromNode || nodeInstance.getEscalationTime()
							.before(nextEscalationTimeFromNode))) {
				nextEscalationTimeFromNode = nodeInstance.getEscalationTime();
			}
		}
		return nextEscalationTimeFromNode;
	}

	/**
	 * Send Reminder of given parameters in given BusinessObject
	 * 
	 * @param subject
	 * @param message
	 * @param to
	 * @param businessObject
	 * @throws JMSException
	 * @throws NamingException
	 */
	private void sendReminderMail(String subject, String message, String to,
			BasicEntity businessObject)
			throws NamingException, JMSException {
		// The sender is the client profile's default address; the recipient string, which may be a
		// ";"-joined group list, is handed to addContactTo as one value. Naming and JMS exceptions
		// propagate to the caller, which logs them.
		SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();

		EMailMessageDto emailMessageDto = new EMailMessageDto(businessObject);

		emailMessageDto.setFrom(clientProfile.getDefaultEmail());
		emailMessageDto.addContactTo(to);

		emailMessageDto.setSubject(subject);
		emailMessageDto.setContent(message);

		loomEmailManager.sendEMail(emailMessageDto);
	}

}
