/*
 * Holds one reading problem: a severity level, a description and an optional cause. A smaller
 * level number means a more severe problem. toString renders the problem as "[LEVEL] description".
 */
package org.jbpm.jpdl.xml;

import java.io.Serializable;

/**
 * a problem found while reading a process definition.
 */
public class Problem implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int LEVEL_FATAL = 1;
	public static final int LEVEL_ERROR = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_INFO = 4;

	private final int level;
	private final String description;
	/**
	 * Null when the two-argument constructor is used.
	 */
	private Throwable exception;

	public Problem(int levelGot, String descriptionGot) {
		level = levelGot;
		description = descriptionGot;
	}

	public Problem(int levelGot, String descriptionGot, Throwable exceptionGot) {
		this(levelGot, descriptionGot);
		exception = exceptionGot;
	}

	public int getLevel() {
		return level;
	}

	public String getDescription() {
		return description;
	}

	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		// The LEVEL_ constants 1 to 4 index this array directly; slot 0 is not used by any of
		// them.
		String[] levels = { "", "FATAL", "ERROR", "WARNING", "INFO" };
		return "[" + levels[level] + "] " + description;
	}
}
