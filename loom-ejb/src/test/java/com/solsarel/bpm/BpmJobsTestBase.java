package com.solsarel.bpm;

import com.solsarel.DefaultConfiguration;
import com.solsarel.TestInitialContextFactory;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;
import javax.persistence.EntityTransaction;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQJMSConnectionFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.After;

/**
 * BpmTestBase plus what its subclasses need: settings changed for one test, a bean-managed
 * transaction on the test's entity manager (the container gives it in the server) and a started
 * instance.
 */
public abstract class BpmJobsTestBase extends BpmTestBase {

	/**
	 * The value each key had before its first change in this test; null where the key had no
	 * value.
	 */
	private final Map<String, String> changedProperties = new HashMap<String, String>();

	protected static final ActiveMQJMSConnectionFactory CONNECTION_FACTORY = new ActiveMQJMSConnectionFactory("vm://0");
	protected static final Topic TOPIC = ActiveMQJMSClient.createTopic("BpmTopic");
	protected static final Queue QUEUE = ActiveMQJMSClient.createQueue("processInstanceQueue");

	/** the tests' JNDI plus the server's JMS names (scripts/wildfly/loom.cli) on the in-VM broker of startJmsBroker */
	public static class BrokerContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			Context tests = new TestInitialContextFactory().getInitialContext(environment);
			// Only lookups of these three names are answered here; every other call goes to the
			// tests' context, including lookups of other names or by Name.
			Map<String, Object> names = Map.of("ConnectionFactory", CONNECTION_FACTORY, "topic/BpmTopic", TOPIC, "queue/processInstanceQueue", QUEUE);
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
					(proxy, method, args) -> "lookup".equals(method.getName()) && names.containsKey(args[0]) ? names.get(args[0])
							: method.invoke(tests, args));
		}
	}

	/** starts an in-VM broker and makes BrokerContextFactory the JNDI until stopJmsBroker */
	protected static EmbeddedActiveMQ startJmsBroker() throws Exception {
		// No persistence and no security, so the broker writes no journal and the connection
		// factory needs no credentials.
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(
				new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
		// This is a system property, so each new InitialContext built without its own factory
		// setting gets the broker names until stopJmsBroker.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BrokerContextFactory.class.getName());
		return broker;
	}

	protected static void stopJmsBroker(EmbeddedActiveMQ brokerGot) throws Exception {
		// The tests' JNDI comes back before the broker stops.
		TestInitialContextFactory.install();
		brokerGot.stop();
	}

	/** sets a tim.properties value until the end of the test */
	protected void setting(String strKeyGot, String strValueGot) {
		String old = DefaultConfiguration.getPropertyValue(strKeyGot);
		// Only the first change records the old value. For example, a default of "false" set to
		// "true" and then to "x" is restored to "false".
		if (!changedProperties.containsKey(strKeyGot)) {
			changedProperties.put(strKeyGot, old);
		}
		DefaultConfiguration.properties.setProperty(strKeyGot, strValueGot);
	}

	@After
	public void restoreSettings() {
		for (Map.Entry<String, String> one : changedProperties.entrySet()) {
			// A key with no earlier value is removed, since Properties does not hold null values.
			if (one.getValue() == null) {
				DefaultConfiguration.properties.remove(one.getKey());
			} else {
				DefaultConfiguration.properties.setProperty(one.getKey(), one.getValue());
			}
		}
	}

	protected ProcessInstance start(String strPdNameGot) throws Exception {
		// The instance gets empty input and output entities. It is committed so that later beans
		// and transactions see it.
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(strPdNameGot, new WSEntity(), new WSEntity());
		commit();
		return pi;
	}

	/** lets the bean's EJBContext look up beans, as the container's does (through the tests' JNDI) */
	protected static void giveLookup(Object beanGot) throws IllegalAccessException {
		// Only fields declared by the bean's own class are looked at. Each call other than lookup
		// goes to the value the field held before.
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
					// The transaction is fetched on each call, so the proxy always acts on the
					// entity manager's current one.
					EntityTransaction transaction = InjectionHelper.entityManager.getTransaction();
					switch (method.getName()) {
					case "begin":
						// begin inside an open transaction does nothing, so the bean joins the
						// test's transaction.
						if (!transaction.isActive()) {
							transaction.begin();
						}
						return null;
					case "commit":
						InjectionHelper.entityManager.flush();
						transaction.commit();
						// Afterwards a transaction is active again for the test and for later
						// calls.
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
						// Inactive gives NO_TRANSACTION, rollback-only gives MARKED_ROLLBACK,
						// anything else gives ACTIVE.
						return !transaction.isActive() ? Status.STATUS_NO_TRANSACTION
								: transaction.getRollbackOnly() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
					// Other methods, such as setTransactionTimeout, do nothing.
					default:
						return null;
					}
				});
		for (Field field : beanGot.getClass().getDeclaredFields()) {
			// Only fields of exactly this type are set; fields of a subtype or of a superclass
			// keep their value.
			if (field.getType() == UserTransaction.class) {
				field.setAccessible(true);
				field.set(beanGot, userTransaction);
			}
		}
	}
}
