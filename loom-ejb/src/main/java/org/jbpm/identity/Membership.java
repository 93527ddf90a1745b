package org.jbpm.identity;

/**
 * membership of a user in a group of the identity component.
 */
public interface Membership {

	/**
	 * The group this membership places its user in.
	 */
	Group getGroup();
}
