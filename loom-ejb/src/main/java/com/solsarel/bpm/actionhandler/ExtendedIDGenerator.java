/*
 * Assigns a counter-based id to a process variable, counted per counter name, client and year. The
 * parameters are resolved against the process variables first, which fills the resolved names and
 * intYear. findEntry then uses those fields to look up the generator entry for the current client,
 * so it must run after resolving. An existing entry is incremented through BusinessIdManager, and
 * a missing one is created with startingValue. A positive result is padded with leading zeros and
 * stored in the resolved process variable.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.entities.GeneratorEntry;
import com.solsarel.bpm.beans.BusinessIdManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;

import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Generator for unique ids per counter name, client and year with optional
 * length.
 * 
 */
public class ExtendedIDGenerator implements ActionHandler {
	private Log logger = LogFactory.getLog(getClass());

	private String processVariable; // target process variable
	private String counterName; // counter name
	private String year; // year parameter, current year if not specified
	/**
	 * A null length turns padding off entirely, and an id longer than length is never truncated.
	 */
	private Integer length = 4; // minimum length of the id, padded with zeros,
								// default 4

	private Integer intYear; // internal year
	private Integer startingValue = 1; // Default starting value = 1
	/**
	 * Set on every run by parametersResolved, then read by execute and findEntry, so these fields
	 * hold the values of the latest run of this instance.
	 */
	private String resolvedProcessVariable;
	private String resolvedCounterName;

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		// The check short-circuits, so parametersResolved runs only when both raw parameters are
		// non-blank; it must run before findEntry, which queries with the fields it fills.
		if (StringUtils.isNotBlank(processVariable)
				&& StringUtils.isNotBlank(counterName) && parametersResolved(executionContext)) {
			EntityManager entityManager = SessionBeanHelper.getManagerBean(
					executionContext.getJbpmContext().getCurrentSessionBean(),
					EntityManager.class);
			IdentityManager identityManager = JNDIHelper.getJNDIObject(
					IdentityManager.class,
					JNDIHelper.getJNDIContext(executionContext));
			BusinessIdManager bidManager = JNDIHelper.getJNDIObject(
					BusinessIdManager.class,
					JNDIHelper.getJNDIContext(executionContext));

			// entry for specific counter name, year and client
			GeneratorEntry entry = findEntry(entityManager, identityManager);
			// Zero stays the value unless a manager call returns otherwise, and the variable is
			// only written when the returned id is positive.
			long incedVal = 0;
			if (entry != null) {
				incedVal = bidManager.inc(entry.getId());
			} else {
				// No entry exists yet for this name, year and client, so the value returned by the
				// creation call is used as the first id.
				incedVal = bidManager.createGeneratorEntry(resolvedCounterName, intYear,
						startingValue);
			}
			if (incedVal > 0) {
				// Adjust lengh of the generated id
				String enlarged = adjustLength(incedVal);
				executionContext.getContextInstance().setVariable(
						resolvedProcessVariable, enlarged);
				logger.info(String.format("Variable '%s' assigned to '%s'",
						resolvedProcessVariable, enlarged));
			}
		} else {
			logger.warn("ExtendedIDGenerator requires mandatory parameters to be valid");
		}
	}

	/**
	 * Resolve process variables values
	 * 
	 * @return true if counter name and process variable are not blank after resolving
	 */
	private boolean parametersResolved(ExecutionContext executionContext) {
		resolvedProcessVariable = VariablesHelper.replaceVariablesFromProperties(
				processVariable, executionContext.getContextInstance(),
				VariablesHelper.fillVariablesMap(executionContext
						.getNodeInstance()));
		resolvedCounterName = VariablesHelper.replaceVariablesFromProperties(
				counterName, executionContext.getContextInstance(),
				VariablesHelper.fillVariablesMap(executionContext
						.getNodeInstance()));
		String resolvedYear = "";
		if (StringUtils.isNotBlank(year)) {
			resolvedYear = VariablesHelper.replaceVariablesFromProperties(year,
					executionContext.getContextInstance(),
					VariablesHelper.fillVariablesMap(executionContext
							.getNodeInstance()));
		}
		// A non-numeric year such as "abc" is logged and replaced by the current year, and a blank
		// or missing year also falls back to the current year.
		if (StringUtils.isNotBlank(resolvedYear)) {
			try {
				intYear = Integer.parseInt(resolvedYear);
			} catch (NumberFormatException e) {
				logger.info("Incorrect format of parameter 'year', value set to current year");
				intYear = Calendar.getInstance().get(Calendar.YEAR);
			}
		}
		if (StringUtils.isBlank(resolvedYear)) {
			intYear = Calendar.getInstance().get(Calendar.YEAR);
		}
		return StringUtils.isNotBlank(resolvedCounterName)
				&& StringUtils.isNotBlank(resolvedProcessVariable);
	}

	/**
	 * Add zeros (0) to adjust length of id
	 */
	private String adjustLength(long incedVal) {
		String tmp = Long.toString(incedVal);
		if (length != null) {
			// Example with length 4: an id of 7 becomes "0007", while 12345 is stored unchanged as
			// "12345".
			while (tmp.length() < length) {
				tmp = "0" + tmp;
			}
		}
		return tmp;
	}

	private GeneratorEntry findEntry(EntityManager entityManager,
			IdentityManager identityManager) {
		GeneratorEntry res = null;

		// Get GeneratorEntry for year, counter name and client
		List<?> resultList = entityManager
				.createQuery(
						"select ge from "
								+ GeneratorEntry.class.getSimpleName()
								+ " ge where ge.counterName = :counterName and ge.client = :client and ge.year = :year")
				.setParameter("counterName", resolvedCounterName)
				.setParameter("client", identityManager.getCurrentClient())
				.setParameter("year", intYear).getResultList();
		// Only the first row is used, so any further entries matching the same name, client and
		// year are ignored.
		if (!resultList.isEmpty()) {
			res = (GeneratorEntry) resultList.get(0);
		}
		return res;
	}

}
