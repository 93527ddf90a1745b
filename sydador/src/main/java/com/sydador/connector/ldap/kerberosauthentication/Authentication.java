package com.sydador.connector.ldap.kerberosauthentication;

import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.log4j.Logger;

/**
 * This class use JAAS callbackHandler
 */
public final class Authentication {

    private static final Logger LOGGER = Logger.getLogger(Authentication.class);
    private Properties authProperties = null;

    private Authentication(Properties properties) {
        LoginContext lc = null;
        authProperties = properties;
        // Use the name of our JAAS config file
        System.setProperty("java.security.auth.login.config", "jaas.config");

        // switch on debug
        System.setProperty("debug", "true");

        try {
            // The properties set above apply to the whole JVM; "Auth" must name an entry in
            // jaas.config, resolved against the working directory.
            lc = new LoginContext("Auth", new SaCallbackHandler());
            // Attempt authentication
            // if we return with no exception, success!
            lc.login();
        } catch (Throwable le) {
            LOGGER.error("Authentication attempt failed" + le.getMessage());
            // Any Throwable, including errors, ends the process with status -1 instead of reaching
            // the caller.
            System.exit(-1);
        }
        // Reached only after a successful login, so lc is non-null and holds the authenticated
        // subject used below.
        LOGGER.info("Authenticated via GSS-API");

        // as the authenticated subject, open a jndi connection to the LDAP
        // directory using GSSAPI auth.
        Subject.doAs(lc.getSubject(), new Login());
    }

    /**
     * Class which connects to ldap server.
     */
    public class Login implements PrivilegedAction<Object> {

        public Object run() {
            performLogin();
            return null;
        }

        /**
         * Runs inside Subject.doAs, so the GSSAPI bind takes its Kerberos credentials from that
         * subject.
         */
        private void performLogin() {
            // no username / password required, the credentials come from the authenticated subject.
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            // A missing ldap_provider_url makes Hashtable.put throw NullPointerException, which
            // nothing here catches.
            env.put(Context.PROVIDER_URL, authProperties.getProperty("ldap_provider_url"));
            env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

            // create the InitialDirContext
            try {
                DirContext ctx = new InitialDirContext(env);
                // The context only proves the bind works; it is closed at once.
                ctx.close();
            } catch (NamingException e) {
                // A failed bind is only logged; run returns null either way.
                LOGGER.error("Authentication attempt failed" + e.getMessage());

            }
        }
    }
}
