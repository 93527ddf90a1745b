/*
 * Checks the super tenant created when the test base initialises an empty database. If an
 * initialisation message is present, it must report success. The super client's admin must exist
 * with the hash of the configured initial password and must hold a role named super.
 */
package com.solsarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.security.MD5Helper;

import org.junit.Test;

/**
 * Bootstrap of the super tenant (LoomInitManager.doInitDB, run by CoreTestBase on an empty database).
 */
public class BootstrapTest extends CoreTestBase {

	@Test
	public void superClientHasItsAdministratorWithTheInitialPassword() throws Exception {
		// The message is checked only when the base left one.
		if (bootstrapAnswer != null) {
			assertTrue(bootstrapAnswer, bootstrapAnswer.startsWith("Identity initialization of BPM Suite was successful."));
		}
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		User admin = identityManager.getUserByNameAndClient("admin", client("super"));
		assertNotNull(admin);
		// The stored password is MD5Helper's hash of the initpass-super-admin property, not the
		// clear text.
		assertEquals(MD5Helper.getHash(DefaultConfiguration.getPropertyValue("initpass-super-admin")), admin.getPassword());
		boolean isSuper = false;
		for (Role role : admin.getRoles()) {
			// The flag is OR-ed over all roles, so it is true if any role is named super.
			isSuper |= "super".equals(role.getName());
		}
		assertTrue(isSuper);
	}
}
