/*
 * Stand-in for org.jboss.envers.exception.NotVersionedException (JBoss Envers 1.x, before it
 * became part of Hibernate): thrown by the VersionsReader stand-in for an entity that
 * hibernate-envers does not audit.
 */
package org.jboss.envers.exception;

public class NotVersionedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotVersionedException(String message, Throwable cause) {
		super(message, cause);
	}
}
