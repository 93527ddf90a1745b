/*
 * Unchecked exception, so callers need not declare or catch it; each of the four constructors
 * passes its message and cause straight to RuntimeException.
 */
package com.solsarel.bpm.assignment;

public class ExpressionAssignmentException extends RuntimeException {
	/**
	 * Fixed serial version so serialized instances stay readable while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 7097271144464469756L;

	public ExpressionAssignmentException() {
		super();
	}

	/**
	 * @param message
	 */
	public ExpressionAssignmentException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ExpressionAssignmentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public ExpressionAssignmentException(Throwable cause) {
		super(cause);
	}

}
