/*
 * RemoteException subclass whose three constructors delegate unchanged to the parent, so the type
 * itself is the only information it adds.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMISetACLException</b> <br>
 * 
 *  
 */
public class SaRMISetACLException extends RemoteException {

	private static final long serialVersionUID = 8966030817078018980L;

	public SaRMISetACLException() {
		super();
	}

	public SaRMISetACLException(String s) {
		super(s);
	}

	public SaRMISetACLException(String s, Throwable ex) {
		super(s, ex);
	}

}
