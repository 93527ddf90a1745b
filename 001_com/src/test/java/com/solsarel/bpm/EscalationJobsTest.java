package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.bpm.entities.Reminder;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.mail.beans.impl.LoomEmailManagerImpl;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.InjectionHelper;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * Job 11: escalation and reminders (job 12, escalation models, is in BpmJobsTest).
 */
public class EscalationJobsTest extends BpmJobsTestBase {

	@Test
	public void aPastTaskReminderIsMailedToTheActorAndThenDeleted() throws Exception {
		deployAndPublish(taskProcess("esc-reminder"));
		ProcessInstance pi = start("esc-reminder");
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		TaskInstance ti = taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		taskManager.assigneTaskInstanceActor(ti.getId(), caller.getId());
		caller.setEmail("admin@super.clients.example");
		Reminder reminder = bean(EscalationManagerImpl.class).createTaskReminderWithOffsetFromNow(ti.getId(), "-1min");
		commit();

		bean(EscalationManagerImpl.class).performPastReminders(-1);
		commit();

		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			LoomEmailManagerImpl emailManager = bean(LoomEmailManagerImpl.class);
			assertTrue(InjectionHelper.entityManager.find(Reminder.class, reminder.getId()).isDeleted());
			DelayedMail queued = (DelayedMail) InjectionHelper.entityManager
					.createQuery("select m from DelayedMail m where m.businessObjectId = :id and m.mailTo like '%admin@super.clients.example%'")
					.setParameter("id", ti.getId()).getSingleResult();
			ClientProfile profile = client("super").getClientProfile();
			profile.setSmtpHost("localhost");
			profile.setSmtpPort((long) greenMail.getSmtp().getPort());
			profile.setDefaultEmail("portal@super.clients.example");
			assertTrue(emailManager.sendDelayedEmail(queued.getId()));
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertEquals("admin@super.clients.example", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
		} finally {
			greenMail.stop();
		}
	}
}
