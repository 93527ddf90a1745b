package com.solsarel.servlets;

import com.solsarel.util.InitDB;

import javax.naming.Context;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Servlets called with mock requests as the admin of the super client InitDB seeds; the beans they
 * look up are bound in TestNaming, built by InjectionHelper (behind the licence check).
 */
public abstract class ServletTestBase {

	protected static final String ADMIN = "admin@super.clients.example";

	@BeforeClass
	public static void seedSuperClient() throws Exception {
		new InitDB().createSuperClient();
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
	}

	@After
	public void unbind() {
		TestNaming.BOUND.clear();
	}
}
