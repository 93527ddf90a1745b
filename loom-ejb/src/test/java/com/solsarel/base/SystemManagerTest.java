/*
 * Tests tenant and system administration through SystemManagerImpl. createClient makes a client
 * whose admin has the MD5 hash of the "initpass-x-admin" setting as password and refuses a name
 * with a blank. Test mail goes to an in-process GreenMail SMTP server, and the LDAP test binds
 * against an in-memory UnboundID directory. Both of those tests change the super client's settings
 * and then mark the transaction rollback-only, so the changes are not stored.
 */
package com.solsarel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.User;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.security.MD5Helper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * Tenant and system administration (SystemManager).
 */
public class SystemManagerTest extends CoreTestBase {

	@Test
	public void createClientMakesATenantWithItsAdministrator() throws Exception {
		String name = unique("acme");
		bean(SystemManagerImpl.class).createClient(name);
		commit();

		User admin = bean(IdentityManagerImpl.class).getUserByNameAndClient("admin", client(name));
		// The stored password is the MD5 hash of the configured initial password, not the plain
		// value.
		assertEquals(MD5Helper.getHash(DefaultConfiguration.getPropertyValue("initpass-x-admin")), admin.getPassword());
		assertEquals(name, client(name).getClientProfile().getName());
		try {
			// A name with a blank is refused with a LoomException whose message holds "not a valid
			// name".
			bean(SystemManagerImpl.class).createClient("a b");
			fail("a name with a blank is refused");
		} catch (LoomException e) {
			assertTrue(e.getMessage().contains("not a valid name"));
		}
	}

	@Test
	public void testMailGoesThroughTheClientsMailServer() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			SystemManagerImpl systemManager = bean(SystemManagerImpl.class);
			sendMailOfTheSuperClientTo(greenMail);
			// The test mail goes to the caller's own address, which is checked as the recipient at
			// 411.
			caller.setEmail("admin@super.clients.example");
			systemManager.sendTestEmail();
			// Rollback-only keeps the changed mail settings and the caller's email out of the
			// database; the mail has already been sent by then.
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
			// waitForIncomingEmail waits up to 5000 ms for one mail and returns false if none
			// comes.
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertEquals("admin@super.clients.example", message.getAllRecipients()[0].toString());
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void ldapTestBindsWithTheGivenCredentials() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=loom,dc=example");
		// This bind DN and password are the only account the in-memory directory accepts here.
		config.addAdditionalBindCredentials("cn=tester,dc=loom,dc=example", "secret");
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.startListening();
		try {
			SystemManagerImpl systemManager = bean(SystemManagerImpl.class);
			ClientProfile profile = client("super").getClientProfile();
			profile.setLdapHost("ldap://localhost");
			profile.setLdapPort(String.valueOf(directory.getListenPort()));
			profile.setFactoryInitial("com.sun.jndi.ldap.LdapCtxFactory");
			profile.setAuthenticationType("simple");
			// With prefix "cn" and this suffix, user "tester" maps onto the bind DN
			// cn=tester,dc=loom,dc=example added at 420.
			caller.getUserProfile().setPrincipalDNPrefix("cn");
			caller.getUserProfile().setPrincipalDNSuffix("dc=loom,dc=example");
			// The argument is "user;password". Success gives an empty string and a wrong password
			// gives "Authentification failed", not an exception.
			assertEquals("", systemManager.testLDAPConnection("tester;secret"));
			assertEquals("Authentification failed", systemManager.testLDAPConnection("tester;wrong"));
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
		} finally {
			// shutDown(true) also closes any connection that testLDAPConnection left open.
			directory.shutDown(true);
		}
	}
}
