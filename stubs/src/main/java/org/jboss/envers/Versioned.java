/*
 * Stand-in for org.jboss.envers.Versioned (JBoss Envers 1.x, before it became part of
 * Hibernate): marks an entity or a property whose changes are kept as revisions.
 * VersionedAuditing lets hibernate-envers read it as its own @Audited.
 */
package org.jboss.envers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
public @interface Versioned {
}
