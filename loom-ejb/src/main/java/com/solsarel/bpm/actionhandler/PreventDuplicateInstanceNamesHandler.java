/*
 * Stops a process instance whose name is already used by another instance of a definition with the
 * same name. execute gets the entity manager through the current session bean and queries every
 * ProcessInstance that matches both the definition name and the instance name. As soon as one
 * result has an id other than the running instance's, it throws a GenericException that carries a
 * message key.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import java.util.List;

import javax.naming.Context;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class PreventDuplicateInstanceNamesHandler implements ActionHandler {

	private static final long serialVersionUID = 6161556437470026816L;

	@SuppressWarnings("unchecked") 
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// Fehler, wenn eine andere Instanz derselben Definition den gleichen Namen hat
		Context jndiContext =  JNDIHelper.getJNDIContext(executionContext);
		ProcessInstanceManager piManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class,jndiContext);
		
		EntityManager entityManager =  getEntityManager(executionContext);
		
		Long intMyID = executionContext.getProcessInstance().getId();
		ProcessDefinition processDefinitionIDGot = executionContext.getProcessDefinition();
		
		// The definition is matched by name rather than by entity, so instances of any definition
		// sharing that name count as duplicates.
		Query q = entityManager.createQuery("select o from " + ProcessInstance.class.getName() + " o where o.processDefinition.name = :definitionName and o.name= :instanceName" );
		q.setParameter("definitionName", processDefinitionIDGot.getName());
		q.setParameter("instanceName", executionContext.getProcessInstance().getName());
		List<ProcessInstance> listResult = q.getResultList();
		
		for (ProcessInstance pi : listResult) {
			
			Long intID = pi.getId();
			// The running instance can appear in its own result, so it is skipped by id; the ids
			// are compared with equals because they are Long objects.
			if ( !intID.equals( intMyID ) ) {
				throw new GenericException("msgDuplicateProcessInstanceAreNotPermitted");
			} 
		}
	}
	
	private EntityManager getEntityManager(ExecutionContext executionContext) {
		return SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
	}

}
