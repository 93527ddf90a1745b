/*
 * Stand-in for de.easy.e3.comps.exceptions.BusinessComponentsException (client library of the EASY ENTERPRISE archive, not served by any
 * registry). A checked failure of an archive call.
 */
package de.easy.e3.comps.exceptions;

public class BusinessComponentsException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessComponentsException(String message) {
		super(message);
	}

	public BusinessComponentsException(String message, Throwable cause) {
		super(message, cause);
	}
}
