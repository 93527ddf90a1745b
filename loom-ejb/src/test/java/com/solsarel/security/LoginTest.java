/*
 * Logs in to the domain "loom" through a local JAAS Configuration that names LoomLoginModule as
 * the one required module. LoomCallbackHandler supplies the "client/user" name and the secret. One
 * test checks that the right password gives the client and role principals and that a wrong one
 * fails. The other checks that a hashed check value is accepted only when it is built with the
 * ssoSalt setting.
 */
package com.solsarel.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;

import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * Login to the domain "loom" (LoomLoginModule through LoomSecurityManager).
 */
public class LoginTest extends CoreTestBase {

	/**
	 * Returns the same single REQUIRED entry for any name asked for, so no container login
	 * configuration is needed.
	 */
	private static final Configuration LOOM = new Configuration() {
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			return new AppConfigurationEntry[] { new AppConfigurationEntry(LoomLoginModule.class.getName(),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object> emptyMap()) };
		}
	};

	@Test
	public void theRightPasswordGivesTheRolesAWrongOneFails() throws Exception {
		bean(IdentityManagerImpl.class);
		Subject subject = new Subject();
		new LoginContext("loom", subject, new LoomCallbackHandler("super/admin", DefaultConfiguration.getPropertyValue("initpass-super-admin")), LOOM)
				.login();
		// Group principals are printed with their members, so roles that are held inside a group
		// appear in the string that the asserts search.
		String principals = "";
		for (Principal principal : subject.getPrincipals()) {
			principals += principal + (principal instanceof java.security.acl.Group
					? Collections.list(((java.security.acl.Group) principal).members()).toString() : "") + " ";
		}
		assertTrue(principals, principals.contains("super"));
		assertTrue(principals, principals.contains("administrator"));

		try {
			// A wrong password must end in FailedLoginException; any other outcome fails the test.
			new LoginContext("loom", new Subject(), new LoomCallbackHandler("super/admin", "wrong"), LOOM).login();
			fail("a wrong password is refused");
		} catch (FailedLoginException e) {
			// refused
		}
	}

	@Test
	public void aSamlCheckValueCountsOnlyWithTheSsoSaltSetting() throws Exception {
		bean(IdentityManagerImpl.class);
		// The secret is the Base64 of "Username:admin", then "&validation=" and a SHA-256 hex
		// digest over the user name, a salt and that Base64 part.
		String details = DatatypeConverter.printBase64Binary("Username:admin".getBytes());
		try {
			new LoginContext("loom", new Subject(), new LoomCallbackHandler("super/admin",
					details + "&validation=" + DigestUtils.sha256Hex("admin" + "SAML_VALIDATION_SALT" + details)), LOOM).login();
			fail("without the setting ssoSalt no check value is taken");
		} catch (FailedLoginException e) {
			// refused
		}
		DefaultConfiguration.getPropertyValue("ssoSalt");
		DefaultConfiguration.properties.setProperty("ssoSalt", "salt of this server");
		try {
			// With ssoSalt set, a digest over that same salt must log in; a FailedLoginException
			// here fails the test.
			new LoginContext("loom", new Subject(), new LoomCallbackHandler("super/admin",
					details + "&validation=" + DigestUtils.sha256Hex("admin" + "salt of this server" + details)), LOOM).login();
		} finally {
			// The setting is removed in finally so later tests run without it.
			DefaultConfiguration.properties.remove("ssoSalt");
		}
	}
}
