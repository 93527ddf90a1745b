/*
 * Stand-in for org.jboss.envers.VersionsReader (JBoss Envers 1.x, not served in that form):
 * reads the stored versions of an entity through hibernate-envers' AuditReader.
 */
package org.jboss.envers;

import java.util.List;

import org.jboss.envers.exception.NotVersionedException;

public interface VersionsReader {

	/** the entity as it was at the revision, or null when it did not exist then */
	<T> T find(Class<T> cls, Object primaryKey, Number revision)
			throws IllegalArgumentException, NotVersionedException, IllegalStateException;

	/** the revision numbers at which the entity changed, oldest first */
	List<Integer> getRevisions(Class<?> cls, Object primaryKey)
			throws IllegalArgumentException, NotVersionedException, IllegalStateException;
}
