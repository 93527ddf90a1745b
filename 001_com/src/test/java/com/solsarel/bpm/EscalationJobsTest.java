package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
import com.solsarel.bpm.beans.impl.NodeManagerImpl;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.Reminder;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.mail.beans.impl.LoomEmailManagerImpl;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.InjectionHelper;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * Job 11: escalation and reminders (job 12, escalation models, is in BpmJobsTest).
 */
public class EscalationJobsTest extends BpmJobsTestBase {

	@Test
	public void aPastNodeReminderIsMailedAndThenDeleted() throws Exception {
		deployAndPublish(waitStateProcess("esc-reminder"));
		ProcessInstance pi = start("esc-reminder");
		NodeInstance wait = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId()).get(0);
		// past reminders left by earlier runs would share the batch (and its transaction) with this one
		InjectionHelper.entityManager.createQuery("update Reminder set deleted = true where remindTime < :now")
				.setParameter("now", java.util.Calendar.getInstance()).executeUpdate();
		String subject = unique("remind");
		Reminder reminder = bean(EscalationManagerImpl.class).createNodeReminderWithOffsetFromNowWithMessageAndAssignee(wait.getId(), "-1min",
				"please go on", subject, "bob@super.clients.example", true);
		commit();

		bean(EscalationManagerImpl.class).performPastReminders(-1);
		commit();

		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			LoomEmailManagerImpl emailManager = bean(LoomEmailManagerImpl.class);
			assertTrue(InjectionHelper.entityManager.find(Reminder.class, reminder.getId()).isDeleted());
			DelayedMail queued = (DelayedMail) InjectionHelper.entityManager.createQuery("select m from DelayedMail m where m.subject = :s")
					.setParameter("s", subject).getSingleResult();
			ClientProfile profile = client("super").getClientProfile();
			profile.setSmtpHost("localhost");
			profile.setSmtpPort((long) greenMail.getSmtp().getPort());
			profile.setDefaultEmail("portal@super.clients.example");
			assertTrue(emailManager.sendDelayedEmail(queued.getId()));
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertEquals("bob@super.clients.example", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
		} finally {
			greenMail.stop();
		}
	}
}
