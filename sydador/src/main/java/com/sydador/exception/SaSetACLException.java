package com.sydador.exception;

/**
 * The ACL of a node could not be set.
 */
public class SaSetACLException extends SaBasicException {

	/**
	 * This extends SaBasicException directly, so SaJCRException handlers do not catch ACL
	 * failures.
	 */
	private static final long serialVersionUID = 24786679379157L;

	public SaSetACLException(String s) {
		super(s);
	}

	public SaSetACLException(String s, Throwable cause) {
		super(s, cause);
	}

	public SaSetACLException(Throwable cause) {
		super(cause);
	}
}
