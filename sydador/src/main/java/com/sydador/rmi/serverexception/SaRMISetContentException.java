/*
 * RemoteException subclass with no extra state; every constructor delegates directly to the
 * parent.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMISetContentException</b> <br>
 * 
 *  
 */
public class SaRMISetContentException extends RemoteException {

	/**
	 * Fixed so that serialized instances stay compatible between client and server.
	 */
	private static final long serialVersionUID = 946301617424678069L;

	public SaRMISetContentException() {
		super();
	}

	public SaRMISetContentException(String s) {
		super(s);
	}

	public SaRMISetContentException(String s, Throwable ex) {
		super(s, ex);
	}

}
