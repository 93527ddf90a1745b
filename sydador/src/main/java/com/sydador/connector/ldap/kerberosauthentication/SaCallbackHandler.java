package com.sydador.connector.ldap.kerberosauthentication;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler of the Kerberos login ("Auth" entry of jaas.config). The credentials come
 * from the ticket cache or keytab that jaas.config names; the handler only answers the name,
 * with the login module's default or else the user running the program.
 */
public class SaCallbackHandler implements CallbackHandler {

	/**
	 * Every callback must be a NameCallback. The first one of any other kind aborts the login with
	 * UnsupportedCallbackException, even if earlier names were already set.
	 */
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				NameCallback nameCallback = (NameCallback) callback;
				// This is null when the login module offers no default name.
				String name = nameCallback.getDefaultName();
				nameCallback.setName(name != null ? name : System.getProperty("user.name"));
			} else {
				throw new UnsupportedCallbackException(callback, "No password is asked for; use a ticket cache or keytab.");
			}
		}
	}
}
