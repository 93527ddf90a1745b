/*
 * RemoteException subclass that, unlike the other exception types here, has no no-argument
 * constructor, so each instance is created with a message.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/***
 *<b>SaRMISearchFieldException</b> <br>
 * <p/>
 * 
 *  
 */
public class SaRMISearchFieldException extends RemoteException {

	private static final long serialVersionUID = -4443408034123155970L;

	public SaRMISearchFieldException(String s) {
		super(s);
	}

	public SaRMISearchFieldException(String s, Throwable ex) {
		super(s, ex);
	}

}
