/*
 * Authenticates a user by opening an LDAP context through JNDI with a simple bind. The factory
 * class and provider URL come from a Properties object. getInstance creates one instance lazily
 * and stores the properties in a static field. Later calls return that instance and do not use the
 * properties passed to them. authenticate reads the stored properties on every call and returns
 * the open context to the caller.
 */
package com.sydador.connector.ldap;

import com.sydador.exception.SaSystemException;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Use an instance of this class to authenticate a user using an LDAP server.
 */
public final class SaLDAPAuthenticator {

    private static final Logger LOGGER = Logger.getLogger(SaLDAPAuthenticator.class);
    /**
     * Used only as the initial capacity of the environment table; five entries are put into it.
     */
    private static final int ENV_SIZE = 11;
    private static Properties sProperties;
    private static SaLDAPAuthenticator instance = null;

    private SaLDAPAuthenticator(Properties props) {

        sProperties = props;
    }

    public static SaLDAPAuthenticator getInstance(Properties props) {
        if (instance == null) {
            instance = new SaLDAPAuthenticator(props);
        }
        return instance;
    }

    /**
     * Authenticate a user using the LDAP server.
     *
     * @param name - userName
     * @param password - password
     * @return LdapContext
     * @throws SaSystemException in case of error
     */
    public DirContext authenticate(String name, char[] password) throws SaSystemException {
        String factoryClass = sProperties.getProperty("ldap_factory");
        // A missing or empty ldap_factory falls back to the JDK's built-in LDAP context factory.
        if (factoryClass == null || factoryClass.length() == 0) {
            factoryClass = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        String providerURL = sProperties.getProperty("ldap_provider_url");
        try {
            // A missing provider URL and a null or empty password are both rejected as
            // SaSystemException before any connection is attempted.
            if (providerURL == null || providerURL.length() == 0) {
                throw new SaSystemException(" ldap_provider_url not found ");
            }
            if (password == null || password.length == 0) {
                throw new SaSystemException(" Error authenticate Invalid password ");
            }
            Hashtable<String, String> env = new Hashtable<String, String>(ENV_SIZE);
            env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClass);
            env.put(Context.PROVIDER_URL, providerURL);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            assert name != null;
            env.put(Context.SECURITY_PRINCIPAL, name);
            env.put(Context.SECURITY_CREDENTIALS, new String(password));
            // The same control array is passed when the context is created and again to reconnect,
            // so it is sent as a connection request control.
            Control[] connCtls = new Control[]{new ConnectionControl()};
            LdapContext ctx = new InitialLdapContext(env, connCtls);
            ctx.reconnect(connCtls);
            LOGGER.debug("Authentication for user " + name + " successfull.");
            return ctx;
        } catch (NamingException e) {
            LOGGER.error("Error authenticate user " + name, e);
            throw new SaSystemException(" Error authenticate user : ", e);
        }
    }
}
