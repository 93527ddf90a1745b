/*
 * When a cause is passed through the two-argument constructor, RemoteException's getMessage
 * appends the nested exception's text to the message.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMIPropertyException</b>
 * <br>
 *
 */
public class SaRMIPropertyException extends RemoteException {

	private static final long serialVersionUID = 2068814044555565932L;

	public SaRMIPropertyException() {
		super();
	}

	public SaRMIPropertyException(String s) {
		super(s);
	}

	public SaRMIPropertyException(String s, Throwable ex) {
		super(s, ex);
	}

}
