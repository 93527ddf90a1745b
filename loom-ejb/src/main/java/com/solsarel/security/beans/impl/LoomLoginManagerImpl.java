/*
 * Looks up User entities through JPA for the login process: one finder matches email and password
 * together, another matches email alone, and a deprecated check reports whether the root user
 * record exists. Both finders follow the same steps. Null or empty input returns null without a
 * query, inputs are trimmed and bound as positional parameters, and a missing row is logged as a
 * warning and returned as null instead of an exception.
 */
package com.solsarel.security.beans.impl;

import com.solsarel.identity.entities.User;
import com.solsarel.security.beans.LoomLoginManager;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@PermitAll
public class LoomLoginManagerImpl implements LoomLoginManager {

	private Log logger = LogFactory.getLog(this.getClass());

	@Resource
	SessionContext context;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Override
	public User findUserByEmailAndPassword(String strEmailGot, String strPasswordGot) {
		// Stays null unless a row matches, so callers get null for missing, empty or unmatched
		// input.
		User result = null;
		if ((strEmailGot != null) && (strPasswordGot != null)
				&& !strEmailGot.equalsIgnoreCase("") && !strPasswordGot.equalsIgnoreCase("")) {
			String strQueryString = "SELECT user from User as user where user.email = ? AND user.password = ?";
			Query query = getEntityManager().createQuery(strQueryString);
			query.setParameter(1, strEmailGot.trim());
			query.setParameter(2, strPasswordGot.trim());
			try {
				// Only NoResultException is caught; any other persistence exception from
				// getSingleResult propagates to the caller.
				result = (User) query.getSingleResult();
			} catch (NoResultException e) {
				logger.warn("Error with Query: " + strQueryString, e);
			}
		}
		return result;
	}

	private EntityManager getEntityManager() {
		return entityManager;
	}

	@Deprecated
	@Override
	public Boolean isInited() {
		// Returns true only when a User row exists under the key held in User.lrootID.
		Object found = this.entityManager.find(User.class, User.lrootID);
		if (found != null) {
			return true;
		}
		return false;
	}

	@Override
	public User findUserByEmail(String strEmailGot) {
		User result = null;
		if ((strEmailGot != null) && !strEmailGot.equalsIgnoreCase("")) {
			String strQueryString = "SELECT user from User as user where user.email = ?";
			Query query = getEntityManager().createQuery(strQueryString);
			query.setParameter(1, strEmailGot.trim());
			try {
				result = (User) query.getSingleResult();
			} catch (NoResultException e) {
				logger.warn(strQueryString, e);
			}
		}
		return result;
	}
}
