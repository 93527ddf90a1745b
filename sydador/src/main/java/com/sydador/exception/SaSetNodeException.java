/*
 * Extends SaJCRException, not SaBasicException directly, so a handler catching SaJCRException also
 * catches a failed node write.
 */
package com.sydador.exception;

/**
 * A node could not be written.
 */
public class SaSetNodeException extends SaJCRException {

	private static final long serialVersionUID = 25032386529875L;

	public SaSetNodeException(String s) {
		super(s);
	}

	public SaSetNodeException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaSetNodeException(Throwable cause) {
		super(cause);
	}
}
