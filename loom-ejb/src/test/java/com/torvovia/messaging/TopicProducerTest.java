/*
 * Starts an embedded broker and subscribes to the topic. It then archives a freshly started
 * process instance and commits. The published message must arrive within five seconds with its
 * event, class and process definition properties, and with the instance id in its JSON text. The
 * broker is stopped in finally, even when an assertion fails.
 */
package com.torvovia.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solsarel.base.beans.impl.GenericEntityManagerImpl;
import com.solsarel.bpm.BpmJobsTestBase;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.jbpm.graph.exe.ProcessInstance;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Archiving an instance publishes the event on the topic topic/BpmTopic of an in-VM broker (TopicProducer).
 */
public class TopicProducerTest extends BpmJobsTestBase {

	@Test
	public void archivingAnInstancePublishesTheEvent() throws Exception {
		EmbeddedActiveMQ broker = startJmsBroker();
		// Try-with-resources closes the connection before finally stops the broker.
		try (TopicConnection connection = CONNECTION_FACTORY.createTopicConnection()) {
			MessageConsumer subscriber = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(TOPIC);
			// Delivery starts only after start, so the subscriber exists and the connection runs
			// before anything is archived.
			connection.start();
			deployAndPublish(taskProcess("bpm-task"));
			ProcessInstance pi = start("bpm-task");

			bean(GenericEntityManagerImpl.class).archive(ProcessInstance.class.getName(), pi.getId());
			commit();

			// Waits at most 5000 ms; a null result means nothing arrived and fails assertNotNull.
			Message message = subscriber.receive(5000);
			assertNotNull(message);
			assertEquals("archived", message.getStringProperty("event"));
			assertEquals("ProcessInstance", message.getStringProperty("class"));
			assertEquals("bpm-task", message.getStringProperty("processDefinition"));
			assertEquals(pi.getId().longValue(), new JSONObject(((TextMessage) message).getText()).getLong("id"));
		} finally {
			stopJmsBroker(broker);
		}
	}
}
