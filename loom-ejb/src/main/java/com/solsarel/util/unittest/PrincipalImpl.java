package com.solsarel.util.unittest;

import org.jboss.security.SimplePrincipal;

/**
 * The caller of a bean in unit tests (see InjectionHelper): a name, "client/user" or "user" of the super
 * client, as the login module of the server gives it (IdentityManager.getCurrentUser).
 */
public class PrincipalImpl extends SimplePrincipal {

	private static final long serialVersionUID = 2794146365239164372L;

	/**
	 * The name is kept exactly as given; nothing here checks the "client/user" form.
	 */
	public PrincipalImpl(String name) {
		super(name);
	}
}
