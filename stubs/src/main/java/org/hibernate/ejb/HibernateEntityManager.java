/*
 * Stand-in for org.hibernate.ejb.HibernateEntityManager (Hibernate EntityManager up to 5.1,
 * gone since Hibernate 5.2): the same contract, an EntityManager that hands out its
 * Hibernate Session, now org.hibernate.jpa.HibernateEntityManager of Hibernate 5.3.
 */
package org.hibernate.ejb;

public interface HibernateEntityManager extends org.hibernate.jpa.HibernateEntityManager {
}
