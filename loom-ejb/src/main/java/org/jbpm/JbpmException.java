/*
 * Unchecked, so engine methods can throw it without declaring it; the constructors take a message,
 * a cause, or both.
 */
package org.jbpm;

/**
 * runtime failure of the process engine.
 */
public class JbpmException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JbpmException(String message) {
		super(message);
	}

	public JbpmException(String message, Throwable cause) {
		super(message, cause);
	}

	public JbpmException(Throwable cause) {
		super(cause);
	}
}
