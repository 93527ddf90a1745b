/*
 * Stand-in for org.jboss.envers.VersionsReaderFactory (JBoss Envers 1.x, not served in that
 * form): hands on to hibernate-envers' AuditReaderFactory.
 */
package org.jboss.envers;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.exception.NotAuditedException;
import org.jboss.envers.exception.NotVersionedException;

public class VersionsReaderFactory {

	private VersionsReaderFactory() {
	}

	/** a reader over the versions stored by hibernate-envers for this entity manager's unit */
	public static VersionsReader get(EntityManager entityManager) {
		final AuditReader auditReader = AuditReaderFactory.get(entityManager);
		return new VersionsReader() {

			public <T> T find(Class<T> cls, Object primaryKey, Number revision) {
				try {
					return auditReader.find(cls, primaryKey, revision);
				} catch (NotAuditedException e) {
					throw new NotVersionedException(e.getMessage(), e);
				}
			}

			public List<Integer> getRevisions(Class<?> cls, Object primaryKey) {
				try {
					List<Integer> revisions = new ArrayList<Integer>();
					for (Number n : auditReader.getRevisions(cls, primaryKey)) {
						revisions.add(n.intValue());
					}
					return revisions;
				} catch (NotAuditedException e) {
					throw new NotVersionedException(e.getMessage(), e);
				}
			}
		};
	}
}
