package com.sydador.exception;

/**
 * The user is not logged in, the logon failed or the rights do not suffice.
 */
public class SaAuthenticationException extends SaBasicException {

	/**
	 * A fixed value keeps serialized instances compatible as long as the class shape stays
	 * unchanged.
	 */
	private static final long serialVersionUID = 11001264224177L;

	public SaAuthenticationException(String s) {
		super(s);
	}

	public SaAuthenticationException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaAuthenticationException(Throwable cause) {
		super(cause);
	}
}
