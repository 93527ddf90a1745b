/*
 * Adds or removes an absence for a user as a jBPM action. When adding, it also creates absence
 * rules that route the user's work to a representative. execute substitutes process variables into
 * the configured strings, parses the dates, and resolves users first by email through a JPQL query
 * and then by name through the identity manager. Removal deletes stored absences whose bounds
 * match the parsed dates. Adding creates the absence when none matches, resolves the
 * representative, and creates a rule for each of the user's latest participating process
 * definitions.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Absence;
import com.solsarel.identity.entities.AbsenceRule;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;

public class ManageAbsenceHandler implements ActionHandler {

	private static final long serialVersionUID = 163524844386544853L;
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Start and end are date strings in datePattern that may contain variable placeholders;
	 * execute replaces them in place with the substituted text.
	 */
	private String start = null;
	private String end = null;
	/**
	 * Email address or user name of the absent user.
	 */
	private String user = null;
	private String datePattern = "yyyy-MM-dd";
	/**
	 * "profile" takes the user's default representative from the user's system configuration. Any
	 * other non-null value is looked up as an email and then as a name, and null skips rule
	 * creation.
	 */
	private String representative = null;
	/**
	 * Only "remove" selects removal; any other value takes the add path.
	 */
	private String action = "add";
	/**
	 * The resolved ids and users are kept in fields and are not reset at the start of execute.
	 */
	private Long userId = null;
	private Long representativeId = null;
	/**
	 * Passed to createAbscence when a new absence is created.
	 */
	private boolean takeOverExistingTasks = false;
	private User userObj = null;
	private User representativeObj = null;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		ProcessDefinitionManager processDefinitionManager = JNDIHelper.getJNDIObject(ProcessDefinitionManager.class, jndiContext);
		// This entity manager serves both the email lookups and the removal of absences.
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);

		ContextInstance ci = executionContext.getContextInstance();
		Map<String, String> vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());

		// Replace Properties
		start = VariablesHelper.replaceVariablesFromProperties(start, ci, vm);
		end = VariablesHelper.replaceVariablesFromProperties(end, ci, vm);
		datePattern = VariablesHelper.replaceVariablesFromProperties(datePattern, ci, vm);
		user = VariablesHelper.replaceVariablesFromProperties(user, ci, vm);
		representative = VariablesHelper.replaceVariablesFromProperties(representative, ci, vm);

		// Get startDate and endDate
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		// A ParseException propagates out of execute when a string does not match the pattern.
		Date startDate = sdf.parse(start);
		Date endDate = sdf.parse(end);
		// Create calendar for dates
		Calendar calStart = Calendar.getInstance();
		calStart.setTime(startDate);
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTime(endDate);

		// Find userId
		try {
			Query q = entityManager.createQuery("select u from " + User.class.getName() + " u where u.email = :user");
			q.setParameter("user", user);
			userObj = (User) q.getSingleResult();
			userId = userObj.getId();

		} catch (NoResultException e) {
			// Wenn keine emailadresse, dann: Benutze best practice Methode
			userObj = identityManager.getUserByName(user);
			if (userObj != null) {
				userId = userObj.getId();
			}

		} catch (NonUniqueResultException e) {
			logger.error("Found multiple Users for " + user);
		}

		// Get all Absences of User
		List<Absence> absence = identityManager.getAllAbsencesOfUser(userId);

		if (action.equals("remove")) {
			// Loop through list of absences and compare start and end date and remove the absence if dates equal
			for (Absence as : absence) {
				// Absences are matched with equals against the parsed Calendar values, so the
				// stored bounds must match them exactly, for example midnight of the day under the
				// default pattern.
				if (as.getAbsentFrom().equals(calStart) && as.getAbsentTo().equals(calEnd)) {
					entityManager.remove(as);
					logger.info("Removed Absence with ID: " + as.getId() + " from List.");
				}
			}
		} else {

			// Loop through all absences and compare start AND end date vs. absence in DB
			boolean found = false;
			// Every stored absence is checked; found only decides whether a new one is created.
			for (Absence as : absence) {
				if (as.getAbsentFrom().equals(calStart) && as.getAbsentTo().equals(calEnd)) {
					found = true;
				}
			}
			// If not already existing add new Absence
			if (!found) {
				if (userId == null) {
					logger.error("No exisiting User submitted. Please Check your Settings.");
				} else {

					// Create Absence
					identityManager.createAbscence(userId, calStart, calEnd, getTakeOverExistingTasks());
					logger.info("Creating AbsenceRule for User " + userObj.getName() + " from " + calStart.getTime() + " till " + calEnd.getTime());
				}
			} else {
				logger.info("AbsenceRule for User " + userObj.getName() + " already existing");

			}

			// Find representative through profile
			if ("profile".equals(representative)) {
				if (userObj != null) {
					representativeObj = userObj.getSystemConfiguration().getDefaultRepresentative();
					if (representativeObj != null) {
						representativeId = representativeObj.getId();
					}
				} else {
					logger.error("Couldn't find the User who is absent. Please check the actionhander.");
				}
			} else if (representative != null) {
				// Same lookup as for the user: email first, then name on NoResultException, and
				// only a log entry on multiple matches.
				try {
					// find representative through user via email
					Query q = entityManager.createQuery("select u from " + User.class.getName() + " u where u.email = :user");
					q.setParameter("user", representative);
					representativeObj = (User) q.getSingleResult();
					representativeId = representativeObj.getId();

				} catch (NoResultException e) {
					// sonst best practise
					representativeObj = identityManager.getUserByName(representative);
					if (representativeObj != null) {
						representativeId = representativeObj.getId();
					}

				} catch (NonUniqueResultException e) {
					logger.error("Found multiple Users for " + representative);

				}
			}

			// Wenn die Id's gefunden wurden, wird die Abwesenheitsregel auf alle Laufenden Prozessdefinitionen gelegt.

			if (representativeId != null && userId != null) {
				// find PDs
				List<ProcessDefinition> processDefinitions = processDefinitionManager.findLatestParticipatingProcessDefinitionsByUser(userObj.getName());
				List<AbsenceRule> allAbsenceRules = identityManager.getAllAbsencRulesOfUser(userId);
				// Get a list of PD's which are mapped to absence rule
				List<ProcessDefinition> absenceRulePds = new ArrayList<ProcessDefinition>();
				for (AbsenceRule ar : allAbsenceRules) {
					absenceRulePds.add(ar.getProcessDefinition());
				}

				// Loop through processDefinitions to set absenceRules
				for (ProcessDefinition pd : processDefinitions) {

					// add rule to every process definition
					identityManager.createAbscenceRuleForUser(userId, representativeId, pd.getId());
					logger.info("Creating Absencerule for Processdefinition " + pd.getName());
				}
			} else {
				logger.info("No representative got to set absence. Maybe you didn't submit a representative or see previous errors.");
			}
		}
	}

	public boolean getTakeOverExistingTasks() {
		return takeOverExistingTasks;
	}

	public void setTakeOverExistingTasks(boolean takeOverExistingTasks) {
		this.takeOverExistingTasks = takeOverExistingTasks;
	}
}
