package com.sydador.exception;

/**
 * The content of a node could not be written.
 */
public class SaSetContentException extends SaJCRException {

	/**
	 * This extends SaJCRException, so a catch of SaJCRException also catches content-write
	 * failures.
	 */
	private static final long serialVersionUID = 14776751196217L;

	public SaSetContentException(String s) {
		super(s);
	}

	public SaSetContentException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaSetContentException(Throwable cause) {
		super(cause);
	}
}
