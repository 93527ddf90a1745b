package com.sydador.connector.rmi;

import com.sydador.connector.ldap.SaLDAPAuthenticator;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Simple connector class that can be used to talk to Sydador.
 * 
 */
public class SaConnector extends SaRMIClientCommandImpl {

	private static Logger classLogger = Logger.getLogger(SaConnector.class);
	/**
	 * the properties we have loaded
	 */
	private Properties props = null;

	/**
	 * the ldap authenticator
	 */
	private SaLDAPAuthenticator auth = null;

	/**
	 * 
	 * @param sysConnector
	 *            system application the settings are loaded from
	 * @throws RemoteException
	 * @throws NotBoundException
	 */
	public SaConnector(SaRMISystemApplication sysConnector) throws RemoteException, NotBoundException {

		classLogger.debug("Starting connector");
		props = sysConnector.loadSettings();
		// LDAP authentication is set up only when a non-empty ldap_provider_url is configured;
		// otherwise auth stays null.
		if (props.getProperty("ldap_provider_url", "").length() > 0) {
			auth = SaLDAPAuthenticator.getInstance(props);
		}
		classLogger.debug("Starting done");

	}

	/**
	 * get the current ldap-authentication
	 * 
	 * @return the ldap authenticator, or null if no ldap provider is configured
	 */
	public SaLDAPAuthenticator getAuthenticator() {
		return auth;
	}

	/**
	 * get the current commitmode
	 * 
	 * @return the current commitmode
	 */
	public int getCommitMode() {
		// Valid range is 1 to 4; a missing, non-numeric or out-of-range value yields 1.
		if (props.containsKey("commitmode")) {
			String val = props.getProperty("commitmode");
			int result;
			try {
				result = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				return 1;
			}
			if (result < 1 || result > 4) {
				return 1;
			}
			return result;
		}
		return 1;
	}

	/**
	 * get the current delete mode
	 * 
	 * @return delete mode
	 */
	public int getDeleteMode() {
		// Valid range is 0 to 2; a missing, non-numeric or out-of-range value yields 2.
		if (props.containsKey("deletemode")) {
			String val = props.getProperty("deletemode");
			int result;
			try {
				result = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				return 2;
			}
			if (result < 0 || result > 2) {
				return 2;
			}
			return result;
		}
		return 2;
	}

}
