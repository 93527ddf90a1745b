package com.torvovia.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solsarel.TestInitialContextFactory;
import com.solsarel.base.beans.impl.GenericEntityManagerImpl;
import com.solsarel.bpm.BpmJobsTestBase;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQTopicConnectionFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 18: archiving an instance publishes the event on the topic topic/BpmTopic of an in-VM broker (TopicProducer).
 */
public class TopicProducerTest extends BpmJobsTestBase {

	static final TopicConnectionFactory CONNECTION_FACTORY = new ActiveMQTopicConnectionFactory("vm://0");
	static final Topic TOPIC = ActiveMQJMSClient.createTopic("BpmTopic");

	/** the tests' JNDI plus the server's "ConnectionFactory" and "topic/BpmTopic" */
	public static class BrokerContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			Context tests = new TestInitialContextFactory().getInitialContext(environment);
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
				if ("lookup".equals(method.getName()) && "ConnectionFactory".equals(args[0])) {
					return CONNECTION_FACTORY;
				}
				return "lookup".equals(method.getName()) && "topic/BpmTopic".equals(args[0]) ? TOPIC : method.invoke(tests, args);
			});
		}
	}

	@Test
	public void archivingAnInstancePublishesTheEvent() throws Exception {
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(
				new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BrokerContextFactory.class.getName());
		try (TopicConnection connection = CONNECTION_FACTORY.createTopicConnection()) {
			MessageConsumer subscriber = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(TOPIC);
			connection.start();
			deployAndPublish(taskProcess("bpm-task"));
			ProcessInstance pi = start("bpm-task");

			bean(GenericEntityManagerImpl.class).archive(ProcessInstance.class.getName(), pi.getId());
			commit();

			Message message = subscriber.receive(5000);
			assertNotNull(message);
			assertEquals("archived", message.getStringProperty("event"));
			assertEquals("ProcessInstance", message.getStringProperty("class"));
			assertEquals("bpm-task", message.getStringProperty("processDefinition"));
			assertEquals(pi.getId().longValue(), new JSONObject(((TextMessage) message).getText()).getLong("id"));
		} finally {
			TestInitialContextFactory.install();
			broker.stop();
		}
	}
}
