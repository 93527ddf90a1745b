/*
 * Resolves login names to users and clients, builds the role group used for container
 * authorization, tracks login state and credentials, and records login events. Most methods build
 * on findUserByLoginName, which splits "client/user" style names, falls back to the configured
 * default client and runs a cached named query. getRoleSet gathers roles from the user, the user's
 * client and each membership's chain of parent groups through getRoles and findRolesRecursive. The
 * profile lookups wrap findUserByLoginName and return null on any failure. The client profile is a
 * proxy built from a list that puts the user's own client before the super client.
 */
package com.solsarel.security.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.entities.LoginEventLog;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfileInterface;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.util.proxy.PriorityListInvocationHandler;
import com.solsarel.util.security.MD5Helper;

import java.io.IOException;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.jboss.security.Base64Encoder;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;

@Stateless
public class LoomSecurityManagerImpl implements LoomSecurityManager {
	private Log logger = LogFactory.getLog(this.getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Resource
	private SessionContext sessionContext;

	@Override
	public User findUserByLoginName(String strLoginNameGot) {
		// Start time for the debug message that reports how long the lookup took.
		long timeStart = System.currentTimeMillis();
		User result = null;
		if (StringUtils.isNotEmpty(strLoginNameGot)) {
			Query query = null;
			strLoginNameGot = StringUtils.replaceOnce(strLoginNameGot, "%40", "@");
			String strClientName = strLoginNameGot;
			// The regex splits on "/", "|" or a backslash: "acme/jane" gives client "acme" and
			// user "jane". A single part, or three or more parts, falls to the else branch, which
			// takes the first part as the user name and uses the default client.
			String[] strClientUser = strLoginNameGot.split("[/|\\\\]");
			String strUserName = null;
			if (strClientUser.length == 2) {
				strClientName = strClientUser[0];
				strUserName = strClientUser[1];
			} else {
				strClientName = DefaultConfiguration.getPropertyValue("default-client");
				strUserName = strClientUser[0];
			}
			// The same value is bound to both userName and email, so the named query can match the
			// user by either field.
			query = entityManager.createNamedQuery("user.by.name.or.email.and.client")
					.setParameter("userName", strUserName).setParameter("email", strUserName)
					.setParameter("clientName", strClientName);
			// With at most one row returned, getSingleResult does not fail when several users
			// match by name and by email.
			query.setMaxResults(1);
			// The query result may come from Hibernate's query cache; CacheMode.GET reads cached
			// entries but does not add new ones.
			query.setHint("org.hibernate.cacheable", true);
			query.setHint("org.hibernate.cacheMode", CacheMode.GET);
			try {
				result = (User) query.getSingleResult();
			} catch (NoResultException e) {
				// The name "logout" yields null. Any other unmatched name raises a new
				// NoResultException that carries the login name.
				if (!"logout".equalsIgnoreCase(strLoginNameGot))
					throw new NoResultException("no rights for user " + strLoginNameGot);
			} catch (Exception e) {
				logger.warn("unknown Exception: Fehler beim User finden: " + strLoginNameGot + " " + e.getMessage());
				// Any other failure is logged together with the login name and rethrown wrapped in
				// IllegalStateException.
				throw new IllegalStateException(e);
			}
		}
		logger.debug("Finding the user took " + (System.currentTimeMillis() - timeStart) + " ms");
		return result;
	}

	@Override
	public Client findClientByLoginName(String strLoginNameGot) {
		// An unknown login name surfaces here as the NoResultException thrown by
		// findUserByLoginName.
		return findUserByLoginName(strLoginNameGot).getClient();
	}

	@Override
	public Group getRoleSet(Long idUserGot) {
		// The group is named "Roles", the group name JBoss security reads a subject's roles from.
		Group result = new SimpleGroup("Roles");
		Set<Role> rolesCollection = getRoles(idUserGot);
		for (Role role : rolesCollection) {
			if (role != null) {
				SimplePrincipal pRole = new org.jboss.security.SimplePrincipal(role.getName());
				result.addMember(pRole);
			}
		}
		return result;
	}

	public Set<Role> getRoles(Long idUserGot) {
		// A TreeSet drops a role that reaches the user more than once, directly or through the
		// client and groups; this requires Role to be Comparable.
		Set<Role> roles = new TreeSet<Role>();
		User userGot = entityManager.find(User.class, idUserGot);
		roles.addAll(userGot.getRoles());
		roles.addAll(userGot.getClient().getRoles());
		if (userGot.getMemberships() != null) {
			for (Membership member : userGot.getMemberships()) {
				// Each membership's parent is cast to the identity Group type, and the walk
				// continues from there up through its ancestors.
				findRolesRecursive(roles, (com.solsarel.identity.entities.Group) member.getParent());
			}
		}
		return roles;
	}

	private static void findRolesRecursive(Set<Role> rolssGot, com.solsarel.identity.entities.Group groupGot) {
		if (groupGot.getRole() != null) {
			rolssGot.addAll(groupGot.getRoles());
		}
		Identity parent = groupGot.getParent();
		// The recursion continues only while the parent is a Group or a subclass of it, and stops
		// at a null parent or any other Identity type.
		if (parent != null && com.solsarel.identity.entities.Group.class.isAssignableFrom(parent.getClass())) {
			findRolesRecursive(rolssGot, (com.solsarel.identity.entities.Group) parent);
		}
	}

	@Override
	public ClientProfileInterface getClientProfileByLoginName(String strLoginNameGot) {
		ClientProfileInterface profile = null;
		try {
			// Any exception, including an unknown login name, is swallowed here and the method
			// returns null.
			Client clientGot = findUserByLoginName(strLoginNameGot).getClient();
			List<ClientProfileInterface> list = new ArrayList<>();
			// Erst die des eigenen Mandanten
			list.add(clientGot.getClientProfile());
			// und jetzt die des Super-Mandanten
			list.add(IdentityHelper.getSuperClient(entityManager).getClientProfile());
			// The list order sets the priority: the user's own client profile first, the super
			// client's profile second.
			PriorityListInvocationHandler<ClientProfileInterface> handler = new PriorityListInvocationHandler<ClientProfileInterface>(
					list, logger);
			profile = handler.newProxyInstance();
		} catch (Exception e) {
		}
		return profile;
	}

	@Override
	public UserProfileInterface getUserProfileByLoginName(String strLoginNameGot) {
		UserProfileInterface profile = null;
		try {
			// The user's system configuration serves as the user profile; an unknown name or any
			// other failure gives null.
			profile = findUserByLoginName(strLoginNameGot).getSystemConfiguration();
		} catch (Exception e) {
		}
		return profile;
	}

	@Override
	public User loginUser(Long idUserGot) {
		User user = entityManager.find(User.class, idUserGot);
		// Count and last-login time change only on the step from logged out to logged in, so
		// repeated logins without a logout count once.
		if (!user.isLogedIn()) {
			user.incrementLoginCount();
			user.setLastLogin(Calendar.getInstance());
		}
		// The entity is managed, so the change is written when the container transaction commits,
		// with no explicit merge.
		user.setLogedIn(true);
		return user;
	}

	@Override
	public User logoutUser(Long idUserGot) {
		User user = entityManager.find(User.class, idUserGot);
		user.setLogedIn(false);
		return user;
	}

	@Override
	public void setUserCredentials(String email, String strPasswordGot) throws IOException {
		User userGot = findUserByLoginName(email);
		// The MD5 hash is taken of the Base64-encoded password, and that same encoded string is
		// stored as the LDAP credential.
		strPasswordGot = Base64Encoder.encode(strPasswordGot);
		userGot.setPassword(MD5Helper.getHash(strPasswordGot));
		userGot.setLdapCredential(strPasswordGot); // for ldap
	}

	@Override
	public void writeLoginEventLog(String username, String eventMessage) {
		LoginEventLog eventLog = new LoginEventLog();
		eventLog.setEventMessage(eventMessage);
		eventLog.setUsername(username);
		// getLatestLoginEventLog orders entries by this timestamp.
		eventLog.setCreationTimeStamp(GregorianCalendar.getInstance());
		entityManager.persist(eventLog);
	}

	@Override
	public String getLatestLoginEventLog(String username) {
		// Sorting newest first makes element 0 the latest message; every row for the user is
		// fetched in order to read that one.
		Query query = entityManager.createQuery("select lel.eventMessage from LoginEventLog lel where lel.username = :username order by lel.creationTimeStamp desc");
		query.setParameter("username", username);
		List res = query.getResultList();
		if (res != null && res.size() > 0) {
			String eventMessage = (String)res.get(0);
			logger.debug(eventMessage);
			return eventMessage;
		}
		logger.debug("Couldn't find event log");
		// An empty string, not null, signals that no event was logged for this user.
		return "";
	}

	@Override
	public Map<String, User> findUserForMandantByAssertion(String mandant, String username, String email) {
		Map<String, User> res = new HashMap<>();
		if (StringUtils.isNotEmpty(username)) {
			logger.debug(mandant + "#" + username + "#" + email);
			Query query = null;
			// Without a client name the search spans all clients, matches case-insensitively and
			// admits only confirmed, unblocked users. The email is compared with both the email
			// and the name columns, the username only with the name.
			if (StringUtils.isEmpty(mandant)) {
				query = entityManager
						.createQuery(
								"select u from User u where (lower(u.email) = lower(:email) or lower(u.name) = lower(:userName) or lower(u.name) = lower(:email)) and u.confirmed=true and u.blocked=false")
						.setParameter("userName", username).setParameter("email", email);
			} else {
				// With a client name, the same named query that findUserByLoginName uses restricts
				// the match to that client.
				query = entityManager.createNamedQuery("user.by.name.or.email.and.client")
						.setParameter("userName", username).setParameter("email", email)
						.setParameter("clientName", mandant);
			}
			@SuppressWarnings("unchecked")
			List<User> users = query.getResultList();
			for (User one : users) {
				// The map is keyed by client name, so a later user from the same client replaces
				// an earlier one in the result.
				res.put(one.getClient().getName(), one);
			}
		}
		return res;
	}
}
