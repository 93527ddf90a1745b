/*
 * Tests that drive waiting jBPM instances forward through ProcessInstanceManagerImpl: a
 * sub-process that signals its main process over a JMS queue, a timed signal that reads a due-date
 * variable and takes a per-call limit, and a task decision read from a reply mail in an IMAP box.
 * Each test deploys its own definition, starts instances through the bean and commits before it
 * signals, so the signalling call works on persisted state. After each commit the tests call
 * bean(...) again, then reload the instances by id through InjectionHelper.entityManager and
 * assert on the reloaded state rather than on the objects they already hold.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessInstanceMessageBean;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * A soft-linked sub-process signals its main process through queue/processInstanceQueue (ProcessInstanceMessageBean).
 * Timed and batch signalling of wait states, and the decision mailed back to the IMAP box of a timer.
 */
public class SignalJobsTest extends BpmJobsTestBase {

	@Test
	public void aSubProcessSignalsItsMainProcessByTheTransitionItNamesThroughTheQueue() throws Exception {
		// The main definition waits in 'wait', which has two named transitions, 'rework' and
		// 'approved', each leading to a state of the same name. The node that the root token ends
		// in therefore shows which transition the signal took.
		deployAndPublish("<process-definition name='sig-main'><start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><transition name='rework' to='rework'/><transition name='approved' to='approved'/></state>"
				+ "<state name='rework'/><state name='approved'/></process-definition>");
		// Entering 'report' runs SignalLinkedSuperProcessHandler with fieldTransition 'decision'.
		// The test sets decision to 'approved', and the final assertion expects the main instance
		// to have left 'wait' by that transition.
		deployAndPublish("<process-definition name='sig-sub'><start-state name='start'><transition to='report'/></start-state>"
				+ "<state name='report'><event type='node-enter'><action class='com.solsarel.bpm.actionhandler.SignalLinkedSuperProcessHandler'>"
				+ "<fieldTransition>decision</fieldTransition></action></event></state></process-definition>");
		ProcessInstance main = start("sig-main");
		// The broker is started after the main instance exists and is stopped in the finally
		// block, so it also stops when an assertion fails.
		EmbeddedActiveMQ broker = startJmsBroker();
		try (Connection connection = CONNECTION_FACTORY.createConnection()) {
			// The test holds its own consumer on QUEUE so that it can take the message off the
			// queue and hand it to the message-driven bean itself.
			MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(QUEUE);
			connection.start();
			WSEntity variables = new WSEntity();
			variables.addPropertie("decision", "approved");
			// Starts sig-sub linked to the main instance's id, with decision=approved as a
			// variable. The commit that follows ends the transaction in which the sub-process
			// reached 'report'.
			bean(ProcessInstanceManagerImpl.class).startNewSubProcessInstanceWithSoftLinkAndVariables("sig-sub", variables, main.getId(), "sub");
			commit();

			// the message-driven bean gets the message in a transaction of its own, as the container delivers it
			Message message = consumer.receive(5000);
			// receive(5000) waits up to five seconds and returns null if no message arrives, so a
			// null here means the sub-process sent no signal.
			assertNotNull(message);
			bean(ProcessInstanceManagerImpl.class);
			// The bean is created with new and fed the message directly, with no container
			// involved. The commit after it persists the main instance's move out of 'wait'.
			new ProcessInstanceMessageBean().onMessage(message);
			commit();
		} finally {
			stopJmsBroker(broker);
		}
		bean(ProcessInstanceManagerImpl.class);
		// Reloaded by id: a root token standing in 'approved' means the handler used the
		// transition named by the sub-process's variable.
		assertEquals("approved", InjectionHelper.entityManager.find(ProcessInstance.class, main.getId()).getRootToken().getNode().getName());
	}

	@Test
	public void theTimedSignalMovesOnlyDueInstancesAndNoMoreThanTheLimit() throws Exception {
		String name = unique("sig-timed");
		deployAndPublish(waitStateProcess(name));
		// Two instances have a past due time, given in two different formats (day.month.year and
		// ISO-like). One is due far in the future, so the timed signal must pass it over.
		ProcessInstance due = startDue(name, "01.01.2000 08:00");
		ProcessInstance notYet = startDue(name, "01.01.2999 08:00");
		ProcessInstance dueToo = startDue(name, "2000-01-01T08:00");

		// "${due}" is resolved against each instance's own due variable. With a limit of 1,
		// exactly one of the two past-due instances moves, and either one may be chosen.
		bean(ProcessInstanceManagerImpl.class).signalProcessInstanceByNodeNameAndTime(name, "wait", "${due}", 1);
		commit();
		bean(ProcessInstanceManagerImpl.class);
		// The sum checks that exactly one instance ended without fixing which one: 1 + 0 or 0 + 1.
		assertEquals(1, ended(due) + ended(dueToo));

		// A limit of 10 exceeds the one due instance still waiting, so it ends too, which gives a
		// sum of 2. The future instance stays at 0 after both calls.
		bean(ProcessInstanceManagerImpl.class).signalProcessInstanceByNodeNameAndTime(name, "wait", "${due}", 10);
		commit();
		bean(ProcessInstanceManagerImpl.class);
		assertEquals(2, ended(due) + ended(dueToo));
		assertEquals(0, ended(notYet));
	}

	@Test
	public void aReplyMailDecidesTheTaskOfTheInstanceItNames() throws Exception {
		String name = unique("sig-mail");
		// The task 'check' waits in 'approve'. Its transition 'ok' leads to a decision whose
		// handler reads the variable 'decision': 'yes' goes to 'accepted' and 'no' goes to
		// 'rejected'.
		deployAndPublish("<process-definition name='" + name + "'>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check'/><transition name='ok' to='decide'/></task-node>"
				+ "<decision name='decide'><handler class='com.solsarel.bpm.actionhandler.VariableDecisionHandler'>"
				+ "<variableName>decision</variableName></handler>"
				+ "<transition name='yes' to='accepted'/><transition name='no' to='rejected'/></decision>"
				+ "<end-state name='accepted'/><end-state name='rejected'/></process-definition>");
		ProcessInstance pi = start(name);
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		// Assigns the instance's only task to the caller, whose address is the sender of the
		// reply. The test later expects that address as approve-lastActor.
		taskManager.assigneTaskInstanceActor(taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0).getId(), caller.getId());
		String actorMail = caller.getEmail();
		commit();

		// MailUtils chooses the protocol by the port: IMAP is 143, 585 or 993
		ServerSetup imap = new ServerSetup(143, "localhost", ServerSetup.PROTOCOL_IMAP);
		// A GreenMail IMAP server on localhost:143. It is stopped in the finally block.
		GreenMail greenMail = new GreenMail(imap);
		greenMail.start();
		try {
			// The reply goes into the decisions box from the actor's address. Its subject carries
			// the instance id between "---(" and ")---", and its body is "No" followed by a line
			// starting "reason: ".
			greenMail.setUser("decisions@localhost", "decisions", "secret").deliver(GreenMailUtil.createTextEmail("decisions@localhost",
					actorMail, "Re: approve ---(" + pi.getId() + ")---", "No\n\nreason: too dear\n", imap));

			// Arguments in order: box user and password, port, host, null, definition name,
			// subject pattern, "false", target variable 'decision', the answer mapping
			// "yes:yes-ok;no:no-nein", and the reason pattern. By the assertions below, the body's
			// "No" leads to the decision node's 'no' branch, and the reason pattern captures "too
			// dear".
			bean(ProcessInstanceManagerImpl.class).signalByMailReply("decisions", "secret", 143, "localhost", null, name, "Re: (\\w+)", "false",
					"decision", "yes:yes-ok;no:no-nein", "reason: (.*)");
			commit();

			bean(ProcessInstanceManagerImpl.class);
			pi = InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId());
			assertEquals("rejected", pi.getRootToken().getNode().getName());
			assertEquals("too dear", pi.getContextInstance().getVariable("approve-answer_successful"));
			assertEquals(actorMail, pi.getContextInstance().getVariable("approve-lastActor"));
			// No message is left in the server once the reply has been handled.
			assertEquals(0, greenMail.getReceivedMessages().length);
		} finally {
			greenMail.stop();
		}
	}

	/**
	 * Starts one instance of the definition with the given due text as its variable and commits
	 * it, so the timed signal can find the instance.
	 */
	private ProcessInstance startDue(String strPdNameGot, String strDueGot) throws Exception {
		WSEntity variables = new WSEntity();
		variables.addPropertie("due", strDueGot);
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(strPdNameGot, new WSEntity(), variables);
		commit();
		return pi;
	}

	/**
	 * Reloads the instance and returns 1 if it has ended and 0 if not, so the tests add calls
	 * together to count ended instances.
	 */
	private static int ended(ProcessInstance piGot) {
		return InjectionHelper.entityManager.find(ProcessInstance.class, piGot.getId()).hasEnded() ? 1 : 0;
	}
}
