/*
 * RemoteException subclass with no state of its own; its three constructors pass message and cause
 * straight to the superclass, so RMI callers can catch this type separately.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMIAuthenticationException</b>
 * <br>
 *
 */
public class SaRMIAuthenticationException extends RemoteException {

	private static final long serialVersionUID = -5205535760512245319L;

	public SaRMIAuthenticationException() {
		super();
	}

	public SaRMIAuthenticationException(String s) {
		super(s);
	}

	public SaRMIAuthenticationException(String s, Throwable ex) {
		super(s, ex);
	}

}
