package com.solsarel.bpm;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.persistence.EntityTransaction;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.After;

/**
 * BpmTestBase plus what the jobs 11-20 need: settings changed for one test, a bean-managed
 * transaction on the test's entity manager (the container gives it in the server) and a started
 * instance.
 */
public abstract class BpmJobsTestBase extends BpmTestBase {

	private final Map<String, String> changedProperties = new HashMap<String, String>();

	/** sets a tim.properties value until the end of the test */
	protected void setting(String strKeyGot, String strValueGot) {
		String old = DefaultConfiguration.getPropertyValue(strKeyGot);
		if (!changedProperties.containsKey(strKeyGot)) {
			changedProperties.put(strKeyGot, old);
		}
		DefaultConfiguration.properties.setProperty(strKeyGot, strValueGot);
	}

	@After
	public void restoreSettings() {
		for (Map.Entry<String, String> one : changedProperties.entrySet()) {
			if (one.getValue() == null) {
				DefaultConfiguration.properties.remove(one.getKey());
			} else {
				DefaultConfiguration.properties.setProperty(one.getKey(), one.getValue());
			}
		}
	}

	protected ProcessInstance start(String strPdNameGot) throws Exception {
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(strPdNameGot, new WSEntity(), new WSEntity());
		commit();
		return pi;
	}

	/** lets the bean's EJBContext look up beans, as the container's does (through the tests' JNDI) */
	protected static void giveLookup(Object beanGot) throws IllegalAccessException {
		for (Field field : beanGot.getClass().getDeclaredFields()) {
			if (EJBContext.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				final Object context = field.get(beanGot);
				field.set(beanGot, Proxy.newProxyInstance(BpmJobsTestBase.class.getClassLoader(), new Class[] { SessionContext.class },
						(proxy, method, args) -> "lookup".equals(method.getName()) ? new InitialContext().lookup((String) args[0])
								: method.invoke(context, args)));
			}
		}
	}

	/**
	 * fills the UserTransaction fields of a bean-managed bean with the transaction of InjectionHelper's
	 * entity manager; with bContainerGot a new transaction begins after each commit, as the container
	 * gives one to each call of the (container-managed) beans the bean calls
	 */
	protected static void giveUserTransaction(Object beanGot, boolean bContainerGot) throws IllegalAccessException {
		UserTransaction userTransaction = (UserTransaction) Proxy.newProxyInstance(BpmJobsTestBase.class.getClassLoader(),
				new Class[] { UserTransaction.class }, (proxy, method, args) -> {
					EntityTransaction transaction = InjectionHelper.entityManager.getTransaction();
					switch (method.getName()) {
					case "begin":
						if (!transaction.isActive()) {
							transaction.begin();
						}
						return null;
					case "commit":
						InjectionHelper.entityManager.flush();
						transaction.commit();
						if (bContainerGot) {
							transaction.begin();
						}
						return null;
					case "rollback":
						transaction.rollback();
						return null;
					case "setRollbackOnly":
						transaction.setRollbackOnly();
						return null;
					case "getStatus":
						return !transaction.isActive() ? Status.STATUS_NO_TRANSACTION
								: transaction.getRollbackOnly() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
					default:
						return null;
					}
				});
		for (Field field : beanGot.getClass().getDeclaredFields()) {
			if (field.getType() == UserTransaction.class) {
				field.setAccessible(true);
				field.set(beanGot, userTransaction);
			}
		}
	}
}
