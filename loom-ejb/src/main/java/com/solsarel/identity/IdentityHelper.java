/*
 * Static lookup helpers for the identity model. They read clients, users, groups, roles and
 * memberships through JPA queries, taking the EntityManager and IdentityManager from a session
 * bean via SessionBeanHelper. getAllUsers, getAllActiveUsers, getAllGroups and getAllRoles accept
 * a null client and then use the IdentityManager's current client. initUserMaps builds per-group
 * user and membership maps from memberships, and getUserForGroup reads them through
 * getUserGroupMap. parseMailTo turns a recipient expression (plain addresses, user(...),
 * group(...), swimlane(...), supervisor(...) and process variables) into a de-duplicated address
 * list by splitting it and recursing, and printIdentity formats an identity as text.
 */
package com.solsarel.identity;

import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class IdentityHelper {

	static Log logger = LogFactory.getLog(IdentityHelper.class);

	/**
	 * Returns the client named "super" with the lowest id, or null when no such client exists;
	 * setMaxResults(1) keeps it to one row.
	 */
	public static final Client getSuperClient(EntityManager entityManager) {
		List<?> list = entityManager.createQuery("select superclient from " + Client.class.getSimpleName() + " superclient" + " where name = :clientName"
				+ " order by id").setParameter("clientName", "super").setMaxResults(1).getResultList();
		Client res = null;
		if (list.size() > 0) {
			res = (Client) list.get(0);
		}

		return res;
	}

	/**
	 * Matches the email exactly and casts the single query result to User.
	 */
	public static final User getUserByMail(String strMail, Object sessionBeanGot) {
		EntityManager em = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		// single quotes are doubled so the value stays inside the JPQL string literal
		return (User) QueryHelper.performeSimpleQuerySingleResult("SELECT o FROM " + User.class.getName() + " o WHERE o.email = '"
				+ StringUtils.replace(strMail, "'", "''") + "'", em);

	}

	/**
	 * Collects the swimlane's direct actor first, then every user holding a membership in the
	 * swimlane's pooled actor, for the named swimlane of the given process instance; both queries
	 * share the same parameter map.
	 */
	public static final List<User> getUsersBySwimlane(long piId, String swimlaneName, Object sessionBean) {
		List<User> result = new ArrayList<User>();
		String queryStr = "select si.actor from " + SwimlaneInstance.class.getName() + " si where si.processInstance.id = :piid and si.name = :siname";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("piid", piId);
		params.put("siname", swimlaneName);
		result.addAll(QueryHelper.createQuery(queryStr, params, sessionBean).getResultList());
		queryStr = "select m.user from " + Membership.class.getName() + " m, " + SwimlaneInstance.class.getName() + " si where m.parent = si.pooledActor"
				+ " and si.processInstance.id = :piid and si.name = :siname";
		result.addAll(QueryHelper.createQuery(queryStr, params, sessionBean).getResultList());
		return result;
	}

	/**
	 * 
	 * @param clientGot
	 *            or null if current logged in
	 */
	public static final List<User> getAllUsers(Client clientGot, Object sessionBeanGot) {
		Map<Client, List<User>> clientMap = null;
		if (clientMap == null) {
			clientMap = new HashMap<Client, List<User>>();
		}
		List<User> users = clientMap.get(clientGot);
		if (users == null) {
			EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
			// A null client falls back to the identity manager's current client, so callers
			// outside a login context must pass one explicitly.
			if (clientGot == null) {
				logger.debug("getAllUsers clientGot is null - fetch client by identityManager");
				IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
				clientGot = identityManager.getCurrentClient();
			}
			// The client id is concatenated into the query text and users come back sorted by
			// login name.
			users = QueryHelper.performeSimpleQuery(
					"select i from " + User.class.getName() + " i where i.client.id = " + clientGot.getId() + " order by i.name", entityManager);
			logger.debug("Users fetched out of DB");
			clientMap.put(clientGot, users);
		}
		return users;
	}

	/**
	 * Same lookup as getAllUsers, but blocked users are left out and the cached query variant of
	 * QueryHelper is used.
	 */
	public static final List<User> getAllActiveUsers(Client clientGot, Object sessionBeanGot) {
		Map<Client, List<User>> clientMap = null;
		if (clientMap == null) {
			clientMap = new HashMap<Client, List<User>>();
		}
		List<User> users = clientMap.get(clientGot);
		if (users == null) {
			EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
			if (clientGot == null) {
				IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
				clientGot = identityManager.getCurrentClient();
			}
			users = QueryHelper.performeSimpleCachedQuery("select i from " + User.class.getName() + " i where i.client.id = " + clientGot.getId()
					+ " AND blocked =false order by i.name", entityManager);

			clientMap.put(clientGot, users);
		}
		return users;
	}

	/**
	 * Returns every client with no filtering by the current client.
	 */
	public static final List<Client> getAllClients(Object sessionBeanGot) {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		return QueryHelper.performeSimpleCachedQuery("SELECT o FROM " + Client.class.getName() + " o", entityManager);
	}

	/**
	 * Only groups that are not archived and have no tempTarget are returned, sorted by name.
	 */
	public static final List<Group> getAllGroups(Client clientGot, Object sessionBeanGot) {
		List<Group> groups = null;
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		if (clientGot == null) {
			IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
			clientGot = identityManager.getCurrentClient();
		}
		groups = QueryHelper.performeSimpleCachedQuery("select i from " + Group.class.getName() + " i where i.archive = false and i.client.id = "
				+ clientGot.getId() + " and i.tempTarget is null order by i.name", entityManager);

		return groups;
	}

	/**
	 * Roles of the given client, or of the current client when null is passed, sorted by name.
	 */
	public static final List<Role> getAllRoles(Client clientGot, Object sessionBeanGot) {
		List<Role> roles = null;
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		if (clientGot == null) {
			IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
			clientGot = identityManager.getCurrentClient();
		}

		roles = QueryHelper.performeSimpleCachedQuery("select i from " + Role.class.getName() + " i where i.client.id = " + clientGot.getId()
				+ " order by i.name", entityManager);

		return roles;
	}

	/**
	 * Takes no client argument: memberships are always read for the identity manager's current
	 * client.
	 */
	public static final List<Membership> getAllMemberships(Object sessionBeanGot) {

		List<Membership> memberships = null;
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
		Client client = identityManager.getCurrentClient();

		memberships = QueryHelper.performeSimpleCachedQuery("select i from " + Membership.class.getName() + " i where i.client.id = " + client.getId(),
				entityManager);

		return memberships;
	}

	/**
	 * Builds the group-to-users map through initUserMaps, passing only the user map so the
	 * membership map is not stored.
	 */
	public static final Map<Group, List<User>> getUserGroupMap(Client clientGot, Object sessionBeanGot) {
		Map<Client, Map<Group, List<User>>> clientMap = null;
		if (clientMap == null) {
			clientMap = new HashMap<Client, Map<Group, List<User>>>();
		}

		Map<Group, List<User>> userGroupMap = clientMap.get(clientGot);

		if (userGroupMap == null) {
			initUserMaps(clientGot, sessionBeanGot, null, clientMap);
			userGroupMap = clientMap.get(clientGot);
		}
		return userGroupMap;
	}

	/**
	 * Mirror of getUserGroupMap for the group-to-memberships map; initUserMaps gets a null user
	 * map and fills only this one.
	 */
	public static final Map<Group, List<Membership>> getMembershipGroupMap(Client clientGot, Object sessionBeanGot) {
		Map<Client, Map<Group, List<Membership>>> clientMap = null;
		clientMap = new HashMap<Client, Map<Group, List<Membership>>>();
		Map<Group, List<Membership>> userMembershipMap = clientMap.get(clientGot);
		initUserMaps(clientGot, sessionBeanGot, clientMap, null);
		userMembershipMap = clientMap.get(clientGot);
		return userMembershipMap;
	}

	/**
	 * Either output map may be null and is then skipped; the result is stored under clientGot as
	 * key. The results of the getAllUsers, getAllRoles and getAllGroups calls are not used here.
	 */
	private static final void initUserMaps(Client clientGot, Object sessionBeanGot, Map<Client, Map<Group, List<Membership>>> clientMembershipMapGot,
			Map<Client, Map<Group, List<User>>> clientUserMapGot) {
		getAllUsers(clientGot, sessionBeanGot);
		getAllRoles(clientGot, sessionBeanGot);
		getAllGroups(clientGot, sessionBeanGot);
		Map<Group, List<Membership>> userMembershipMap = new HashMap<Group, List<Membership>>();
		Map<Group, List<User>> userGroupMap = new HashMap<Group, List<User>>();
		// Memberships come from the current client, whichever client is passed. Example: m1 (group
		// A, user u1), m2 (role R), m3 (group A, user u2) gives A -> [u1, u2] and A -> [m1, m3];
		// m2 is skipped.
		for (Membership membership : IdentityHelper.getAllMemberships(sessionBeanGot)) {
			IdentityComposite composite = membership.getParent();
			// isAssignableFrom also accepts Group subclasses, such as persistence proxies, which
			// an exact class comparison would reject.
			if (Group.class.isAssignableFrom(composite.getClass())) {
				Group group = (Group) membership.getParent();
				User user = membership.getUser();
				List<User> users = userGroupMap.get(group);
				if (users == null) {
					users = new ArrayList<User>();
				}
				users.add(user);
				userGroupMap.put(group, users);

				List<Membership> memberships = userMembershipMap.get(group);
				if (memberships == null) {
					memberships = new ArrayList<Membership>();

				}
				memberships.add(membership);
				userMembershipMap.put(group, memberships);
			}
		}
		// Each requested map is stored under clientGot, which is the key the callers read back.
		if (clientMembershipMapGot != null) {
			clientMembershipMapGot.put(clientGot, userMembershipMap);
		}
		if (clientUserMapGot != null) {
			clientUserMapGot.put(clientGot, userGroupMap);
		}

	}

	/**
	 * Looks the group up in its own client's map and returns an empty list when the group has no
	 * memberships, so callers never get null.
	 */
	public static final List<User> getUserForGroup(Group groupGot, Object sessionBeanGot) {
		List<User> users = IdentityHelper.getUserGroupMap(groupGot.getClient(), sessionBeanGot).get(groupGot);
		if (users == null) {
			users = new ArrayList<User>();
		}
		return users;
	}

	public static final List<Membership> getMembershipsForGroup(Group groupGot, Object sessionBeanGot) {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		// Filters on the parent's discriminator value 'GROUP' and the group id; a null query
		// result is turned into an empty list.
		List<Membership> memberships = QueryHelper.performeSimpleCachedQuery(
				"select m from Membership m where m.parent.class = 'GROUP' and m.parent.id = " + groupGot.getId(), entityManager);
		if (memberships == null) {
			memberships = new ArrayList<Membership>();
		}
		return memberships;
	}

	public static final void removeThreadLocalCache() {
	}

	/**
	 * Each row is an Object[] of {display name, id, email}, with archived users left out. Unlike
	 * the other list methods, a null client is not replaced by the current client here.
	 */
	public static final List<Object[]> getAllUserReferences(Client clientGot, Object sessionBeanGot) {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		// Builds "last, first (name)" with nulls as empty text.
		List<Object[]> userNames = QueryHelper.performeSimpleCachedQuery("select CONCAT(COALESCE(i.namelast,'') " + ",', '" + ", COALESCE(i.namefirst,'') "
				+ " " + ", ' (' " + ", COALESCE(i.name,'') " + ", ')' " + ") AS name,i.id,i.email"
				+ " from " + User.class.getName() + " i where i.client.id = " + clientGot.getId() + " and archive = false order by i.namelast, i.namefirst, i.name",
				entityManager);
		return userNames;
	}

	/**
	 * Role names are matched within the identity manager's current client only, with single quotes
	 * doubled as in getUserByMail.
	 */
	public static Role getRoleByName(String strRole, IdentityManager identityManager, EntityManager entityManagerGot) {
		return (Role) QueryHelper.performeSimpleQuerySingleResult("SELECT o FROM " + Role.class.getName() + " o WHERE o.name = '"
				+ StringUtils.replace(strRole, "'", "''") + "' AND o.client.id = " + identityManager.getCurrentClient().getId(), entityManagerGot);
	}

	/**
	 * parse mail to-field, resolving process variables
	 */
	public static List<String> parseMailTo(String strSingleTo, ProcessInstance processInstance, IdentityManager identityManager,
			ProcessVariableManager processVariableManager) {
		// Same as the five-argument form with forceGroupMail false, so groups may expand to member
		// addresses.
		return parseMailTo(strSingleTo, processInstance, identityManager, processVariableManager, false);
	}

	/**
	 * forceGroupMail true limits a group(...) entry to the group's own address and never expands
	 * it to its members.
	 */
	public static List<String> parseMailTo(String strSingleTo, ProcessInstance processInstance, IdentityManager identityManager,
			ProcessVariableManager processVariableManager, Boolean forceGroupMail) {

		// Blank input gives an immutable empty list before the session beans are checked.
		if (StringUtils.isBlank(strSingleTo)) {
			return Collections.emptyList();
		}

		if (identityManager == null || processVariableManager == null) {
			throw new IllegalArgumentException("Neccessary Session Beans not set IdentityManager OR ProcessVariableManager");
		}
		strSingleTo = strSingleTo.trim();

		Set<String> uniqueMails = new HashSet<String>();

		// "#{...}" is turned into "${...}" so both notations go through the same variable
		// substitution below.
		if (strSingleTo.contains("#{")) {
			strSingleTo = strSingleTo.replace("#{", "${");
		}

		// Commas and semicolons both separate entries; after this step only ";" is split on.
		if (strSingleTo.contains(",")) {
			strSingleTo = strSingleTo.replace(",", ";");
		}

		// Lists are split on ";" and each entry is resolved recursively; the set drops duplicates,
		// so "a@x;a@x" yields one address. Result order follows the HashSet, not the input.
		// forceGroupMail is passed on to each entry.
		if (strSingleTo.contains(";")) {
			List<String> parts = Arrays.asList(strSingleTo.split(";"));
			for (String mailTo : parts) {
				uniqueMails.addAll(parseMailTo(mailTo, processInstance, identityManager, processVariableManager, forceGroupMail));
			}
			return new ArrayList<String>(uniqueMails);
		}

		// Variables are filled in from the process instance and the result is parsed again, so a
		// variable holding "user(x);a@b" expands into both entries.
		if (strSingleTo.contains("${")) {
			Map<String, String> map = VariablesHelper.fillVariablesMap(processInstance);
			strSingleTo = VariablesHelper.replaceVariablesFromProperties(strSingleTo, processInstance.getContextInstance(), map);
			uniqueMails.addAll(parseMailTo(strSingleTo, processInstance, identityManager, processVariableManager, forceGroupMail));
			return new ArrayList<String>(uniqueMails);
		}

		// The prefix is the text before the first "(", or the whole string when there is none or
		// the "(" is at position 0. For "group(Sales)" the prefix is "group" and the argument
		// "Sales", taken between "(" and the last character.
		String prefix = strSingleTo.substring(0, (strSingleTo.indexOf("(") > 0) ? strSingleTo.indexOf("(") : strSingleTo.length());
		// The group address is used when it is set and either forced or enabled by the client
		// profile; otherwise, if not forced, the emails of all users in the group's Membership
		// children are added.
		if (prefix.equalsIgnoreCase("group")) {
			String strGroupName = strSingleTo.substring(strSingleTo.indexOf("(") + 1, strSingleTo.length() - 1);
			Group group = identityManager.getGroupByName(strGroupName);
			if (group != null && StringUtils.isNotBlank(group.getEmail())
					&& (forceGroupMail || identityManager.getCurrentClientProfile().getNotifyByGroupEmailAddress())) {
				uniqueMails.add(group.getEmail());
			} else if (!forceGroupMail && group != null) {
				for (IdentityComposite mem : group.getChildren()) {
					if (Membership.class.isAssignableFrom(mem.getClass())) {
						User user = ((Membership) mem).getUser();
						if (user != null) {
							uniqueMails.add(user.getEmail());
						}
					}
				}
			}
		} else if (prefix.equalsIgnoreCase("user")) {
			// The user name is the text between the first "(" and the last character; unknown
			// users add nothing.
			String strUserName = strSingleTo.substring(strSingleTo.indexOf("(") + 1, strSingleTo.length() - 1);
			User user = identityManager.getUserByName(strUserName);
			if (user != null) {
				uniqueMails.add(user.getEmail());
			}
		} else if (prefix.equalsIgnoreCase("swimlane")) {
			// An unknown swimlane returns an empty list at once; otherwise the actor's email is
			// used, or failing that the pooled actor group's address or its members' emails.
			String strSwimlane = strSingleTo.substring(strSingleTo.indexOf("(") + 1, strSingleTo.length() - 1);
			SwimlaneInstance swimlane = processInstance.getTaskMgmtInstance().getSwimlaneInstance(strSwimlane);
			if (swimlane == null) {
				return Collections.emptyList();
			}
			User user = swimlane.getActor();
			if (user != null) {
				uniqueMails.add(user.getEmail());
			} else if (swimlane.getPooledActor() != null) {
				// The pooled actor is looked up as a group by name; unlike group(...),
				// forceGroupMail plays no part here and only the client profile setting picks the
				// group address.
				Group groupS = identityManager.getGroupByName(swimlane.getPooledActor().getName());
				if (groupS != null && StringUtils.isNotBlank(groupS.getEmail())
						&& identityManager.getCurrentClientProfile().getNotifyByGroupEmailAddress()) {
					uniqueMails.add(groupS.getEmail());
				} else if (groupS != null) {
					for (IdentityComposite mem : groupS.getChildren()) {
						if (Membership.class.isAssignableFrom(mem.getClass())) {
							User userS = ((Membership) mem).getUser();
							if (userS != null) {
								uniqueMails.add(userS.getEmail());
							}
						}
					}
				}
			}

		} else if (prefix.equalsIgnoreCase("supervisor")) {
			// Example: "supervisor(swimlane(approver))" gives the term "swimlane(approver)", the
			// prefix "swimlane" and the swimlane name "approver"; any other term such as
			// "supervisor(jdoe)" is taken as a user name.
			String superVisorTerm = strSingleTo.substring(strSingleTo.indexOf("(") + 1, strSingleTo.length() - 1);
			if (StringUtils.isNotBlank(superVisorTerm)) {
				User inferior = null;
				String pref = superVisorTerm.substring(0, (superVisorTerm.indexOf("(") > -1) ? superVisorTerm.indexOf("(") : superVisorTerm.length());
				if (pref.equalsIgnoreCase("swimlane")) {
					// skip the leading "swimlane(" and the closing bracket
					String swimlaneName = superVisorTerm.substring(9, superVisorTerm.length() - 1);
					SwimlaneInstance swimlane = processInstance.getTaskMgmtInstance().getSwimlaneInstance(swimlaneName);
					if (swimlane != null) {
						inferior = swimlane.getActor();
					}
				} else {
					inferior = identityManager.getUserByName(superVisorTerm);
				}
				// Adds the supervisor from the subordinate's user profile, if one is set.
				if (inferior != null && inferior.getUserProfile().getSupervisor() != null) {
					uniqueMails.add(inferior.getUserProfile().getSupervisor().getEmail());
				}
			}
		} else if (StringUtils.isNotBlank(strSingleTo) && strSingleTo.contains("@")) {
			// Any other entry is accepted as a literal address only if it contains "@"; otherwise
			// it is dropped and the result may be empty.
			uniqueMails.add(strSingleTo);
		}
		return new ArrayList<String>(uniqueMails);
	}

	/**
	 * Null gives an empty string. Users print as "first last - name (id)", other identities as
	 * "name (id)"; StringBuilder prints a null name part as "null".
	 */
	public static String printIdentity(Identity identity) {
		StringBuilder res = new StringBuilder();
		if (identity != null) {
			if (identity instanceof User) {
				User user = (User) identity;
				res.append(user.getNamefirst()).append(" ").append(user.getNamelast()).append(" - ").append(user.getName()).append(" (")
						.append(user.getId()).append(")");
			} else {
				res.append(identity.getName()).append(" (").append(identity.getId()).append(")");
			}
		}
		return res.toString();
	}

}
