package com.sydador.exception;

/**
 * A node could not be locked or unlocked.
 */
public class SaLockException extends SaBasicException {

	/**
	 * This is not a SaJCRException subclass, so handlers for the JCR layer do not catch lock
	 * failures.
	 */
	private static final long serialVersionUID = 7136313651201L;

	public SaLockException(String s) {
		super(s);
	}

	public SaLockException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaLockException(Throwable cause) {
		super(cause);
	}
}
