package com.sydador.exception;

/**
 * Abstract Exception superclass for all Sydador ECM API exceptions
 */
public abstract class SaBasicException extends Exception {

	/**
	 * Constructor.
	 * 
	 * @param cause A Throwable exception
	 */
	public SaBasicException(Throwable cause) {
		// Subclasses must pick one of these constructors, since no no-argument constructor exists.
		super(cause);
	}

	/**
	 * Constructor.
	 * 
	 * @param s A string
	 */
	public SaBasicException(String s) {
		super(s);
	}

	/**
	 * Constructor.
	 * 
	 * @param s A string
	 * @param cause A throwable exception
	 */
	public SaBasicException(String s, Throwable cause) {
		super(s, cause);
	}
}
