/*
 * RemoteException subclass that callers can catch separately; message and optional cause are
 * handled entirely by the parent.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMISetNodeException</b>
 * <br>
 *
 */
public class SaRMISetNodeException extends RemoteException {

	private static final long serialVersionUID = 5929256649871966974L;

	public SaRMISetNodeException() {
		super();
	}

	public SaRMISetNodeException(String s) {
		super(s);
	}

	public SaRMISetNodeException(String s, Throwable ex) {
		super(s, ex);
	}

}
