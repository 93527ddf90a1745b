/*
 * Stand-in for de.easy.e3.comps.exceptions.DocumentNotFoundException (client library of the EASY ENTERPRISE archive, not served by any
 * registry).
 */
package de.easy.e3.comps.exceptions;

public class DocumentNotFoundException extends BusinessComponentsException {

	private static final long serialVersionUID = 1L;

	public DocumentNotFoundException(String message) {
		super(message);
	}
}
