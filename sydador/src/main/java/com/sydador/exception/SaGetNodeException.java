package com.sydador.exception;

/**
 * A node or its content could not be read.
 */
public class SaGetNodeException extends SaJCRException {

	/**
	 * This extends SaJCRException, so handlers that catch SaJCRException also receive this
	 * failure.
	 */
	private static final long serialVersionUID = 28759545258790L;

	public SaGetNodeException(String s) {
		super(s);
	}

	public SaGetNodeException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaGetNodeException(Throwable cause) {
		super(cause);
	}
}
