/*
 * Tests outgoing mail through the delayed-mail queue. sendEMail stores a DelayedMail, and
 * sendDelayedEmail sends a queued mail by id to an in-process GreenMail SMTP server. A separate
 * test checks that the message DTO keeps its text when its encoding changes.
 */
package com.solsarel.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.mail.beans.impl.LoomEmailManagerImpl;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.InjectionHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;

/**
 * Mail out through the delayed-mail queue (LoomEmailManager, GreenMail).
 */
public class LoomEmailManagerTest extends CoreTestBase {

	@Test
	public void aMailIsQueuedAndThenSentThroughTheClientsServer() throws Exception {
		// Port 0 lets GreenMail choose a free port, and the server is stopped in finally even when
		// an assertion fails.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			LoomEmailManagerImpl emailManager = bean(LoomEmailManagerImpl.class);
			sendMailOfTheSuperClientTo(greenMail);
			String subject = unique("subject");
			EMailMessageDto dto = new EMailMessageDto();
			dto.setFrom("portal@super.clients.example");
			dto.addContactTo("alice@super.clients.example");
			dto.setSubject(subject);
			dto.setContent("hello");
			assertTrue(emailManager.sendEMail(dto));
			// The subject is unique to this run, so getSingleResult finds exactly the mail just
			// queued; none or several matches would throw.
			DelayedMail queued = (DelayedMail) InjectionHelper.entityManager.createQuery("select m from DelayedMail m where m.subject = :s")
					.setParameter("s", subject).getSingleResult();

			assertTrue(emailManager.sendDelayedEmail(queued.getId()));
			// Waits up to 5000 ms for one message to arrive.
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertEquals(subject, greenMail.getReceivedMessages()[0].getSubject());
			// The transaction is marked for rollback so the queued mail row is not kept.
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void changingTheEncodingKeepsTheText() throws Exception {
		EMailMessageDto dto = new EMailMessageDto();
		// u-umlaut and sharp s lie outside ASCII but inside ISO-8859-1, so changing the encoding
		// must not alter them.
		dto.setContent("Gr\u00fc\u00dfe");
		dto.setEncoding("ISO-8859-1");
		assertEquals("Gr\u00fc\u00dfe", dto.getContent());
	}
}
