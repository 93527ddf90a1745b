package org.jbpm.jpdl;

import org.jbpm.JbpmException;

/**
 * failure while reading a jPDL process definition or process archive.
 */
public class JpdlException extends JbpmException {

	private static final long serialVersionUID = 1L;

	/**
	 * For failures that have no underlying exception, such as a missing processdefinition.xml.
	 */
	public JpdlException(String message) {
		super(message);
	}

	public JpdlException(String message, Throwable cause) {
		super(message, cause);
	}
}
