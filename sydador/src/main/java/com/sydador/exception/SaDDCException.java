package com.sydador.exception;

/**
 * The DDC (document data class) is unknown or its definition does not fit.
 */
public class SaDDCException extends SaBasicException {

	/**
	 * A fixed value keeps serialized instances of this class readable across builds.
	 */
	private static final long serialVersionUID = 31673945850097L;

	public SaDDCException(String s) {
		super(s);
	}

	public SaDDCException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaDDCException(Throwable cause) {
		super(cause);
	}
}
