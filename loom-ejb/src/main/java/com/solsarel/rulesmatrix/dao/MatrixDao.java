/*
 * Stateless data access for matrices and other entities through the Hibernate Session behind the
 * JPA EntityManager. Matrix queries are limited to the current client supplied by IdentityManager,
 * and getAll is further limited to the caller's groups. The generic get methods look up any entity
 * class by its id property. The write methods pass objects straight to the matching Session call.
 */
package com.solsarel.rulesmatrix.dao;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.rulesmatrix.entities.Matrix;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain("loom")
public class MatrixDao {

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager em;

    @EJB
    private IdentityManager im;

    @SuppressWarnings("unchecked")
    public List<Matrix> getAll() {
	List<Group> myGroups = im.getCurrentGroups();
	if (!myGroups.isEmpty()) {
	    Session session = (Session) em.getDelegate();
	    Criterion clientCrit = Restrictions.eq("client", im.getCurrentClient());
	    Criterion ownerCrit = Restrictions.in("owner", myGroups.toArray());
	    return session.createCriteria(Matrix.class).add(clientCrit).add(ownerCrit).list();
	}
	return null;
    }

    /**
     * setMaxResults(1) keeps uniqueResult from failing when several rows share the id. It returns
     * null when none match, and the cast lets a typed result come back without a warning.
     */
    public <E> E get(Class<E> clazz, long id) {
	Session session = (Session) em.getDelegate();
	return clazz.cast( session.createCriteria(clazz)
		.add(Restrictions.eq("id", id))
		.setMaxResults(1).uniqueResult());
    }

    @SuppressWarnings("unchecked")
    public <E> List<E> get(Class<?> clazz, List<Long> ids) {
	// An empty id list returns an empty list without querying, so no empty IN clause is ever
	// built.
	if (!ids.isEmpty()) {
	    Session session = (Session) em.getDelegate();
	    Criterion idCrit = Restrictions.in("id", ids.toArray());
	    return session.createCriteria(clazz).add(idCrit).list();
	}
	return new ArrayList<E>();
    }

    public Matrix getByName(String matrixName) {
	// An empty name returns null without a query. Otherwise it returns the first matrix with that
	// name in the current client, or null.
	if (!matrixName.isEmpty()) {
	    Session session = (Session) em.getDelegate();
	    Criterion clientCrit = Restrictions.eq("client", im.getCurrentClient());
	    Criterion nameCrit = Restrictions.eq("name", matrixName);
	    return (Matrix) session.createCriteria(Matrix.class).add(clientCrit).add(nameCrit)
		    .setMaxResults(1).uniqueResult();
	}
	return null;
    }

    public void persist(Object obj) {
	Session session = (Session) em.getDelegate();
	session.persist(obj);
    }

    public void merge(Object obj) {
	Session session = (Session) em.getDelegate();
	session.merge(obj);
    }

    /**
     * Hibernate inserts a transient object and updates a detached one, so the import can pass
     * newly built matrices and rows here.
     */
    public void saveOrUpdate(Object obj) {
	Session session = (Session) em.getDelegate();
	session.saveOrUpdate(obj);
    }

    public void delete(Object obj) {
	Session session = (Session) em.getDelegate();
	session.delete(obj);
    }

    public Client getCurrentClient() {
	return im.getCurrentClient();
    }

}
