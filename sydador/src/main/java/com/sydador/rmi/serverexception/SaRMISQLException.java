/*
 * RemoteException subclass that adds only a type; its no-argument constructor leaves both message
 * and cause null.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMISQLException</b> <br>
 * <p/>
 * 
 *  
 */
public class SaRMISQLException extends RemoteException {

	private static final long serialVersionUID = -2874660596189453751L;

	public SaRMISQLException() {
		super();
	}

	public SaRMISQLException(String s) {
		super(s);
	}

	public SaRMISQLException(String s, Throwable ex) {
		super(s, ex);
	}

}
