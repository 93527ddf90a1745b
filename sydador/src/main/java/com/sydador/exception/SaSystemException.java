package com.sydador.exception;

/**
 * Connection, configuration or any other failure without a more specific type.
 */
public class SaSystemException extends SaBasicException {

	/**
	 * This extends SaBasicException directly, so none of the other exception types here catches
	 * it.
	 */
	private static final long serialVersionUID = 17745479179713L;

	public SaSystemException(String s) {
		super(s);
	}

	public SaSystemException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaSystemException(Throwable cause) {
		super(cause);
	}
}
