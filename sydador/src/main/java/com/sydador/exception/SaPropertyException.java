package com.sydador.exception;

/**
 * A property of a node is missing or has a wrong value.
 */
public class SaPropertyException extends SaJCRException {

	/**
	 * This extends SaJCRException, so a catch of SaJCRException also catches property failures.
	 */
	private static final long serialVersionUID = 34372087426138L;

	public SaPropertyException(String s) {
		super(s);
	}

	public SaPropertyException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaPropertyException(Throwable cause) {
		super(cause);
	}
}
