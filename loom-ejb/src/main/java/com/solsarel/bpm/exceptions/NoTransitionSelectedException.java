package com.solsarel.bpm.exceptions;

import com.solsarel.base.LoomException;

public class NoTransitionSelectedException extends LoomException {

	/**
	 * This carries the same serialVersionUID value as GenericException.
	 */
	private static final long serialVersionUID = 9103795790897311573L;

	/**
	 * This exception is thrown, if no transition has been provided or is not existing in
	 * process definition.
	 */
	public NoTransitionSelectedException() {
	}

	/**
	 * This exception is thrown, if no transition has been provided or is not existing in
	 * process definition.
	 */
	public NoTransitionSelectedException(String strMessageGot) {
		// The message is passed unchanged to LoomException.
		super(strMessageGot);
	}

	/**
	 * This exception is thrown, if no transition has been provided or is not existing in
	 * process definition.
	 */
	public NoTransitionSelectedException(Throwable throwableGot) {
		// The cause is kept by LoomException so the original stack trace is not lost.
		super(throwableGot);
	}

}
