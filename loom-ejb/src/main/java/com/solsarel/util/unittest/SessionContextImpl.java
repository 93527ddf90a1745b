/*
 * Implements SessionContext without a container: a test sets the principal and role names, and the
 * bean reads them back through getCallerPrincipal and isCallerInRole. setRollbackOnly only flips a
 * flag that getRollbackOnly reports, so nothing is actually rolled back. Context data is one plain
 * map kept for the object's lifetime, and wasCancelCalled always answers false.
 */
package com.solsarel.util.unittest;

import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * The SessionContext of beans built by InjectionHelper in unit tests: the caller, the caller's roles and
 * the rollback mark. What only a container can give throws IllegalStateException.
 */
@SuppressWarnings("deprecation")
public class SessionContextImpl implements SessionContext {

	/**
	 * Null until setCallerPrincipal is called; it is then returned as is.
	 */
	private Principal callerPrincipal;
	/**
	 * Starts empty, so isCallerInRole answers false for every role until setCallerRoles fills it.
	 */
	private Set<String> callerRoles = new HashSet<String>();
	private boolean rollbackOnly = false;
	private Map<String, Object> contextData = new HashMap<String, Object>();

	public void setCallerPrincipal(Principal callerPrincipal) {
		this.callerPrincipal = callerPrincipal;
	}

	/**
	 * Replaces the earlier roles instead of adding to them; duplicate names collapse in the set,
	 * and calling it with no arguments leaves no roles.
	 */
	public void setCallerRoles(String... roles) {
		callerRoles = new HashSet<String>(java.util.Arrays.asList(roles));
	}

	@Override
	public Principal getCallerPrincipal() {
		return callerPrincipal;
	}

	@Override
	public boolean isCallerInRole(String roleName) {
		return callerRoles.contains(roleName);
	}

	/**
	 * Only records the mark; no work is ended or undone, so a test reads getRollbackOnly to learn
	 * whether the bean asked for a rollback.
	 */
	@Override
	public void setRollbackOnly() throws IllegalStateException {
		rollbackOnly = true;
	}

	@Override
	public boolean getRollbackOnly() throws IllegalStateException {
		return rollbackOnly;
	}

	/**
	 * Returns the same mutable map every time, so entries put by one caller are seen by the next.
	 */
	@Override
	public Map<String, Object> getContextData() {
		return contextData;
	}

	@Override
	public EJBHome getEJBHome() {
		throw new IllegalStateException("no container");
	}

	@Override
	public EJBLocalHome getEJBLocalHome() {
		throw new IllegalStateException("no container");
	}

	@Override
	public Properties getEnvironment() {
		throw new IllegalStateException("no container");
	}

	@Override
	public Identity getCallerIdentity() {
		throw new IllegalStateException("no container");
	}

	/**
	 * This Identity-based check does not consult the role set and throws like the container
	 * lookups.
	 */
	@Override
	public boolean isCallerInRole(Identity role) {
		throw new IllegalStateException("no container");
	}

	@Override
	public UserTransaction getUserTransaction() throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	@Override
	public TimerService getTimerService() throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	/**
	 * Declares IllegalArgumentException but throws IllegalStateException like the other container
	 * lookups.
	 */
	@Override
	public Object lookup(String name) throws IllegalArgumentException {
		throw new IllegalStateException("no container");
	}

	@Override
	public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	@Override
	public EJBObject getEJBObject() throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	@Override
	public MessageContext getMessageContext() throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	@Override
	public <T> T getBusinessObject(Class<T> businessInterface) throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	@Override
	public Class getInvokedBusinessInterface() throws IllegalStateException {
		throw new IllegalStateException("no container");
	}

	/**
	 * No cancellation is ever reported, so a bean that checks it runs to completion.
	 */
	@Override
	public boolean wasCancelCalled() throws IllegalStateException {
		return false;
	}
}
