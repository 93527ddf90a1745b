package org.jbpm.identity;

/**
 * a group of the identity component, typed by its group type.
 */
public interface Group {

	/**
	 * The group type by which this group is classified.
	 */
	String getType();
}
