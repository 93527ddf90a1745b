/*
 * Generates a day-based key and optionally stores it in a process variable and as the instance
 * name. It obtains the process instance manager through JNDI and an EntityManager from the current
 * session bean. Both are passed to KeyHelper, together with today's day of month and the
 * configured format. When mandatoryFields is set, the key is handed to the manager and then
 * written to that variable; renameInstance controls whether it also becomes the instance name.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.KeyHelper;
import com.solsarel.util.SessionBeanHelper;

import java.util.Calendar;

import javax.naming.Context;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class DayIdGenerator implements ActionHandler{

	private static final long serialVersionUID = 1L;

	private Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Name of the variable that receives the key; when null, the key is not stored in any
	 * variable.
	 */
	private String mandatoryFields;
	
	private boolean renameInstance = false;
	
	private String format = "ddMMyyyy";
	
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);
		EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
		ProcessInstance pi = executionContext.getProcessInstance();
		
		// Today's day of month (1 to 31) and the format string are passed to KeyHelper together.
		String key = KeyHelper.getInstance(executionContext, entityManager).getDaylieNewKey(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), format);
         
		if (mandatoryFields != null) {
			// The manager receives the key and variable name before the variable is set directly
			// on the context instance.
			processInstanceManager.handleProcessVariable(key, mandatoryFields, pi);
			pi.getContextInstance().setVariable(mandatoryFields, key);
		}
		
		if (renameInstance) {
			pi.setName(key);
		}
		
		
		
	}

	public String getMandatoryFields() {
		return mandatoryFields;
	}

	public void setMandatoryFields(String mandatoryFields) {
		this.mandatoryFields = mandatoryFields;
	}

	public boolean isRenameInstance() {
		return renameInstance;
	}

	public void setRenameInstance(boolean renameInstance) {
		this.renameInstance = renameInstance;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}


}
