package com.solsarel.mail.exception;

/**
 * Handles exception related to mail
 * 
 */
public class LoomMailException extends Exception {

	/**
	 * Creates a new LoomMailException
	 * 
	 * @param mess the exception message
	 */
	public LoomMailException(final String mess) {
		// Wraps a failure described only by a message.
		super(mess);
	}

	/**
	 * Creates a new LoomMailException
	 * 
	 * @param cause the exception cause
	 */
	public LoomMailException(final Exception cause) {
		// Wraps an underlying exception so its stack trace is kept as the cause.
		super(cause);
	}
}
