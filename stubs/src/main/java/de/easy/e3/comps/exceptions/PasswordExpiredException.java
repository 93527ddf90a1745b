/*
 * Stand-in for de.easy.e3.comps.exceptions.PasswordExpiredException (client library of the EASY ENTERPRISE archive, not served by any
 * registry).
 */
package de.easy.e3.comps.exceptions;

public class PasswordExpiredException extends BusinessComponentsException {

	private static final long serialVersionUID = 1L;

	public PasswordExpiredException(String message) {
		super(message);
	}
}
