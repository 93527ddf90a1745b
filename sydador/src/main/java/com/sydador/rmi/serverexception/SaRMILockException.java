/*
 * Distinct RemoteException type; its two-argument constructor keeps the underlying cause attached
 * when the exception is sent to the remote caller.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMILockException</b>
 * <br>
 *
 */
public class SaRMILockException extends RemoteException {

	private static final long serialVersionUID = 821710906932644746L;

	public SaRMILockException() {
		super();
	}

	public SaRMILockException(String s) {
		super(s);
	}

	public SaRMILockException(String s, Throwable ex) {
		super(s, ex);
	}

}
