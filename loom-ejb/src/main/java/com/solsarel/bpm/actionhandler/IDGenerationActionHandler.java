/*
 * Generates a new key for the running process instance through KeyHelper and stores it as the
 * instance key. When a process variable name is configured, it also hands the key to
 * ProcessInstanceManager and writes a shortened copy into that variable. The resetBy setting
 * chooses between the year-month key and the plain key, and length is passed to KeyHelper in both
 * cases. The JNDI context, the ProcessInstanceManager bean and the EntityManager are looked up
 * anew on each execution.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.KeyHelper;
import com.solsarel.util.SessionBeanHelper;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class IDGenerationActionHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = 8757085574054578726L;
	private String processVariable;
	private Integer length = 4;
	private String resetBy = "year";

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

			Context jndiContext = getContext(executionContext);

			ProcessInstanceManager processInstanceManager = getProcessInstanceManager(jndiContext);

			EntityManager entityManager = getEntityManager(executionContext);

			ProcessInstance pi = executionContext.getProcessInstance();
			String strKey = null;
			int cutPosition;
			// Only "month", in any case, selects the year-month key; any other value, including
			// null, falls back to getNewKey. cutPosition is the number of leading characters
			// dropped from the key before it goes into the variable.
			if ("month".equalsIgnoreCase(resetBy)) {
				strKey = KeyHelper.getInstance(executionContext, entityManager)
						.getNewYearMonthKey(true, length);
				cutPosition = 6;
			} else {
				strKey = KeyHelper.getInstance(executionContext, entityManager)
						.getNewKey(true, length);
				cutPosition = 4;
			}

			pi.setKey(strKey);

			if (processVariable != null) {
				processInstanceManager.handleProcessVariable(strKey,
						processVariable, pi);
				// Stores the key minus its first cutPosition characters, so key "ABCD0001" with
				// cutPosition 4 gives "0001". A key shorter than cutPosition makes substring
				// throw.
				executionContext.getProcessInstance().getContextInstance()
						.setVariable(processVariable, strKey.substring(cutPosition));
			}
	}

	private EntityManager getEntityManager(ExecutionContext executionContext) {
		return SessionBeanHelper.getManagerBean(executionContext
				.getJbpmContext().getCurrentSessionBean(),
				EntityManager.class);
	}

	private ProcessInstanceManager getProcessInstanceManager(Context jndiContext)
			throws NamingException {
		return JNDIHelper.getJNDIObject(ProcessInstanceManager.class,
				jndiContext);
	}

	private Context getContext(ExecutionContext executionContext)
			throws NamingException {
		return JNDIHelper.getJNDIContext(executionContext);
	}

	public String getProcessVariable() {
		return processVariable;
	}

	public void setProcessVariable(String processVariable) {
		this.processVariable = processVariable;
	}

	public Integer getLength() {
		return this.length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public String getResetBy() {
		return resetBy;
	}

	public void setResetBy(String resetBy) {
		this.resetBy = resetBy;
	}
}
