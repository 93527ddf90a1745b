package com.sydador.exception;

/**
 * Superclass of the failures reading or writing a node (JCR layer).
 */
public class SaJCRException extends SaBasicException {

	/**
	 * Catching this type also catches the get-node, property, set-content and set-node failures.
	 */
	private static final long serialVersionUID = 4713566357198L;

	public SaJCRException(String s) {
		super(s);
	}

	public SaJCRException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaJCRException(Throwable cause) {
		super(cause);
	}
}
