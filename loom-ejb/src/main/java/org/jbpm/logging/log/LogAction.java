package org.jbpm.logging.log;

/**
 * what a logged change did to its object.
 */
public enum LogAction {
	/**
	 * The kind of change a log entry records.
	 */
	CREATE, UPDATE, DELETE
}
