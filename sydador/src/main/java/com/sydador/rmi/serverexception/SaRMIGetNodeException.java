/*
 * RemoteException subclass whose constructors only delegate to the parent.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMIGetNodeException</b> <br>
 * 
 *  
 */
public class SaRMIGetNodeException extends RemoteException {

	/**
	 * Fixed so that client and server agree on the serialized form when the exception crosses the
	 * RMI boundary.
	 */
	private static final long serialVersionUID = 8966030817078018980L;

	public SaRMIGetNodeException() {
		super();
	}

	public SaRMIGetNodeException(String s) {
		super(s);
	}

	public SaRMIGetNodeException(String s, Throwable ex) {
		super(s, ex);
	}

}
