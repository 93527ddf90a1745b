/*
 * Checks that getAccount reports the calling admin's username, the super client's label and the
 * administrator role that the class-level seeding gives the admin.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovia.rest.dto.UserDTO;

import org.junit.Test;

public class AccountJobsTest extends JobsTestBase {

	@Test
	public void meIsTheCallersAccountWithRolesAndClient() throws Exception {
		UserDTO me = controller(AccountController.class).getAccount();

		assertEquals("admin", me.getUsername());
		assertEquals("super", me.getClient().getLabel());
		assertTrue(me.getRoles().contains("administrator"));
	}
}
