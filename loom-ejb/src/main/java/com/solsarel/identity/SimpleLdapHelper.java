/*
 * Imports directory groups and their members into the local identity store, creating or updating
 * users, groups and memberships. importGroupsWithMembers searches groups under a base DN, drops
 * groups over a member limit, and hands each DN to importSingleGroup. That method reads the
 * group's member DNs in numbered slices, resolves each to attributes, then matches each to a
 * stored user by email or name. It merges or creates that user, finds or creates the group, and
 * adds missing memberships. All steps share static state set up by init and cleared by tearDown: a
 * running flag, a DN-to-attributes cache, a user cache and the acting user. importSingleGroup can
 * also run alone, doing its own init and tearDown when no sync has set up the caches.
 */
package com.solsarel.identity;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.identity.ldap.LDAPConfiguration;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.Tupel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;

/**
 * provides helper methods for simplified LDAP import
 */
public class SimpleLdapHelper {

	private static Log logger = LogFactory.getLog(SimpleLdapHelper.class);

	/**
	 * Acting user captured by init; new users, profiles and memberships take their client and
	 * creator from it, and getRole searches its roles first, so those methods require init to have
	 * run.
	 */
	private static User currentUser = null;
	/**
	 * Set by init and cleared by tearDown; a second import started while it is true is refused
	 * instead of sharing the caches.
	 */
	private static boolean running = false;
	/**
	 * DN to attributes, filled by getAttributesOfElement during a sync; null outside one, in which
	 * case every lookup goes to the directory.
	 */
	private static Map<String, Attributes> internalLdapCache = null;
	/**
	 * Lower-cased user name and lower-cased email both map to the same User, so each user can
	 * occupy two keys; null outside a sync.
	 */
	private static Map<String, User> internalDBCache = null;
	/**
	 * First element is the time in milliseconds the connection was opened, second the connection
	 * itself; tearDown does not reset it, so a connection can outlive one sync.
	 */
	private static Tupel<Long, DirContext> contextCache = new Tupel<Long, DirContext>();
	//---------------------------------------------------
	// Importfunktionen
	//---------------------------------------------------

	/**
	 * 
	 * Import Groups holding less than maximum member
	 * 
	 * @param identityManager
	 * @param entityManager
	 * @param baseDN
	 *            - BaseDN for the searched groups
	 * @param maximumMembers
	 *            - maximum number of members to import OR -1 (all groups
	 *            regardless of member size)
	 * @return - imported groups
	 */
	public static List<Group> importGroupsWithMembers(
			IdentityManager identityManager, EntityManager entityManager,
			String baseDN, Integer maximumMembers) throws NamingException {
		// A concurrent call fails at once with LoomException; otherwise init marks the sync as
		// running and builds both caches.
		if (running) {
			throw new LoomException(
					"Another LDAP-Sync is currently running - please try later");
		} else {
			init(identityManager);
		}
		//Get Context
		DirContext ctx;
		// tearDown before rethrowing, because init already set running and the finally below is
		// not reached from here; without it later imports would be refused.
		try {
			ctx = getLdapContext();
		} catch (NamingException e) {
			tearDown();
			throw e;
		}
		String strSearch = LDAPConfiguration
				.getPropertyValue("group.search");

		logger.debug("searching for: " + baseDN);
		
		ArrayList<Group> groups = new ArrayList<Group>();

		// Searches run relative to the context, so its own name is cut off the end: with context
		// "dc=a,dc=b", "ou=g,dc=a,dc=b" becomes "ou=g".
		try {
			// in this case the user missed to delete the app name in location
			// add this will result in error - but we can correct this
			if (baseDN.toLowerCase().contains(
					ctx.getNameInNamespace().toLowerCase())) {
				baseDN = baseDN.substring(0,
						baseDN.toLowerCase().lastIndexOf(
								"," + ctx.getNameInNamespace().toLowerCase()));
			}

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			logger.debug("LOCATION: " + baseDN + "\nSEARCH: " + strSearch);
			NamingEnumeration<SearchResult> answer = ctx.search(baseDN,
					strSearch, searchControls);
			// Because init has already filled internalDBCache, each importSingleGroup call below
			// reuses the shared caches and leaves tearDown to this method.
			while (answer.hasMoreElements()) {
				SearchResult searchResult = answer.nextElement();
				String dn = searchResult.getNameInNamespace();
				if (!hasGroupLessMembersThanMaximum(dn, maximumMembers))
					continue;
				groups.add(SimpleLdapHelper.importSingleGroup(identityManager,
						entityManager, dn, null));
			}

		} catch (NamingException e) {
			// Builds the message for a replacement NamingException; when the unresolved remainder
			// equals the search base, the message names both that base and the context's own name.
			String logString = null;
			String nameInNamespace = null;
			try {
				nameInNamespace = ctx.getNameInNamespace();
				logger.error("Exception occured while looking on: "
						+ nameInNamespace);
				logString = "Error while looking for: " + nameInNamespace;
			} catch (NamingException e1) {
			}

			if (e.getRemainingName() != null
					&& e.getRemainingName().toString().equals(baseDN))
				logString = "Error while looking for: " + baseDN
						+ " ldap.properties BaseDN is " + nameInNamespace;
			else if (e.getMessage().contains("error code")
					&& e.getMessage().contains("best match of")
					&& e.getMessage().contains("(NO_OBJECT)"))
				logString += " probably using CN";
			logger.error(logString);
			throw new NamingException(logString);

		} finally {
			// Runs on success and on failure, so running is cleared and both caches released in
			// every outcome.
			tearDown();
		}
		return groups;
	}

	/**
	 * Order matters: running is raised before the user cache is loaded, and currentUser is
	 * captured for later entity creation.
	 */
	private static void init(IdentityManager identityManager) {
		running = true;
		internalLdapCache = new HashMap<String, Attributes>();
		initDBCache(identityManager);
		currentUser = identityManager.getCurrentUser();

	}

	/**
	 * Leaves contextCache alone, so the next sync may reuse the same connection if it has not
	 * timed out.
	 */
	private static void tearDown() {
		running = false;
		internalLdapCache = null;
		internalDBCache = null;
		currentUser = null;
	}

	@SuppressWarnings("unchecked")
	private static void initDBCache(IdentityManager identityManager) {
		// Loads every user of the current client once, so later lookups in updateTimUsers avoid a
		// query per member.
		List<User> allUsers = IdentityHelper.getAllUsers(identityManager.getCurrentClient(),
				identityManager);
		// Capacity is three times the user count because each user adds up to two keys; 100 users
		// give capacity 300 for at most 200 keys. A name equal to another user's email shares one
		// key, and the later put wins.
		internalDBCache = new HashMap<String, User>(allUsers.size() * 3);
		for (User user : allUsers) {
			if (StringUtils.isNotBlank(user.getName())) {
				internalDBCache.put(user.getName().toLowerCase(), user);
			}
			if (StringUtils.isNotBlank(user.getEmail())) {
				internalDBCache.put(user.getEmail().toLowerCase(), user);
			}
		}
	}

	private static boolean hasGroupLessMembersThanMaximum(String dn,
			Integer maximumMembers) throws NamingException {
		// Null or a negative limit turns the filter off, so every group found is imported.
		if (maximumMembers == null || maximumMembers
							< 0)
			return true;// special case no filtering
		Attributes attributesOfElement = getAttributesOfElement(dn);
		// The configured member attribute is used, or its ranged form ("attr;range=...") when the
		// directory returns members in slices; a group without either counts as having no members.
		String memberAttr = LDAPConfiguration
				.getPropertyValue("group.member");
		Attribute members = attributesOfElement.get(memberAttr);
		if (members == null) {
			NamingEnumeration<? extends Attribute> all = attributesOfElement.getAll();
			// When several ranged attributes exist, the last one enumerated is used.
			while (all.hasMore()) {
				Attribute candidate = all.next();
				if (candidate.getID().toLowerCase().startsWith(
						memberAttr.toLowerCase() + ";range="))
					members = candidate;
			}
		}
		int size = members == null ? 0 : members.size();
		// The count is the values on the chosen attribute: with limit 50, a group with 51 values
		// is skipped and one with 50 is kept.
		if (maximumMembers
							< size) {
			logger.info("Skipping dn, becouse of too many members: " + dn);
			logger.info("Having " + size + " current maximum is: "
					+ maximumMembers);
			return false;
		} else
			return true;

	}

	/**
	 * Returns null when another sync owns the running flag without a cache, when the group has no
	 * attributes, or when the group name is missing and roles is null.
	 */
	@SuppressWarnings("rawtypes")
	public static Group importSingleGroup(IdentityManager identityManager,
			EntityManager entityManager, String baseDN, String roles)
			throws NamingException {

		boolean cleanupSelf = false;
		// A null user cache means no outer sync prepared the shared state, so this call either
		// backs off or sets it up and tears it down itself.
		if (internalDBCache == null) {
			logger.info("cache not used");
			// support external managing of cache - should improve performance
			// of importSingle-Method in situation of multiple import
			if (running) {
				logger.warn("Another LDAP-Sync is currently running - please try later");
				return null;
			}
			// we must clean up ourself and init cache
			init(identityManager);
			cleanupSelf = true;
		} else {
			logger.info("cache used");
		}
		Group timGroup = null;
		try {
			// accept ";" instead of ","
			String baseDNModified = baseDN.replace(";", ",");
			logger.info ("using modified baseDN " + baseDNModified + " (original was " + baseDN + ")");

			// fetch group attr
			Attributes group = getAttributesOfElement(baseDNModified);
			if(group == null) {
				logger.info("group naming attributes were null - import aborted");
				return null;				
			}
			logger.info ("Using group naming attributes " + group);

			// fetch members
			List<Attributes> users = fetchAllUsers(baseDNModified);
			logger.info ("found " + users.size() + " users from ldap");

			// fetch/create users
			List<User> usersOfGroup = updateTimUsers(users, identityManager,
					entityManager, roles);
			logger.info ("found " + usersOfGroup.size() + " users in TIM");
			// createTimGroupByLdapValues throws NullPointerException when the group name attribute
			// is absent; with roles given this becomes a NamingException, without roles it is
			// swallowed and timGroup stays null.
			try{
			// now we have all the db user - lets create the new group
			timGroup = createTimGroupByLdapValues(identityManager,
								entityManager, group);
			}catch(NullPointerException e){
				// a NullPointerException means the group has no CN attribute
				if(roles != null){
					throw new NamingException("Couldn't find group '"+baseDN+"' please set attribute CN in Timer."); 
				}
			}
			if (timGroup != null) {
				timGroup = addMembershipsToTimGroupByLdap(identityManager,
						entityManager, usersOfGroup, timGroup);
			}
		}finally{
			// if available release cache
			if (cleanupSelf) {
				// Only a standalone call releases the shared state; inside importGroupsWithMembers
				// the outer finally does it.
				tearDown();
			}
			cleanupSelf=false;
		}
		return timGroup;
	}

	/**
	 * Reads the member attribute in slices of range values, resolving each member DN to its
	 * attributes; members that resolve to null are left out of the returned list.
	 */
	@SuppressWarnings("unchecked")
	private static List<Attributes> fetchAllUsers(String baseDN)
			throws NamingException {

		DirContext ctx = getLdapContext();
		String groupMemberFromProperties = LDAPConfiguration
				.getPropertyValue("group.member");
		SearchControls searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String searchFilter = "(objectClass=*)";
		// The search base is the DN cut just before its first "DC=", minus the preceding comma.
		// The match ignores case, so "dc=" and "DC=" are both found.
		String searchBase = baseDN
				.substring(0, baseDN.toLowerCase().indexOf("dc=") - 1);
		
		// A missing or non-numeric setting keeps 1500, and values below 1 are reset to 1500.
		int range = 1500;
		try {
			range = Integer.parseInt(LDAPConfiguration
					.getPropertyValue(LDAPConfiguration.strRANGE_SIZE));
			range = range < 1 ? 1500 : range;
		} catch (Exception e) {
			logger.warn("Failed to get range size from props, using default value 1500");
		}

		List<Attributes> users = new ArrayList<Attributes>();
		// left and right are inclusive bounds; with range 1500 the slices are 0-1499, then
		// 1500-2999, and so on.
		int left = 0;
		int right = range-1;
		
		NamingEnumeration<?> searchBulk = getRange(ctx, searchBase, searchFilter, searchCtls,
				groupMemberFromProperties, left, right);
		int cnt = 0;

		while (searchBulk != null && searchBulk.hasMoreElements()) {

			// Each element is an Attribute whose values are member DNs.
			NamingEnumeration<?> membersInRange = ((Attribute) searchBulk.nextElement())
					.getAll();
			
			while (membersInRange != null && membersInRange.hasMoreElements()) {
				String single = (String) membersInRange.nextElement();
				// Each DN goes through the shared cache or the directory; a NamingException there
				// ends the whole fetch.
				Attributes user = getAttributesOfElement(single);
				if (cnt == 0)
					logger.info("found members: " + searchBulk.hasMore());

				if (cnt % 100 == 0)
					logger.info("performing member number " + cnt);
				
				if (user != null)
					users.add(user);
				logger.info(cnt++);
			}
			// The next slice is requested only after the current one is used up; the loop ends
			// once getRange returns null or an empty enumeration.
			if(!searchBulk.hasMoreElements()){
				left+=range;
				right+=range;
				searchBulk = getRange(ctx, searchBase, searchFilter, searchCtls,
						groupMemberFromProperties, left, right);
			}
		}
		
		return users;
	}

	/**
	 * Returns null when the search throws (the message is logged) or yields no entry with
	 * attributes; with several entries only the last entry's attributes are kept.
	 */
	private static NamingEnumeration<?> getRange(DirContext ctx, String searchBase,
			String searchFilter, SearchControls searchCtls,
			String groupMemberFromProperties, int left, int right) {
		NamingEnumeration<?> res = null;
		try {
			logger.info("using "+groupMemberFromProperties);
			// With member attribute "member", left 0 and right 1499 this asks for
			// "member;range=0-1499".
			String[] returnedAtts = { String.format("%s;range=%s-%s",
					groupMemberFromProperties, left, right) };
			// Overwrites the returning attributes on the caller's SearchControls, so each slice
			// request replaces the previous setting.
			searchCtls.setReturningAttributes(returnedAtts);
			NamingEnumeration<?> resp = ctx.search(searchBase, searchFilter,
					searchCtls);
			while (resp != null && resp.hasMoreElements()) {
				SearchResult sr = (SearchResult) resp.next();
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {
					res = attrs.getAll();
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		return res;
	}

	/**
	 * Returns null for null input; otherwise one stored user per LDAP entry that mergeUsers
	 * accepts, in input order.
	 */
	private static List<User> updateTimUsers(List<Attributes> users,
			IdentityManager identityManager, EntityManager entityManager,
			String roles) throws NamingException {
		List<User> dbUsers = new ArrayList<User>();

		if (users == null)
			return null;

		for (Attributes ldapUser : users) {

			// cn holds the configured user name attribute, not necessarily the directory's cn.
			String mailLDAP = null, cn = null;
			// A missing attribute makes get() throw on null; the exception is logged and the value
			// stays null.
			try {
				cn = (String) ldapUser.get(
						LDAPConfiguration
								.getPropertyValue("user.name"))
						.get();
			} catch (Exception e) {
				logger.error("Username attribute: "
						+ LDAPConfiguration
								.getPropertyValue("user.name")
						+ " not found in \n" + ldapUser);
			}

			try {
				mailLDAP = (String) ldapUser.get(
						LDAPConfiguration
								.getPropertyValue("user.mail"))
						.get();
			} catch (Exception e) {
				logger.error("Username attribute: "
						+ LDAPConfiguration
								.getPropertyValue("user.mail")
						+ " not found in \n" + ldapUser);

			}

			User dbUser = null;
			// Without a cache, lookup is by email query first and by name second.
			if (internalDBCache == null) {
				logger.info("Internal DB Cache empty");
				if (StringUtils.isNotBlank(mailLDAP)) {
					dbUser = findUserByEmail(mailLDAP, entityManager,
							identityManager);
				}
				if (dbUser == null && StringUtils.isNotBlank(cn)) {
					dbUser = identityManager.getUserByName(cn);
				}
			} else {
				// we have a cache initialized - lets have a look into it
				if (StringUtils.isNotBlank(mailLDAP)) {
					dbUser = internalDBCache.get(mailLDAP.toLowerCase());
				}

				if (dbUser == null) {
					if (StringUtils.isNotBlank(cn)) {
						dbUser = internalDBCache.get(cn.toLowerCase());
					}

					if (dbUser == null)
						dbUser = identityManager.getUserByName(cn);

				}
			}
			// mergeUsers returns null when cn, mail or name is missing; such entries are left out
			// of the group.
			dbUser = mergeUsers(ldapUser, dbUser, identityManager,
					entityManager, roles);
			if (dbUser != null)
				dbUsers.add(dbUser);

		}
		return dbUsers;
	}

	private static User findUserByEmail(String email,
			EntityManager entityManager, IdentityManager identityManager) {
		User user = null;
		Query query = null;
		// Email match is restricted to the current client; at most one row is read and the query
		// result may come from the second-level cache.
		query = entityManager.createNamedQuery("user.by.email.and.client")
				.setParameter("email", email)
				.setParameter("clientName",
						identityManager.getCurrentClient().getName());
		query.setMaxResults(1);
		query.setHint("org.hibernate.cacheable", true);
		query.setHint("org.hibernate.cacheMode", CacheMode.GET);
		try {
			// No match gives null; any other failure is logged and rethrown wrapped in
			// IllegalStateException.
			user = (User) query.getSingleResult();
		} catch (NoResultException e) {
		} catch (Exception e) {
			logger.warn("unknown Exception: Fehler beim User finden: " + email, e);
			throw new IllegalStateException(e);
		}
		return user;
	}

	private static User mergeUsers(Attributes ldapUser, User dbUser,
			IdentityManager identityManager, EntityManager entityManager,
			String roles) throws NamingException {
		String mail = null, userName = null, fn = null, sn = null, manager = null, tel = "", costCenter = null, department = null, cn = "";
		try {
			// cn, mail and name are required and end the merge with null when absent; the
			// attributes after them are optional and only logged.
			cn = ldapUser.get("cn").get().toString();
			logger.info("Merging user" + cn + "\n");
		} catch (Exception e) {
			logger.warn(e);
			return null;
		}

		try {
			mail = (String) ldapUser.get(
					LDAPConfiguration
							.getPropertyValue("user.mail"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding mail for user " + cn + " " + e);
			return null;
		}
		try {
			userName = (String) ldapUser.get(
					LDAPConfiguration
							.getPropertyValue("user.name"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding name for user " + cn + " " + e);
			return null;
		}
		try {
			fn = (String) ldapUser.get(
					LDAPConfiguration
							.getPropertyValue("user.firstname"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding firstname for user " + cn + " " + e);
		}
		try {
			sn = (String) ldapUser.get(
					LDAPConfiguration
							.getPropertyValue("user.lastname"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding lastname for user " + cn + " " + e);
		}

		try {
			manager = (String) ldapUser
					.get(LDAPConfiguration
							.getPropertyValue("user.supervisor"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding supervisor for user " + cn + " " + e);
		}
		try {
			tel = (String) ldapUser.get(
					LDAPConfiguration
							.getPropertyValue("user.telephone"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding telefone for user " + cn + " " + e);
		}
		try {
			department = (String) ldapUser
					.get(LDAPConfiguration
							.getPropertyValue("user.department"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding department for user " + cn + " " + e);
		}
		try {
			costCenter = (String) ldapUser
					.get(LDAPConfiguration
							.getPropertyValue("user.costcenter"))
					.get();
		} catch (Exception e) {
			logger.warn("Problem with finding costCenter for user " + cn + " " + e);
		}

		logger.info("Information used for user:");
		logger.info("name=" + userName + ";mail=" + mail + ";firstname=" + fn
				+ ";lastname=" + sn + ";tel:" + tel + ";department:"
				+ department + ";costcenter:" + costCenter);

		User user;
		// A new user is entered into internalDBCache under both keys, so a member met again in a
		// later group of the same sync is found instead of created twice; this needs the cache set
		// up by init.
		if (dbUser == null) {
			logger.info("User did not exist: "+userName+". Creating new one.");
			identityManager.checkLicenceForNewUser();
			user = createUserFast(userName, mail, fn, sn, department,
					costCenter, tel, identityManager, entityManager, manager);
			if (StringUtils.isNotBlank(user.getName())) {
				internalDBCache.put(user.getName().toLowerCase(), user);
			}
			if (StringUtils.isNotBlank(user.getEmail())) {
				internalDBCache.put(user.getEmail().toLowerCase(), user);
			}
		} else {
			logger.info("");
			user = dbUser;

			// Existing users take every value from the directory, including nulls for missing
			// optional attributes, and are unblocked, confirmed and unarchived.
			user.setNamefirst(fn);
			user.setName(userName);
			user.setNamelast(sn);
			user.setEmail(mail);
			user.setBlocked(false);
			user.setConfirmed(true);
			user.setArchive(false);
			user.getUserProfile().setDepartment(department);
			user.getUserProfile().setCostCenter(costCenter);
			user.getUserProfile().setPhoneNumber(tel);
			setSupervisor(user, manager, identityManager);

		}

		// Roles are only added, never removed.
		user = setRoles(user, identityManager, roles);
		
		return user;
	}

	private static void setSupervisor(User user, String manager,
			IdentityManager identityManager) {
		// manager is a DN; its configured name attribute is read and the supervisor is set only if
		// a stored user has that name.
		if (StringUtils.isNotBlank(manager) && null != user) {
			String cn = null;

			try {
				cn = (String) getAttributesOfElement(manager)
						.get(LDAPConfiguration
								.getPropertyValue("user.name"))
						.get();
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}

			if (null != cn) {
				User managerUser = identityManager.getUserByName(cn);
				if (null != managerUser) {
					user.getUserProfile().setSupervisor(managerUser);
					logger.info("Setting " + managerUser.getName()
							+ " as Supervisor of " + user.getName());
				} else {
					logger.warn("Found no user for " + cn
							+ "as manager for " + user.getName());
				}
			} else {
				logger.warn("Found no user for " + manager
						+ "as manager for " + user.getName());
			}
		}
	}

	private static User createUserFast(String name, String email,
			String namefirst, String namelast, String department,
			String costCenter, String tel, IdentityManager identityManager,
			EntityManager entityManager, String manager) {

		// The new user and profile get the acting user's client and creator; the initial password
		// comes from the "initpass-x-others" setting, and the only role is "member".
		User user = EntityHelper.createBasicEntity(User.class, name,
				currentUser.getClient(), currentUser, null);

		user.setEmail(email);
		// A random UUID plus the current time gives each new user its own discriminator value.
		user.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_"
				+ System.currentTimeMillis() + "");

		EntityHelper.createFolderForBasicEntity(user, entityManager, null);

		user.setName(name);
		user.setNamefirst(namefirst);
		user.setNamelast(namelast);

		user.setPassword(DefaultConfiguration
				.getPropertyValue("initpass-x-others"));
		user.setLocale(currentUser.getClient().getClientProfile()
				.getDefaultLanguage());
		user.setClient(currentUser.getClient());
		user.setRegistrationKey(UUID.randomUUID().toString());
		user.setBlocked(false);
		user.setConfirmed(true);

		// set special fields
		UserProfile userProfile = EntityHelper.createBasicEntity(
				UserProfile.class, name, currentUser.getClient(), currentUser,
				null);
		userProfile.setDepartment(department);
		userProfile.setCostCenter(costCenter);
		userProfile.setPhoneNumber(tel);
		userProfile.setNotifyByMail(userProfile.getClient().getClientProfile()
				.getNotifyByMail());
		userProfile.setTaskMailLinkTarget(userProfile.getClient()
				.getClientProfile().getTaskMailLinkTarget());
		user.setUserProfile(userProfile);

		HashSet<Role> roles = new HashSet<Role>();
		roles.add(getRole(identityManager, "member"));
		user.setRoles(roles);

		// The profile is persisted before the user that refers to it; the supervisor is set only
		// after both are persisted.
		entityManager.persist(userProfile);
		entityManager.persist(user);

		setSupervisor(user, manager, identityManager);

		return user;
	}

	private static User setRoles(User user,
			IdentityManager identityManager, String roles) {
		if (roles == null) {
			return user;
		}

		Set<Role> rolesOfUser = user.getRoles();
		// A comma-separated list such as "admin,editor" adds both roles; names are not trimmed,
		// unknown names are skipped and roles already held are not added again.
		for (String strRole : roles.split(",")) {
			Role role = getRole(identityManager, strRole);
			if (role != null && !rolesOfUser.contains(role))
				rolesOfUser.add(role);
		}
		user.setRoles(rolesOfUser);
		return user;
	}

	private static Role getRole(IdentityManager identityManager, String roleName) {
		// Matches case-insensitively among the acting user's roles first, then asks
		// identityManager by name, which may return null.
		Set<Role> roles = currentUser.getRoles();
		for (Role role : roles) {
			if (roleName.equalsIgnoreCase(role.getName())) {
				return role;
			}
		}
		return identityManager.getRoleByName(roleName);
	}

	/**
	 * Returns attributes for a DN from the sync cache when possible, else from the directory,
	 * storing any non-null result under the shortened DN.
	 */
	private static Attributes getAttributesOfElement(String baseDN)
			throws NamingException {
		logger.debug("searching for: " + baseDN);
		Attributes attributes = null;

		//Get ldapContext
		DirContext ctx = getLdapContext();
		try {
			// in this case the user missed to delete the app name in location
			// add this will result in error - but we can correct this
			if (baseDN.toLowerCase().contains(
					ctx.getNameInNamespace().toLowerCase())) {
				baseDN = baseDN.substring(0,
						baseDN.toLowerCase().lastIndexOf(
								"," + ctx.getNameInNamespace().toLowerCase()));
				logger.info("baseDN contained namespace - removed - its now "+baseDN);
			}
			// The cache key is the DN after suffix removal, with its case unchanged.
			if (internalLdapCache != null
					&& internalLdapCache.get(baseDN) != null) {
				logger.info("retrieving attributes from CACHE: " + baseDN);
				return internalLdapCache.get(baseDN);
			}

			logger.info("retrieving attributes from LDAP: " + baseDN);
			attributes = ctx.getAttributes(baseDN);
		} catch (NamingException e) {
			String logString = null;
			try {
				logger.error("Exception occured while looking on: "
						+ ctx.getNameInNamespace());
				logString = "Error while looking for: "
						+ ctx.getNameInNamespace();
			} catch (NamingException e1) {
				e1.printStackTrace();
			}
			if (e.getMessage().contains("error code")
					&& e.getMessage().contains("best match of")
					&& e.getMessage().contains("(NO_OBJECT)")) {
				logString += " possible missing CN";
			}
			logger.error(logString);
			throw new NamingException(logString);
		} finally {
			// put to cache in any case
			logger.debug("Storing Result of : " + baseDN);
			if (internalLdapCache != null && attributes != null)
				internalLdapCache.put(baseDN, attributes);
		}
		return attributes;
	}

	//Returns the ldap context. if going in a longer run, the connection is renewed
	private static DirContext getLdapContext() throws NamingException{
		// The connection is reused until "timeout" milliseconds have passed since it was opened:
		// with 60000, a connection opened at t serves calls until t+60000. The setting must parse
		// as a long.
		if(contextCache.getFirstElement()==null ||
			contextCache.getFirstElement() + new Long(LDAPConfiguration
						.getPropertyValue("timeout"))<new Date().getTime()){
			contextCache.setFirstElement(new Date().getTime());
			contextCache.setSecondElement(LdapHelper.getConnection());
		}
		return contextCache.getSecondElement(); 
	}
	
	@SuppressWarnings("unchecked")
	private static Group addMembershipsToTimGroupByLdap(
			IdentityManager identityManager, EntityManager entityManager,
			List<User> usersOfGroup, Group timGroup) {

		List<IdentityComposite> memberships = new ArrayList<IdentityComposite>();
		List<IdentityComposite> oldMembers = timGroup.getChildren();
		// A group with no children takes every member as new; otherwise each member is checked
		// against the existing memberships.
		boolean isNewGroup = oldMembers == null || oldMembers.isEmpty();

		if (!isNewGroup)
			memberships.addAll(oldMembers);

		if (usersOfGroup != null) {
			for (User member : usersOfGroup) {
				Membership membership = null;

				if (isNewGroup) {
					logger.info("Group is new");
					if (oldMembers == null) {
						timGroup.setChildren(new ArrayList<IdentityComposite>());
					}
					logger.info("Creating a new Membership between "
							+ member.getName() + " and " + timGroup.getName());
					membership = createMembershipForGroupAndMember(timGroup,
							member, identityManager, entityManager);
				} else {
					// A membership is built first so Membership.equals can compare it against
					// existing children; if one matches, the built entity is dropped without being
					// persisted.
					membership = createMembershipForGroupAndMember(timGroup,
							member, identityManager, entityManager);
					User origUser = findUserInList(membership, oldMembers);
					if (origUser != null) {
						logger.info("Membership between " + member.getName()
								+ " and " + timGroup.getName()
								+ " already existed");
						continue;
					}
					logger.info("Creating a new Membership between "
							+ member.getName() + " and " + timGroup.getName());
				}
				entityManager.persist(membership);

				memberships.add(membership);

				logger.info("Adding member " + member.getName()
						+ " to group " + timGroup.getName());
			}
		} // no members to set

		// Children become the old memberships plus the new ones, so members no longer listed in
		// the directory stay in the group.
		timGroup.setChildren(memberships);
		return timGroup;
	}

	@SuppressWarnings("unchecked")
	private static User findUserInList(Membership mem,
			List<IdentityComposite> children) {
		// Matching depends entirely on Membership.equals; the first equal child supplies the user.
		for (IdentityComposite child : children) {
			if (mem != null && mem.equals(child))
				return ((Membership) child).getUser();
		}
		return null;
	}

	private static Membership createMembershipForGroupAndMember(Group timGroup,
			User member, IdentityManager identityManager,
			EntityManager entityManager) {
		// The membership is not persisted here; the caller persists it only when it is kept.
		Membership membership = EntityHelper.createBasicEntity(
				Membership.class, member.getName(),
				currentUser.getClient(), currentUser, null);
		membership.setParent(timGroup);
		membership.setUser(member);
		membership.setName(member.getName());
		return membership;
	}

	private static Group createTimGroupByLdapValues(
			IdentityManager identityManager, EntityManager entityManager,
			Attributes group) throws NullPointerException {

		String groupName = null;
		try {
			// lets try to retrieve cn from attribute
			groupName = (String) group.get(
					LDAPConfiguration
							.getPropertyValue("group.name"))
					.get();
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		if(null == groupName){
			logger.error("Couldn't find group please set attribute CN in Timer.");
			throw new NullPointerException("Couldn't find group please set attribute CN in Timer."); 
		}
		// An existing group with that name is reused, otherwise one is created in the current
		// client.
		Group timGroup = identityManager.getGroupByName(groupName);
		if (timGroup == null) {
			timGroup = identityManager.createGroup(groupName, identityManager
					.getCurrentClient().getId());
			logger.info("created group in database: " + timGroup.toString());
		} else {
			logger.info("found group in database: " + timGroup.toString());
		}
		String groupMail = null;

		try {
			String userMail = LDAPConfiguration
					.getPropertyValue("user.mail");
			// The group's email is read with the user mail attribute name and is set only when
			// present; failures are ignored.
			groupMail = (String) group.get(userMail).get();
			logger.info("user.mail Property " + userMail
					+ " resolved to groupMail " + groupMail);
		} catch (Exception e) {
		}
		if (null != groupMail)
			timGroup.setEmail(groupMail);

		// Both paths return the same group; member handling happens in
		// addMembershipsToTimGroupByLdap.
		if (timGroup.getChildren() != null && !timGroup.getChildren().isEmpty()) {
			// group already has members
			return timGroup;
		}

		return timGroup;
	}
}
