package com.solsarel.util;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.security.Permission;

import org.junit.Test;

/**
 * The main MailUtilsRunner reads the inbox of the POP3 account of its settings (here GreenMail on this
 * machine) and removes the messages it fetched. MailUtils speaks POP3 on the ports 110 and 995 only, so the
 * server takes localhost:110.
 */
public class MailUtilsRunnerTest {

	@Test
	public void theMessagesOfTheInboxAreFetchedAndRemoved() throws Exception {
		// The port is fixed at 110 because MailUtils uses POP3 on 110 or 995 only; starting fails
		// if the port is taken or may not be bound.
		ServerSetup pop3 = new ServerSetup(110, "localhost", ServerSetup.PROTOCOL_POP3);
		GreenMail greenMail = new GreenMail(pop3);
		greenMail.start();
		System.setProperty("mailutils.host", "localhost");
		System.setProperty("mailutils.port", "110");
		System.setProperty("mailutils.user", "runner");
		System.setProperty("mailutils.password", "secret");
		// main ends the JVM when it fails: here that is an exception
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is granted, so only the exit is refused.
			@Override
			public void checkPermission(Permission permGot) {
			}

			@Override
			public void checkExit(int iStatusGot) {
				// The exit status in the message shows how main ended.
				throw new SecurityException("MailUtilsRunner ended with " + iStatusGot);
			}
		});
		try {
			GreenMailUser user = greenMail.setUser("runner@localhost", "runner", "secret");
			// The messages are put straight into the mailbox, so no SMTP server is needed.
			user.deliver(GreenMailUtil.createTextEmail("runner@localhost", "a@localhost", "contacts 1", "Gmail", pop3));
			user.deliver(GreenMailUtil.createTextEmail("runner@localhost", "b@localhost", "colors", "Get", pop3));
			assertEquals(2, greenMail.getReceivedMessages().length);

			MailUtilsRunner.main(new String[0]);

			// None are left, so main removed what it fetched.
			assertEquals(0, greenMail.getReceivedMessages().length);
		} finally {
			// The security manager and the properties apply to the whole JVM, so they are reset
			// for the tests that follow.
			System.setSecurityManager(null);
			for (String strKey : new String[] { "host", "port", "user", "password" }) {
				System.clearProperty("mailutils." + strKey);
			}
			greenMail.stop();
		}
	}
}
