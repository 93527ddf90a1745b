package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
import com.solsarel.bpm.beans.impl.NodeManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.bpm.beans.impl.TimeManagerImpl;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.Reminder;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.mail.beans.impl.LoomEmailManagerImpl;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * Job 11: reminders and due times (job 12, escalation models, is in BpmJobsTest; the mail
 * escalation handler in ActionHandlerJobsTest).
 */
public class EscalationJobsTest extends BpmJobsTestBase {

	@Test
	public void aPastTaskReminderIsMailedToTheActorAndThenDeleted() throws Exception {
		deployAndPublish(taskProcess("esc-reminder"));
		ProcessInstance pi = start("esc-reminder");
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		TaskInstance task = taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		taskManager.assigneTaskInstanceActor(task.getId(), caller.getId());
		final String actorMail = caller.getEmail();
		// past reminders left by earlier runs would share the batch (and its transaction) with this one
		InjectionHelper.entityManager.createQuery("update Reminder set deleted = true where remindTime < :now")
				.setParameter("now", Calendar.getInstance()).executeUpdate();
		Reminder reminder = bean(EscalationManagerImpl.class).createTaskReminderWithOffsetFromNow(task.getId(), "-1min");
		commit();

		bean(EscalationManagerImpl.class).performPastReminders(-1);
		commit();

		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			LoomEmailManagerImpl emailManager = bean(LoomEmailManagerImpl.class);
			assertTrue(InjectionHelper.entityManager.find(Reminder.class, reminder.getId()).isDeleted());
			DelayedMail queued = (DelayedMail) InjectionHelper.entityManager
					.createQuery("select m from DelayedMail m where m.businessObjectId = :id and m.mailTo like :to")
					.setParameter("id", task.getId()).setParameter("to", "%" + actorMail + "%").getSingleResult();
			ClientProfile profile = client("super").getClientProfile();
			profile.setSmtpHost("localhost");
			profile.setSmtpPort((long) greenMail.getSmtp().getPort());
			profile.setDefaultEmail("portal@super.clients.example");
			assertTrue(emailManager.sendDelayedEmail(queued.getId()));
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertEquals(actorMail, greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void theTimeManagerEstimatesTheEndOfAnOpenActivityFromItsDuration() throws Exception {
		ProcessDefinition pd = deployAndPublish(waitStateProcess("esc-reminder"));
		bean(TimeManagerImpl.class);
		InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getNode("wait").setDuration(200);
		commit();
		ProcessInstance pi = start("esc-reminder");
		NodeInstance wait = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId()).get(0);

		bean(TimeManagerImpl.class).calculateTimesForNI(wait.getId());
		commit();

		bean(TimeManagerImpl.class);
		wait = InjectionHelper.entityManager.find(NodeInstance.class, wait.getId());
		Calendar expected = BusinessCalendar.addDuration(wait.getRealStart(), 200, client("super").getCalendarProfil());
		assertEquals(expected.getTimeInMillis() / 60000, wait.getEstimatedEnd().getTimeInMillis() / 60000);
	}
}
