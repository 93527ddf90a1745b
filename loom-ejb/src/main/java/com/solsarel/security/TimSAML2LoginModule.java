/*
 * Extends the PicketLink SAML2 login module, logging at warn level and replacing the role sets it
 * reports. Login is delegated to the parent and the resulting identity is logged on success. The
 * role sets are fixed: a CallerPrincipal group holding the identity and a Roles group holding only
 * "authenticated".
 */
package com.solsarel.security;

import java.security.acl.Group;

import javax.security.auth.login.LoginException;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.picketlink.identity.federation.bindings.jboss.auth.SAML2LoginModule;

public class TimSAML2LoginModule extends SAML2LoginModule {

	@Override
	public boolean login() throws LoginException {
		boolean res = super.login();
		log.warn("TimSAML2LoginModule.login");
		if(res) {
			log.warn(getIdentity().getClass().getName());
			log.warn(getIdentity().getName());
		}
		return res;
	}

    @Override
	protected Group[] getRoleSets() throws LoginException
	{
		log.warn("TimSAML2LoginModule.getRoleSets");

		// When there is no identity, the array is returned with both slots left null.
		Group[] roleSets = new Group[2];

		if (getIdentity() != null)
		{
			roleSets[0] = new SimpleGroup("CallerPrincipal");
			roleSets[0].addMember(getIdentity());

			roleSets[1] = new SimpleGroup("Roles");
			roleSets[1].addMember(new SimplePrincipal("authenticated"));
		}

		return roleSets;
	}

}
