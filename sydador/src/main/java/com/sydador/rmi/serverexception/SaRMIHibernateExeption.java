/*
 * Carries an optional message and cause through RemoteException unchanged; only the type sets it
 * apart from its parent.
 */
package com.sydador.rmi.serverexception;

import java.rmi.RemoteException;

/**
 * <b>SaRMIHibernateExeption</b>
 * <br>
 *
 */
public class SaRMIHibernateExeption extends RemoteException {

	private static final long serialVersionUID = -8871098544635150861L;

	public SaRMIHibernateExeption() {
		super();
	}

	public SaRMIHibernateExeption(String s) {
		super(s);
	}

	public SaRMIHibernateExeption(String s, Throwable ex) {
		super(s, ex);
	}

}
