/*
 * Three constructors hand a message, a message with cause, or a cause alone on to the matching
 * SaBasicException constructor.
 */
package com.sydador.exception;

/**
 * A query failed on the server's database.
 */
public class SaDBException extends SaBasicException {

	private static final long serialVersionUID = 33244725299507L;

	public SaDBException(String s) {
		super(s);
	}

	public SaDBException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaDBException(Throwable cause) {
		super(cause);
	}
}
