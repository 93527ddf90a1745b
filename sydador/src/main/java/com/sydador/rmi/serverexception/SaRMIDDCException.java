/*
 * RemoteException subclass with no fields of its own, so it differs from its parent only by type,
 * which callers can catch on its own.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMIDDCException</b>
 * <br>
 *
 */
public class SaRMIDDCException extends RemoteException {

	private static final long serialVersionUID = -2503348788680341772L;

	public SaRMIDDCException() {
		super();
	}

	public SaRMIDDCException(String s) {
		super(s);
	}

	public SaRMIDDCException(String s, Throwable ex) {
		super(s, ex);
	}

}
