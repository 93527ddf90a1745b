/*
 * Reads users, groups and memberships from an LDAP directory into entities and matches them
 * against the database. handleImport fills static database caches, runs one or all of four handler
 * steps, then clears the caches so getIdentityFromDBCached meets fresh data next time. parseUser
 * registers each user in userReference, and handleMemberships resolves a group's member values
 * through that map, so users must be parsed before groups. One static DirContext is shared:
 * getConnection sets it, finalizeConnection closes and clears it, and
 * performSearchQueryOnConnection opens a temporary one when none is set.
 */
package com.solsarel.identity;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.ldap.LDAPConfiguration;
import com.solsarel.identity.ldap.LDAPGroupHandler;
import com.solsarel.identity.ldap.LDAPMembershipHandler;
import com.solsarel.identity.ldap.LDAPPermissionHandler;
import com.solsarel.identity.ldap.LDAPUserHandler;
import com.solsarel.util.EntityHelper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.persistence.EntityManager;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapHelper {

	private static Log logger = LogFactory.getLog(LdapHelper.class);

	/**
	 * Step 1 imports users, 2 groups, 3 memberships and 4 permissions, whose result is not added;
	 * any other value runs all four in that order, so users are registered before groups look up
	 * their members.
	 */
	public static final List<Identity> handleImport(int iStep, EntityManager entityManager, IdentityManager identityManager) throws NamingException {
		List<Identity> identities = new ArrayList<Identity>();
		// Preloading the caches here means getIdentityFromDBCached does not query the database per
		// entry during the import.
		membershipsFromDB = IdentityHelper.getAllMemberships(identityManager);
		groupsFromDB = IdentityHelper.getAllGroups(identityManager.getCurrentClient(), identityManager);
		usersFromDB = IdentityHelper.getAllUsers(identityManager.getCurrentClient(), identityManager);
		
		switch (iStep){
			case 1: identities.addAll(new com.solsarel.identity.ldap.LDAPUserHandler().handle(entityManager, identityManager)); break;
			case 2: identities.addAll(new com.solsarel.identity.ldap.LDAPGroupHandler().handle(entityManager, identityManager)); break;
			case 3: identities.addAll(new com.solsarel.identity.ldap.LDAPMembershipHandler().handle(entityManager, identityManager)); break;
			case 4: new com.solsarel.identity.ldap.LDAPPermissionHandler().handle(entityManager, identityManager); break;
			default :
				identities.addAll(new com.solsarel.identity.ldap.LDAPUserHandler().handle(entityManager, identityManager));
				identities.addAll(new com.solsarel.identity.ldap.LDAPGroupHandler().handle(entityManager, identityManager));
				identities.addAll(new com.solsarel.identity.ldap.LDAPMembershipHandler().handle(entityManager, identityManager));
				new com.solsarel.identity.ldap.LDAPPermissionHandler().handle(entityManager, identityManager);
				break;
		}
		
		// Clearing the caches makes the next import reload them instead of matching against stale
		// rows.
		membershipsFromDB = null;
		groupsFromDB = null;
		usersFromDB = null;
		return identities;
	}


	/**
	 * A null enumeration yields an empty list; a NamingException on one entry is logged and the
	 * loop goes on.
	 */
	public static final List<Group> parseGroups(NamingEnumeration<SearchResult> groupsResult, IdentityManager identityManagerGot) {
		List<Group> groups = new ArrayList<Group>();
		
		while (groupsResult != null && groupsResult.hasMoreElements()){
			try {
				groups.add(parseGroup(groupsResult.next(), identityManagerGot));
			} catch (NamingException e) {
				logger.error(e);
			}
		}
		
		return groups;
	}

	/**
	 * Keyed by distinguishedName, else dn, else user name; filled by parseUser and read by
	 * handleMemberships.
	 */
	public static Map<String, User> userReference = new HashMap<String,User>();
	/**
	 * Every group parsed is added here; this class only ever adds to it.
	 */
	public static List<Group> groups = new ArrayList<Group>();
	/**
	 * Collects each membership built by handleMemberships across all parsed groups.
	 */
	public static List<Membership> memberships = new ArrayList<Membership>();

	/**
	 * For each bean property, config key "group.<property>" names the LDAP attribute to read; if
	 * group.name maps to cn, the first cn value is passed to setName, and a value of the wrong
	 * type is logged and skipped.
	 */
	private static final Group parseGroup(SearchResult result, IdentityManager identityManagerGot){
		Group group = EntityHelper.createBasicEntity(Group.class, "",identityManagerGot, null);

		PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(group);

		for (PropertyDescriptor property : descriptors) {
			String strAlias = LDAPConfiguration.getPropertyValue("group." + property.getName());
			if (strAlias == null || result.getAttributes().get(strAlias) == null) {continue;}
			try {
				Object objValue = result.getAttributes().get(strAlias).get();
				if (objValue != null) {property.getWriteMethod().invoke(group, objValue);}
			}catch (IllegalArgumentException e) {
				logger.error(e);
			} catch (NamingException e) {
				logger.error(e);
			} catch (IllegalAccessException e) {
				logger.error(e);
			} catch (InvocationTargetException e) {
				logger.error(e);
			}
		}
		// Memberships are built after the properties so each one gets a group whose name is
		// already set.
		handleMemberships(result, group,identityManagerGot);
		groups.add(group);
		return group;
	}

	private static void handleMemberships(SearchResult result, Group group, IdentityManager identityManagerGot) {
		Attribute att = result.getAttributes().get("member");

		// A group without a member attribute gets no memberships.
		for (int i = 0; att != null && i< att.size(); i++) {
			try {  
				// Concatenating with "" turns the value into a String, so a null value becomes
				// "null".
				String strUserDistName = att.get(i) + "";
				User member = userReference.get(strUserDistName);

				try {
					// The value after the first "=" up to the first "," is tried first, so
					// "CN=Jane Doe,OU=Staff" is looked up as "Jane Doe", which only hits keys from
					// the name fallback in parseUser; the full string is the fallback.
					if (strUserDistName.contains("=")){
						member = userReference.get(strUserDistName.split("=")[1].split(",")[0]);
					}
					if (member == null){
						member = userReference.get(strUserDistName);
					}
				} catch (RuntimeException e) {
					logger.error(e);}

				// Members with no registered user are skipped without notice.
				if (member != null){
					Membership membership = EntityHelper.createBasicEntity(Membership.class, "",identityManagerGot, null);
					membership.setParent(group);
					membership.setUser(member);
					membership.setName(member.getName());

					if (group.getChildren() == null){
						group.setChildren(new ArrayList<>());
					}
					group.getChildren().add(membership);
					memberships.add(membership);
				}
			} catch (NamingException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * A null enumeration yields an empty list.
	 */
	public static final List<User> parseUsers(NamingEnumeration<SearchResult> results, IdentityManager identityManagerGot) {
		List<User> users = new ArrayList<User>();

		if (results != null ){

			while(results.hasMoreElements()){

				SearchResult searchResult = results.nextElement();
				users.add(parseUser(searchResult, identityManagerGot));
			}

		}
		return users;
	}

	/**
	 * Maps attributes the same way as parseGroup, using "user.<property>" keys.
	 */
	private static final User parseUser(SearchResult result, IdentityManager identityManagerGot){

		User user = EntityHelper.createBasicEntity(User.class, "",identityManagerGot, null);

		PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(user);

		for (PropertyDescriptor property : descriptors) {
			String strAlias = LDAPConfiguration.getPropertyValue("user." + property.getName());
			if (strAlias == null || result.getAttributes().get(strAlias) == null) { continue;}
			try {
				Object objValue = result.getAttributes().get(strAlias).get();
				if (objValue != null) {property.getWriteMethod().invoke(user, objValue);}
			}catch (IllegalArgumentException e) {
				logger.error(e);
			} catch (NamingException e) {
				logger.error(e);
			} catch (IllegalAccessException e) {
				logger.error(e);
			} catch (InvocationTargetException e) {
				logger.error(e);
			}
		}
		try {
			NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
			while (attrs.hasMoreElements()){
				Attribute attribute = (Attribute)attrs.next();
				
			}

			// The key picked here is what handleMemberships must match: the full DN string when
			// the directory returns one, otherwise the user name.
			if (result.getAttributes().get("distinguishedName") != null){
				userReference.put(result.getAttributes().get("distinguishedName").get() + "", user);
			}else if (result.getAttributes().get("dn") != null){
				userReference.put(result.getAttributes().get("dn").get() + "", user);
			}else {
				userReference.put(user.getName(), user);
			}

		} catch (NamingException e) {
			logger.error(e);
		}

		return user;
	}

	/**
	 * Shared by every caller; null means no connection is open.
	 */
	private static DirContext ctx = null;

	/**
	 * Reuses the shared context when set; otherwise opens one and closes it in the finally block.
	 * If opening fails, ctx stays null, the search throws, the error is logged and null is
	 * returned.
	 */
	public static final NamingEnumeration<SearchResult> performSearchQueryOnConnection(String strLocation, String strSearch){
		NamingEnumeration<SearchResult> answer;
		boolean flushctx = false;
		if (ctx == null){
			ctx = getConnection();
			flushctx = true;
		}
		try {
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			logger.warn("LOCATION: " + strLocation.replace("," + LDAPConfiguration.getPropertyValue("basedn"), "") + "\nSEARCH: " +strSearch);
			// The provider URL already ends in the base DN, so it is cut from the location to make
			// the name relative: "OU=Staff,DC=a,DC=b" with basedn "DC=a,DC=b" becomes "OU=Staff".
			answer = ctx.search(strLocation.replace("," + LDAPConfiguration.getPropertyValue("basedn"), ""), strSearch, searchControls);
			return answer;
		} catch (AuthenticationException e) {
			logger.error(e);
		} catch (CommunicationException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			if (flushctx && ctx != null){
				finalizeConnection();
			}
		}
		return null;
	}

	/**
	 * 
	 * Stellt einen Verbindung zum LDAP-Server an.
	 */

	public static DirContext getConnection() {
		String strHost = LDAPConfiguration.getPropertyValue("host");
		String strPort = LDAPConfiguration.getPropertyValue("port");
		String strUser = LDAPConfiguration.getPropertyValue("username");
		String strPassword = LDAPConfiguration.getPropertyValue("password");

		String strBaseDN = LDAPConfiguration.getPropertyValue("basedn");
		String strAuthenticationType = LDAPConfiguration.getPropertyValue("authentication");
		String strContextFactory = LDAPConfiguration.getPropertyValue("contextfactory");

		//		Wenn im Hostnamen ldap:// bereits steht,
		//		brauchen wir das nicht 2x
		String strHostReal = 
				(strHost != null && (strHost.contains("ldap://") || strHost.contains("ldaps://")) ? strHost : "ldap://" + strHost) 
				+ ":" + strPort 
				+ (strBaseDN != null && strBaseDN.trim().length() > 0 ? "/" + strBaseDN : "")
				;

		final Hashtable<Object, Object> env = new Hashtable<Object, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,  strContextFactory);
		env.put(Context.PROVIDER_URL, strHostReal);
		env.put(Context.SECURITY_AUTHENTICATION, strAuthenticationType);
		env.put(Context.SECURITY_PRINCIPAL, strUser);
		env.put(Context.SECURITY_CREDENTIALS, strPassword);

		DirContext ctx = null;
		try {
			// On failure the error is logged and null is stored and returned rather than thrown.
			ctx = new InitialDirContext(env);
		} catch (NamingException e) {
			String fehlerAufbereitet = lDAPLogAusgabenAufbereiten(e, strUser, strHost);
			logger.warn(fehlerAufbereitet, e);
		}
		// Stored in the shared field so later searches reuse this connection until
		// finalizeConnection.
		LdapHelper.ctx = ctx; 
		return ctx;
	}

	/**
	 * Bereitet eine LDAP-Ausnahme für die Log-Ausgabe auf
	 */
	public static String lDAPLogAusgabenAufbereiten(Exception e, String username, String hostName) {
		// The code's texts map a message containing 525 to user not found and 52e to invalid
		// credentials.
		String host = "LDAP-Host: " + hostName + " ";
		String logString = host;
		
		if (e.getMessage() != null) {
			if (e.getMessage().contains("525")) {
				logString += "User nicht gefunden: " + username;
			} else if (e.getMessage().contains("52e")) {
				logString += "Zugangsdaten ungültig: Username: " + username;
			}
		}
		// If neither code matched, logString still equals the host prefix, so the exception text
		// is added; the host is named again at the end, e.g. "LDAP-Host: h1 User nicht gefunden:
		// u1 LDAP-Host: h1".
		if (host.equals(logString)) {
			logString += e.toString();
		}
		logString += " LDAP-Host: " + hostName;

		return logString;
	}

	/**
	 * Nulling ctx after closing lets the next search open a new connection.
	 */
	public static void finalizeConnection(){
		try {
			ctx.close();
		} catch (NamingException e) {
			logger.error(e);
		}
		ctx = null;
	}

	/**
	 * Database caches, set by handleImport or lazily by getIdentityFromDBCached and cleared when
	 * handleImport finishes.
	 */
	private static List<User> usersFromDB = null;
	private static List<Group> groupsFromDB = null;
	private static List<Membership> membershipsFromDB = null;

	/**
	 * Picks the cache by the runtime type and returns the first database row that matches, or null
	 * for no match or another type. Users match on email or on name, both ignoring case; groups on
	 * exact name; memberships through isMembershipEqual.
	 */
	public static <T extends Identity> T getIdentityFromDBCached(T identityFromAD, IdentityManager identityManager) {
		if (User.class.isAssignableFrom(identityFromAD.getClass())){
			User userFromAD = (User) identityFromAD;
			if (usersFromDB == null){
				usersFromDB = identityManager.getAllUsers();
			}
			for (User userFromDB : usersFromDB) {
				if ((userFromAD.getEmail() != null && userFromAD.getEmail().equalsIgnoreCase(userFromDB.getEmail())) 
						|| (userFromAD.getName() != null && userFromAD.getName().equalsIgnoreCase(userFromDB.getName()))){
					return (T) userFromDB;
				}
			}
		} else if (Group.class.isAssignableFrom(identityFromAD.getClass())){
			Group groupFromAD = (Group) identityFromAD;
			if (groupsFromDB == null){
				groupsFromDB = identityManager.getAllGroups();
			}
			for (Group groupFromDB : groupsFromDB) {
				if (groupFromAD.getName() != null && groupFromAD.getName().equals(groupFromDB.getName())){
					return (T) groupFromDB;
				}
			}
		} else if (Membership.class.isAssignableFrom(identityFromAD.getClass())){
			Membership membershipFromAD = (Membership) identityFromAD;
			if (membershipsFromDB == null){
				membershipsFromDB = IdentityHelper.getAllMemberships(identityManager);
			}
			for (Membership membershipFromDB : membershipsFromDB) {
				if (isMembershipEqual(membershipFromAD, membershipFromDB)){
					return (T) membershipFromDB;
				}
			}
		}
		return null;
	}

	/**
	 * Both memberships need a user and a parent, or the result is false. Users match if email or
	 * name is equal ignoring case, and group names must be equal with case counted: users "A@x"
	 * and "a@x" in groups "Staff" and "staff" do not match.
	 */
	public static boolean isMembershipEqual(Membership membershipFromAD, Membership membership) {
		if (membership == null || membershipFromAD == null){
			return false;
		}
		if (membership.getUser() == null || membershipFromAD.getParent() == null || membershipFromAD.getUser() == null || membership.getParent() == null){
			return false;
		}

		boolean isUserEqual = false;
		User userFromAD = membershipFromAD.getUser();
		User userFromDB = membership.getUser();
		
		if (userFromAD.getEmail() != null && userFromAD.getEmail().equalsIgnoreCase(userFromDB.getEmail())){
			isUserEqual = true;
		}
		if (userFromAD.getName() != null && userFromAD.getName().equalsIgnoreCase(userFromDB.getName())){
			isUserEqual = true;
		}
		IdentityComposite groupFromAD = membershipFromAD.getParent();
		IdentityComposite groupFromDB = membership.getParent();
		if (groupFromAD.getName() != null && groupFromDB.getName() != null && groupFromAD.getName().equals(groupFromDB.getName()) && isUserEqual){
			return true;
		}
		return false;
	}
}
