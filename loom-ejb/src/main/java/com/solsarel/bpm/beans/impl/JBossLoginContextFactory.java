package com.solsarel.bpm.beans.impl;

import com.solsarel.security.LoomCallbackHandler;
import com.solsarel.security.LoomLoginModule;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.security.ClientLoginModule;

/**
 * <p>Login contexts of the security domain "loom" for code that acts as another user (timer, engine and
 * query users): the JAAS entry "loom" when the JVM is configured with one, otherwise the password is checked
 * by {@link LoomLoginModule} and {@link ClientLoginModule} carries the identity on to the beans called in
 * the same thread.</p>
 */
public class JBossLoginContextFactory {

	public static final String strSECURITY_DOMAIN = "loom";

	/**
	 * @param strUserGot client/user
	 * @param strPasswordGot the password or its stored hash
	 * @return a login context; call login() on it
	 * @throws LoginException
	 */
	public static LoginContext createLoginContext(String strUserGot, String strPasswordGot) throws LoginException {
		LoomCallbackHandler callbackHandler = new LoomCallbackHandler(strUserGot, strPasswordGot);
		Configuration configuration = null;
		try {
			// getConfiguration throws SecurityException when no configuration loads; configuration
			// then stays null and the built-in entries below apply.
			configuration = Configuration.getConfiguration();
		} catch (SecurityException e) {
			// no JAAS configuration file: use the entries below
		}
		if (configuration != null && configuration.getAppConfigurationEntry(strSECURITY_DOMAIN) != null) {
			return new LoginContext(strSECURITY_DOMAIN, new Subject(), callbackHandler, configuration);
		}
		return new LoginContext(strSECURITY_DOMAIN, new Subject(), callbackHandler, new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, String> options = new HashMap<String, String>();
				// With "useFirstPass", the second module reuses the credentials the first one
				// stored in shared state rather than calling the handler again.
				options.put("password-stacking", "useFirstPass");
				Map<String, String> clientOptions = new HashMap<String, String>(options);
				// "multi-threaded" keeps the ClientLoginModule identity per thread, so concurrent
				// callers do not overwrite each other's identity.
				clientOptions.put("multi-threaded", "true");
				// Both modules are REQUIRED and run in this order: the password check comes first,
				// and login fails if either module fails.
				return new AppConfigurationEntry[] {
						new AppConfigurationEntry(LoomLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, options),
						new AppConfigurationEntry(ClientLoginModule.class.getName(), LoginModuleControlFlag.REQUIRED, clientOptions) };
			}
		});
	}
}
