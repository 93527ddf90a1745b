/*
 * Stand-in for de.easy.e3.comps.exceptions.SystemException (client library of the EASY ENTERPRISE archive, not served by any
 * registry). A checked failure of an archive call.
 */
package de.easy.e3.comps.exceptions;

public class SystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
