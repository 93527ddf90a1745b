/*
 * Drives reminders, time estimates and escalations of running process instances through the
 * escalation, time and node manager beans. Each test sets durations, remaining times or escalation
 * flags on stored entities, commits, calls the bean under test, commits again and reads the
 * entities back. The reminder test also delivers the queued mail through a local GreenMail SMTP
 * server, and the message bean test feeds in a proxied JMS TextMessage.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.bpm.actionhandler.NodeEscalationHandler;
import com.solsarel.bpm.beans.impl.CalculateTimeMessageBean;
import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
import com.solsarel.bpm.beans.impl.NodeManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.bpm.beans.impl.TimeManagerImpl;
import com.solsarel.bpm.entities.Escalation;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.Reminder;
import com.solsarel.mail.beans.impl.LoomEmailManagerImpl;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.calendar.BusinessCalendar;

import java.lang.reflect.Proxy;
import java.util.Calendar;

import javax.jms.TextMessage;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * Reminders and due times (escalation models are in BpmJobsTest; the mail
 * escalation handler in ActionHandlerJobsTest).
 */
public class EscalationJobsTest extends BpmJobsTestBase {

	@Test
	public void aPastTaskReminderIsMailedToTheActorAndThenDeleted() throws Exception {
		deployAndPublish(taskProcess("esc-reminder"));
		ProcessInstance pi = start("esc-reminder");
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		TaskInstance task = taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		// The task is assigned to the caller so that the reminder has an actor, whose mail address
		// is kept for the checks.
		taskManager.assigneTaskInstanceActor(task.getId(), caller.getId());
		final String actorMail = caller.getEmail();
		// past reminders left by earlier runs would share the batch (and its transaction) with this one
		InjectionHelper.entityManager.createQuery("update Reminder set deleted = true where remindTime < :now")
				.setParameter("now", Calendar.getInstance()).executeUpdate();
		// An offset of -1min puts the reminder one minute in the past, so processing past
		// reminders picks it up.
		Reminder reminder = bean(EscalationManagerImpl.class).createTaskReminderWithOffsetFromNow(task.getId(), "-1min");
		commit();

		// Processing past reminders is expected to mark this reminder deleted and to queue a
		// DelayedMail for the task addressed to the actor.
		bean(EscalationManagerImpl.class).performPastReminders(-1);
		commit();

		// The mail server runs only for the sending and is stopped in finally, even when an
		// assertion fails.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			LoomEmailManagerImpl emailManager = bean(LoomEmailManagerImpl.class);
			assertTrue(InjectionHelper.entityManager.find(Reminder.class, reminder.getId()).isDeleted());
			DelayedMail queued = (DelayedMail) InjectionHelper.entityManager
					.createQuery("select m from DelayedMail m where m.businessObjectId = :id and m.mailTo like :to")
					.setParameter("id", task.getId()).setParameter("to", "%" + actorMail + "%").getSingleResult();
			sendMailOfTheSuperClientTo(greenMail);
			assertTrue(emailManager.sendDelayedEmail(queued.getId()));
			// The server waits up to 5000 ms for one message, whose first recipient must be the
			// actor.
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertEquals(actorMail, greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			// The transaction is marked rollback-only so that the changes made while sending are
			// not committed.
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void theTimeManagerEstimatesTheEndOfAnOpenActivityFromItsDuration() throws Exception {
		ProcessDefinition pd = deployAndPublish(waitStateProcess("esc-reminder"));
		bean(TimeManagerImpl.class);
		// The wait node gets a duration of 200, committed before the instance starts.
		InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getNode("wait").setDuration(200);
		commit();
		ProcessInstance pi = start("esc-reminder");
		NodeInstance wait = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId()).get(0);

		bean(TimeManagerImpl.class).calculateTimesForNI(wait.getId());
		commit();

		bean(TimeManagerImpl.class);
		wait = InjectionHelper.entityManager.find(NodeInstance.class, wait.getId());
		// The expected end is the real start of the open activity plus 200 in the super client's
		// calendar profile; dividing milliseconds by 60000 compares whole minutes, so seconds are
		// ignored.
		Calendar expected = BusinessCalendar.addDuration(wait.getRealStart(), 200, client("super").getCalendarProfil());
		assertEquals(expected.getTimeInMillis() / 60000, wait.getEstimatedEnd().getTimeInMillis() / 60000);
	}

	@Test
	public void anOverdueActivityTakesItsBoundaryEscalation() throws Exception {
		ProcessDefinition pd = deployAndPublish("<process-definition name='esc-reminder'>"
				+ "<start-state name='start'><transition to='review'/></start-state>"
				+ "<state name='review'><event type='node-boundary-escalation-int'>"
				+ "<action name='overdue' class='com.solsarel.bpm.event.BoundaryEscalationHandler'><id>escalated-shape</id></action></event>"
				+ "<transition to='end'/></state>"
				+ "<state name='escalated'/><end-state name='end'/></process-definition>");
		bean(TimeManagerImpl.class);
		// No transition leads to escalated; the test expects the escalation to reach it because
		// its shape id matches the boundary action's id, escalated-shape.
		InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getNode("escalated").setSignavioShapeId("escalated-shape");
		commit();
		ProcessInstance pi = start("esc-reminder");
		NodeInstance review = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId()).get(0);
		// as the time update leaves an activity past its end
		InjectionHelper.entityManager.find(NodeInstance.class, review.getId()).setRemainingTime(0);
		commit();

		// The escalation must move the root token to escalated and close review with a real end
		// and an escalation time.
		bean(TimeManagerImpl.class).doSingleEscalation(review.getId());
		commit();

		bean(TimeManagerImpl.class);
		assertEquals("escalated", InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getRootToken().getNode().getName());
		review = InjectionHelper.entityManager.find(NodeInstance.class, review.getId());
		assertNotNull(review.getRealEnd());
		assertNotNull(review.getEscalationTime());
	}

	@Test
	public void theQueuedInstanceGetsItsTimesCalculated() throws Exception {
		ProcessDefinition pd = deployAndPublish(waitStateProcess("esc-reminder"));
		bean(TimeManagerImpl.class);
		InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getNode("wait").setDuration(200);
		commit();
		final ProcessInstance pi = start("esc-reminder");
		// The proxy answers only getLongProperty for the key pi, returning the instance id; every
		// other call returns null, so the message carries nothing else.
		TextMessage message = (TextMessage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TextMessage.class },
				(proxy, method, args) -> "getLongProperty".equals(method.getName()) && "pi".equals(args[0]) ? pi.getId() : null);

		bean(CalculateTimeMessageBean.class).onMessage(message);
		commit();

		bean(TimeManagerImpl.class);
		// The open wait instance, read after the commit, must show the estimated end that the
		// message bean calculated, checked to the minute as before.
		NodeInstance wait = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId()).get(0);
		Calendar expected = BusinessCalendar.addDuration(wait.getRealStart(), 200, client("super").getCalendarProfil());
		assertEquals(expected.getTimeInMillis() / 60000, wait.getEstimatedEnd().getTimeInMillis() / 60000);
	}

	@Test
	public void anEscalationThroughTheOldHandlerAdapterRunsTheInstancesEscalationHandler() throws Exception {
		deployAndPublish(waitStateProcess("esc-old-handler"));
		ProcessInstance pi = start("esc-old-handler");
		bean(EscalationManagerImpl.class);
		ProcessInstance found = InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId());
		// The instance names NodeEscalationHandler as its escalation handler, and its current node
		// instance may escalate; both are committed before escalating.
		found.setEscalationHandler(NodeEscalationHandler.class.getName());
		found.getRootToken().getNodeInstance().setAllowedToEscalate(true);
		commit();

		EscalationManagerImpl escalationManager = bean(EscalationManagerImpl.class);
		// The escalation targets the instance by entity simple name and id, is due now, and is
		// carried out by OldEscalationHandlerAdapter.
		Escalation escalation = escalationManager.createEscalation(ProcessInstance.class.getSimpleName(), pi.getId(), Calendar.getInstance(),
				OldEscalationHandlerAdapter.class.getName());
		escalationManager.escalate(escalation);
		commit();

		bean(EscalationManagerImpl.class);
		// The node instance no longer being allowed to escalate is what shows that the instance's
		// handler ran.
		assertFalse(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getRootToken().getNodeInstance().isAllowedToEscalate());
	}
}
