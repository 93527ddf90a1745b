/*
 * Exercises InstanceController on instances of the published task process: starting with a name
 * and variables, listing open nodes and swimlanes, patching a swimlane's actor and an instance's
 * name, updating variables, computing a critical-path duration, and archiving. The archive test
 * starts an in-memory message broker, points JNDI at BrokerContextFactory so the connection
 * factory and topic names resolve to it, and waits for the archived event. Tests that change
 * global settings, the enable-cpm property and the initial context factory system property,
 * restore them in finally blocks.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.DefaultConfiguration;
import com.solsarel.util.InjectionHelper;
import com.torvovia.messaging.TopicConsumerExample;
import com.torvovia.rest.dto.NodeInstanceDTO;
import com.torvovia.rest.dto.ProcessInstanceDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.SwimlaneInstanceDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;
import com.torvovia.rest.vm.StartInstanceVM;
import com.torvovia.rest.vm.UpdateProcessVariablesVM;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQTopicConnectionFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.json.JSONObject;
import org.junit.Test;

public class InstanceJobsTest extends JobsTestBase {

	private static VariableInstanceDTO variable(String name, Object value) {
		VariableInstanceDTO variable = new VariableInstanceDTO();
		variable.setName(name);
		variable.setValue(value);
		return variable;
	}

	/**
	 * Gives the first variable with the name as a string, or null if none matches; a variable
	 * whose value is null yields the string "null".
	 */
	private static String value(List<VariableInstanceDTO> variables, String name) {
		return variables.stream().filter(v -> name.equals(v.getName())).map(v -> String.valueOf(v.getValue())).findFirst().orElse(null);
	}

	@Test
	public void startedInstanceHasItsNameAndVariablesAndIsListedForItsDefinition() throws Exception {
		StartInstanceVM vm = new StartInstanceVM();
		vm.setProcessDefinitionId(publishedTaskProcess().getId());
		// The temporary folder comes from its own call, so it is committed before start uses its
		// id.
		vm.setTmpFolderId(call(DocumentController.class).createTmpFolder().getId());
		vm.setName(unique("started"));
		vm.setProcessVariables(new ArrayList<VariableInstanceDTO>());
		vm.getProcessVariables().add(variable("amount", "7"));

		ProcessInstanceDTO started = call(InstanceController.class).start(vm);

		assertEquals(vm.getName(), started.getName());
		assertEquals("7", value(call(InstanceController.class).getProcessVariables(started.getId()), "amount"));
		// publishedTaskProcess() returns the cached definition, so the listing is filtered to the
		// definition the instance was started from.
		List<ProcessInstanceDTO> listed = call(InstanceController.class).find(false, false, publishedTaskProcess().getId(), null, -1, -1, null, null, null);
		assertTrue(listed.stream().anyMatch(pi -> pi.getId().equals(started.getId())));
	}

	@Test
	public void openNodeOfANewInstanceIsTheTaskNode() throws Exception {
		ProcessInstance pi = startTaskProcess();

		List<NodeInstanceDTO> open = call(InstanceController.class).findNodeInstancesByProcessInstance(pi.getId(), true, null, -1, -1, null, null);

		// Exactly one open node is expected: after start the instance waits in approve.
		assertEquals(1, open.size());
		assertEquals("approve", open.get(0).getName());
	}

	@Test
	public void swimlaneOfTheTaskIsListed() throws Exception {
		ProcessInstance pi = startTaskProcess();

		// reviewer is the swimlane the check task is assigned to in the task process.
		assertEquals("reviewer", call(InstanceController.class).findSwimlaneInstancesByProcessInstanceId(pi.getId()).get(0).getName());
	}

	@Test
	public void patchWithoutIdInTheBodyAssignsThePathSwimlane() throws Exception {
		ProcessInstance pi = startTaskProcess();
		Long admin = callerId();
		Long swimlaneId = call(InstanceController.class).findSwimlaneInstancesByProcessInstanceId(pi.getId()).get(0).getId();
		// The body carries only the actor and no swimlane id, so the swimlane comes from the path
		// argument; the returned actor must be the admin.
		SwimlaneInstanceDTO patch = new SwimlaneInstanceDTO();
		patch.setActor(new SimpleDTO());
		patch.getActor().setId(admin);

		assertEquals(admin, call(InstanceController.class).patch(pi.getId(), swimlaneId, patch).getActor().getId());
	}

	@Test
	public void patchWithOnlyANameKeepsTheDefinitionAndTheCreatorOfTheInstance() throws Exception {
		ProcessInstance pi = startTaskProcess();
		ProcessInstanceDTO patch = new ProcessInstanceDTO();
		patch.setName(unique("renamed"));

		// The body sets only the name; re-read in a new call, the instance must still have its
		// definition and creator.
		call(InstanceController.class).patch(pi.getId(), patch);

		ProcessInstanceDTO patched = call(InstanceController.class).findSingle(pi.getId());
		assertEquals(patch.getName(), patched.getName());
		assertEquals(pi.getProcessDefinition().getId(), patched.getProcessDefinition().getId());
		assertEquals(pi.getCreationUser().getId(), patched.getCreationUser().getId());
	}

	@Test
	public void updatedVariablesAreRead() throws Exception {
		ProcessInstance pi = startTaskProcess();
		UpdateProcessVariablesVM vm = new UpdateProcessVariablesVM();
		vm.getProcessVariables().add(variable("colour", "blue"));

		call(InstanceController.class).updateProcessVariables(pi.getId(), vm);

		assertEquals("blue", value(call(InstanceController.class).getProcessVariables(pi.getId()), "colour"));
	}

	@Test
	public void criticalPathGivesTheInstanceTheDurationOfItsNodes() throws Exception {
		ProcessDefinition pd = publishedTaskProcess();
		call(AccountController.class);
		// Reloaded in the open call so the entity manager tracks the countCritical flag and
		// approve's duration, which end() then commits.
		pd = InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId());
		pd.setCountCritical(true);
		pd.getNode("approve").setDuration(300);
		end();
		// The previous enable-cpm value is kept for the finally block; if it was unset, false is
		// restored.
		String enabled = DefaultConfiguration.getPropertyValue("enable-cpm");
		DefaultConfiguration.properties.setProperty("enable-cpm", "true");
		try {
			ProcessInstance pi = startTaskProcess();

			call(InstanceController.class).executeAction(pi.getId(), "calculateCPM");

			// approve is the only node given a duration, so the instance's duration after
			// calculateCPM must be its 300.
			assertEquals(300, call(InstanceController.class).findSingle(pi.getId()).getDuration());
		} finally {
			DefaultConfiguration.properties.setProperty("enable-cpm", enabled == null ? "false" : enabled);
		}
	}

	/**
	 * Static so that BrokerContextFactory, which JNDI creates by class name, hands out the same
	 * factory and topic the test subscribes with.
	 */
	static final TopicConnectionFactory CONNECTION_FACTORY = new ActiveMQTopicConnectionFactory("vm://0");
	static final Topic TOPIC = ActiveMQJMSClient.createTopic("BpmTopic");

	/** JNDI with the server's "ConnectionFactory" and "topic/BpmTopic" (as scripts/wildfly/loom.cli adds them) */
	public static class BrokerContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// The Context answers only lookup: the two known names map to the shared factory and
			// topic, any other name throws NameNotFoundException, and all other methods return
			// null.
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class }, (proxy, method, args) -> {
				if (!"lookup".equals(method.getName())) {
					return null;
				} else if ("ConnectionFactory".equals(args[0])) {
					return CONNECTION_FACTORY;
				} else if ("topic/BpmTopic".equals(args[0])) {
					return TOPIC;
				}
				throw new NameNotFoundException(String.valueOf(args[0]));
			});
		}
	}

	@Test
	public void archivedInstanceIsMarkedAndItsEventIsConsumedByTheTopicBean() throws Exception {
		ProcessInstance pi = startTaskProcess();
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ().setConfiguration(
				new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0"));
		broker.start();
		// The current factory setting is saved so finally can restore it, or clear the property if
		// none was set.
		String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BrokerContextFactory.class.getName());
		try (TopicConnection connection = CONNECTION_FACTORY.createTopicConnection()) {
			// the message-driven bean on topic/BpmTopic, as the container delivers to it
			BlockingQueue<Message> consumed = new LinkedBlockingQueue<Message>();
			TopicConsumerExample bean = new TopicConsumerExample();
			// The listener stands in for container delivery: it hands each message to
			// TopicConsumerExample.onMessage, then queues it for the test thread.
			connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(TOPIC).setMessageListener(message -> {
				bean.onMessage(message);
				consumed.add(message);
			});
			// JMS delivers nothing until the connection is started, so this must come before the
			// archive action.
			connection.start();

			call(InstanceController.class).executeAction(pi.getId(), "archive");

			// Waits up to five seconds; null means no message reached the subscriber, which fails
			// the next assertion.
			Message message = consumed.poll(5, TimeUnit.SECONDS);
			assertNotNull(message);
			assertEquals("archived", message.getStringProperty("event"));
			// The text body is JSON whose id field must be the archived instance's id.
			assertEquals(pi.getId().longValue(), new JSONObject(((TextMessage) message).getText()).getLong("id"));
			assertTrue(call(InstanceController.class).findSingle(pi.getId()).isArchive());
		} finally {
			// Restores the factory property before stopping the broker, so later tests see the
			// earlier JNDI setting even if an assertion failed.
			if (factory == null) {
				System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			} else {
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
			}
			broker.stop();
		}
	}
}
