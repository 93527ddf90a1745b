package com.sydador.exception;

/**
 * A search names a field the DDC does not have.
 */
public class SaSearchFieldException extends SaBasicException {

	/**
	 * This is not a SaJCRException subclass, so a catch of SaJCRException does not catch it.
	 */
	private static final long serialVersionUID = 12668326572111L;

	public SaSearchFieldException(String s) {
		super(s);
	}

	public SaSearchFieldException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaSearchFieldException(Throwable cause) {
		super(cause);
	}
}
