package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.KeyHelper;
import com.solsarel.util.SessionBeanHelper;
import org.apache.regexp.RE;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Generates a new key for the process instance and builds the process
 * instance's name from it.
 * 
 */
public class YearIDGenerator implements ActionHandler {

	private Log logger = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = 8757085574054578726L;

	/**
	 * Only ASCII letters are allowed inside the braces; tokens with digits or underscores stay
	 * literally in the name.
	 */
	private static final RE regex = new RE("#\\{([a-zA-Z]*)\\}");

	private String mandatoryFields;
	private String prefix;
	private String pattern;
	private Boolean isBeforeName;
	private int length = 4;
	private boolean restart = true;

	/** {@inheritDoc} */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		Context jndiContext = getContext(executionContext);
		ProcessInstanceManager processInstanceManager = getProcessInstanceManager(jndiContext);
		EntityManager entityManager = getEntityManager(executionContext);

		// isolate the DB stuff in sync to ensure valid counter values
		String strNewProcessInstanceName = "";
		// The lock is class-wide and only guards this JVM, so key generation is serialized across
		// all instances here but not across servers.
		synchronized (YearIDGenerator.class) {

			// Get the current process instance
			ProcessInstance pi = executionContext.getProcessInstance();

			strNewProcessInstanceName = pi.getName();

			// Without a pattern the key is appended to or prepended to the current name; with a
			// pattern the pattern text replaces the name entirely.
			if (this.pattern == null) {
				strNewProcessInstanceName = handleNonPattern(executionContext,
						processInstanceManager, pi, entityManager);
			} else {
				strNewProcessInstanceName = handlePattern(pi, executionContext,
						processInstanceManager, entityManager);
			}

			// Set the process instance name
			pi.setName(strNewProcessInstanceName);
		}

		// Set the process instance name in the process instance
		executionContext.getProcessInstance().setName(
				strNewProcessInstanceName);

	}

	private EntityManager getEntityManager(ExecutionContext executionContext) {
		return SessionBeanHelper.getManagerBean(executionContext
				.getJbpmContext().getCurrentSessionBean(),
				EntityManager.class);
	}

	private ProcessInstanceManager getProcessInstanceManager(
			Context jndiContext) throws NamingException {
		return JNDIHelper.getJNDIObject(
				com.solsarel.bpm.beans.ProcessInstanceManager.class,
				jndiContext);
	}

	private Context getContext(ExecutionContext executionContext)
			throws NamingException {
		return JNDIHelper.getJNDIContext(executionContext);
		
	}

	private String handleNonPattern(ExecutionContext executionContext,
			ProcessInstanceManager processInstanceManager, ProcessInstance pi,
			EntityManager entityManager) throws Exception {

		String strNewProcessInstanceName = pi.getName();

		String strKey = KeyHelper.getInstance(executionContext, entityManager).getNewKey(
						this.restart, this.length);

		pi.setKey(strKey);

		String strYearId = null;
		if (this.prefix != null) {
			// A blank prefix still adds a space: prefix "  " and key "0042" give " 0042", so the
			// name ends with two spaces.
			strYearId = (this.prefix.trim().length() > 0 ? this.prefix + " "
					: " ") + strKey;
		} else {
			strYearId = strKey;
		}

		// Null isBeforeName counts as false, so the id goes after the name, e.g. "Order
		// 2024-0042".
		if (this.isBeforeName != null && this.isBeforeName) {
			strNewProcessInstanceName = strYearId + " "
					+ strNewProcessInstanceName;
		} else {
			strNewProcessInstanceName = strNewProcessInstanceName + " "
					+ strYearId;
		}

		pi.setKey(strKey);

		// mandatoryFields is used as a single variable name that receives the key, not as a list.
		if (mandatoryFields != null) {
            processInstanceManager.handleProcessVariable(strKey,
                    mandatoryFields, pi);
			executionContext.getProcessInstance().getContextInstance()
					.setVariable(this.mandatoryFields, strKey);
		}
		return strNewProcessInstanceName;
	}

	private String handlePattern(ProcessInstance pi,
			ExecutionContext context,
			ProcessInstanceManager processInstanceManager,
			EntityManager entityManager) throws Exception {

		String baseName = this.getPattern();

		String strKey = KeyHelper.getInstance(context, entityManager)
				.getNewKey(this.restart, this.length);

		pi.setKey(strKey);

		// #{processInstance} and #{key} are replaced before the generic #{name} pass; otherwise
		// they would be looked up as process variables.
		baseName = baseName
				.replace("#{processInstance}", pi.getName());

		baseName = baseName.replace("#{key}", strKey);

		baseName = handleVariableSyntax(baseName, context);

		if (mandatoryFields != null) {
            processInstanceManager.handleProcessVariable(strKey,
                    mandatoryFields, pi);
			context.getProcessInstance().getContextInstance()
					.setVariable(this.mandatoryFields, strKey);
		}

		return baseName;
	}

	private String handleVariableSyntax(String piName,
			ExecutionContext executionContext) {
		// Loops until no #{letters} token remains; a missing variable is replaced by its bare name
		// so the loop still ends. A variable whose value contains another token is expanded again.
		while (regex.match(piName)) {

			Object variable = executionContext
					.getVariable(regex.getParen(1));

			if (variable != null) {
				piName = piName
						.replace(regex.getParen(0), variable.toString());
			} else {
				piName = piName
						.replace(regex.getParen(0), regex.getParen(1));
				logger.warn("Could not find variable: "
						+ regex.getParen(1)
						+ " in context of instance #"
						+ executionContext.getProcessInstance().getId());
			}

		}
		return piName;
	}

	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            the pattern used to generate the name. The variable
	 *            #{processInstance} can be used to insert the processinstances
	 *            name into the new name. #{variableName} can be used to insert
	 *            the variable's value into the name. #{key} is used to insert
	 *            the newly generated number into the new pattern.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Gets the mandatory fields.
	 * 
	 * @return the mandatory fields
	 */
	public String getMandatoryFields() {
		return mandatoryFields;
	}

	/**
	 * Sets the mandatory fields.
	 * 
	 * @param mandatoryFields
	 *            the new mandatory fields
	 */
	public void setMandatoryFields(String mandatoryFields) {
		this.mandatoryFields = mandatoryFields;
	}

	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public Boolean getIsBeforeName() {
		return isBeforeName;
	}
	public void setIsBeforeName(Boolean isBeforeName) {
		this.isBeforeName = isBeforeName;
	}
}
