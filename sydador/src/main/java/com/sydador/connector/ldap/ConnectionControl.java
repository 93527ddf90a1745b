package com.sydador.connector.ldap;

import javax.naming.ldap.Control;

/**
 * Connection request control for the LDAP bind: asks for fast bind (Active Directory's
 * LDAP_SERVER_FAST_BIND_OID), which only checks the credentials. It is not critical, so a
 * directory without fast bind does an ordinary bind.
 */
public class ConnectionControl implements Control {

	private static final long serialVersionUID = -1505580296826417346L;

	/** LDAP_SERVER_FAST_BIND_OID */
	public static final String OID = "1.2.840.113556.1.4.1781";

	public String getID() {
		return OID;
	}

	public boolean isCritical() {
		return false;
	}

	public byte[] getEncodedValue() {
		// Returns null because the control carries no value; the OID alone requests fast bind.
		return null;
	}
}
