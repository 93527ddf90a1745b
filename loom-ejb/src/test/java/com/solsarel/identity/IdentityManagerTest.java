/*
 * Tests user management in IdentityManagerImpl against clients that each test creates. Each test
 * makes a client with SystemManagerImpl, commits, and then gets the bean acting as that client's
 * admin. The tests cover the member role a new user receives and the refusal once the client's
 * user limit is reached, the permission list of a user, and engine users whose passwords differ
 * per client and then work for a real login.
 */
package com.solsarel.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solsarel.CoreTestBase;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.beans.impl.JBossLoginContextFactory;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.InjectionHelper;

import java.util.Locale;

import javax.security.auth.login.LoginContext;

import org.junit.Test;

/**
 * Users and the user limits (IdentityManager).
 */
public class IdentityManagerTest extends CoreTestBase {

	@Test
	public void aNewUserIsAMemberAndTheClientsUserLimitRefusesMore() throws Exception {
		String name = unique("lim");
		bean(SystemManagerImpl.class).createClient(name);
		commit();

		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class, name + "/admin");
		// With -1 as the maximum, the creation of alice below is expected to succeed, so the limit
		// only matters in the second half.
		client(name).getClientProfile().setMaxUserCount(-1L);
		User alice = identityManager.createUser("alice", "alice@" + name + ".example", "pw", Locale.GERMAN);
		boolean member = false;
		// The |= keeps the flag true once any role named member has been seen, whatever order
		// getRoles returns.
		for (Role role : alice.getRoles()) {
			member |= "member".equals(role.getName());
		}
		assertTrue(member);
		assertEquals(name, alice.getClient().getName());
		commit();

		identityManager = bean(IdentityManagerImpl.class, name + "/admin");
		// The limit is set to the client's current count of non-archived users, so the client is
		// exactly full. For example, a count of 3 gives a limit of 3, and one more user must be
		// refused.
		Long count = (Long) InjectionHelper.entityManager.createQuery("select count(u) from User u where u.client = :c and u.archive = false")
				.setParameter("c", client(name)).getSingleResult();
		client(name).getClientProfile().setMaxUserCount(count);
		try {
			identityManager.createUser("bob", "bob@" + name + ".example", "pw", Locale.GERMAN);
			fail("the user limit of the client is reached");
		} catch (LoomException e) {
			// The message is also the assertion text, so a refusal for another reason shows what
			// was actually thrown.
			assertTrue(e.getMessage(), e.getMessage().contains("no licence to create a new user"));
		}
	}

	@Test
	public void thePermissionsOfAUserAreListed() throws Exception {
		String name = unique("perm");
		bean(SystemManagerImpl.class).createClient(name);
		commit();

		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class, name + "/admin");
		User admin = identityManager.getUserByNameAndClient("admin", client(name));
		assertNotNull(identityManager.getPermissionsForIdentity(admin.getId()));
	}

	@Test
	public void engineUsersOfTwoClientsHaveDifferentPasswords() throws Exception {
		String first = unique("eng");
		String second = unique("eng");
		bean(SystemManagerImpl.class).createClient(first);
		bean(SystemManagerImpl.class).createClient(second);
		commit();

		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		String password = identityManager.checkEngineUser(client(first)).getPassword();
		assertNotNull(password);
		// Each client gets its own engine user from checkEngineUser, and the second password must
		// differ from the first.
		assertTrue(password, !password.equals(identityManager.checkEngineUser(client(second)).getPassword()));
		// The commit comes before the login so the engine user and its password are stored by the
		// time the login checks them.
		commit();

		// the engine logs in with the stored password, as ContextManager does
		LoginContext loginContext = JBossLoginContextFactory.createLoginContext(first + "/" + SystemManagerImpl.DEFAULT_ENGINE_USER, password);
		loginContext.login();
		loginContext.logout();
	}
}
