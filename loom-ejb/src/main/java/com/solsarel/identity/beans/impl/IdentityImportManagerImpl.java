/*
 * Exchanges a client's users, system roles, groups and group memberships with CSV files through a
 * stateless SOAP bean whose two public web methods require the administrator role. Export queries
 * the current client's non-archived users, its system roles and its group memberships, then hands
 * a string table to CSVHelper. Import reads a CSV and validates its headers and usernames. It then
 * either archives the listed users (delete mode) or creates and updates users, groups, system
 * roles and memberships row by row. With readOnly set, each step only writes what it would do into
 * the returned report text, and notification mails are queued during the row loop and sent only
 * after every row is processed.
 */
package com.solsarel.identity.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.identity.beans.IdentityImportManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.dto.DoubletUserDto;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.enums.ImportMode;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.util.CSVHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.LinkHelper;
import com.solsarel.util.query.QueryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * USAGE:<br>
 * - for adding users you need to provide a complete header<br>
 * - user will be added to a group, if you provide a value in the group column<br>
 * - you can add special roles for users with "role X" in headers and "x" in the table/body<br>
 * - you can add special business roles for user positions in groups and use the role's name as value in table/body<br>
 * - you can skip fields which should stay untouched (e.g. phone number) with an empty table entry<br>
 * - you can provide a limited header for users you want to remove and deleted users will be archived => username is needed for this mode<br>
 * <br>
 * MODES:<br>
 * preview/dry-run -> show what will be done, but do nothing at all
 * importmode "default": content will be overwritten/updated in existing users
 * importmode "only add": nothing will be overwritten => new users, groups or new membership-roles are added
 * deletemode "delete users": users which are assigned to the corresponding client will be archived if readOnly is false -> the current user can't remove himself
 */
@WebService(name = "IdentityImportManager", targetNamespace = "http://www.vendor.example/IdentityImportManager", portName = "IdentityImportManagerSOAP")
@Stateless
@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class})
@SecurityDomain("loom")
@PermitAll
public class IdentityImportManagerImpl implements IdentityImportManager {

	// Passed into CSVHelper and EntityHelper, so those helpers log under this class.
	private Log logger = LogFactory.getLog(getClass());

    // Fixed metadata header names. Export writes these nine first, in this order. On import, any
    // other header is either a "role X" column or is taken as a group name by getGroups.
    private static final String COL_USERNAME = "username";
    private static final String COL_FIRSTNAME = "firstname";
    private static final String COL_LASTNAME = "lastname";
    private static final String COL_EMAIL = "email";
    private static final String COL_COMPANY_ID = "company_id";
    private static final String COL_COMPANY_NAME = "company_name";
    private static final String COL_COUNTRY = "country";
    private static final String COL_PHONE = "phone";
    private static final String COL_DEPARTMENT = "department";
    
    // Supplies the current client and user, lookups of users, groups and roles by name, and
    // creation of groups, users and roles.
    @EJB
	private IdentityManager identityManager;

    @EJB
	private GenericEntityManager genericEntityManager;

    @EJB
	private LoomEmailManager emailManager;

	// Used directly for JPQL queries and for merging users and persisting or removing memberships;
	// changes to users fetched through identityManager are written with merge.
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	
    /*
     * Exports all non-archived users of the current client as CSV:
     * - metadata columns, one "role X" column per system role and one column per group
     * - a group cell contains the membership's business roles (comma separated) or "x" for a plain membership
     */
    @Override
    @WebMethod
    @RolesAllowed("administrator")
    public String exportIdentities(String encodingMode) {
    	logger.info("Export identities from " + identityManager.getCurrentClient().getName());
       
		// Distinct names of the current client's roles whose systemIdentity is 2, sorted by name;
		// each name becomes one "role X" column. The client id is concatenated into the query
		// text.
		String strQuery = "select distinct(o.name) from " + Role.class.getSimpleName() + " o where o.client.id = " + identityManager.getCurrentClient().getId() + " and o.systemIdentity = 2 order by o.name";
		List<String> systemRoles = entityManager.createQuery(strQuery).getResultList();
		// The names are distinct, so removing the first "member" entry leaves no other "member"
		// column.
		systemRoles.remove("member"); // we don't want to deal with this guy...
		
		List<Group> groups = identityManager.getAllGroups();
	
		// Only non-archived users of the client, sorted by name; the user at list position k is
		// written to table row k + 1.
		Query availableUsersQuery = entityManager.createQuery("select i from " + User.class.getName() + " i where i.client.id = "	+ identityManager.getCurrentClient().getId() + 
				" AND archive = false order by i.name");
		List<User> users = availableUsersQuery.getResultList();
		logger.info("Got lists");
		
		// Row 0 is the header. The width is nine metadata columns plus one per system role plus
		// one per group, e.g. 3 system roles and 5 groups give 17 columns.
		String[][] table = new String[users.size() + 1][9 + systemRoles.size() + groups.size()];
		// j is the column cursor, reset for each row; i is the row cursor, incremented before each
		// user so the first user lands in row 1.
		int j = 0;
		int i = 0;

		// header line
		table[0][j++] = COL_USERNAME;
		table[0][j++] = COL_FIRSTNAME;
		table[0][j++] = COL_LASTNAME;
		table[0][j++] = COL_EMAIL;
		table[0][j++] = COL_COMPANY_ID;
		table[0][j++] = COL_COMPANY_NAME;
		table[0][j++] = COL_COUNTRY;
		table[0][j++] = COL_PHONE;
		table[0][j++] = COL_DEPARTMENT;

		// make columns out of systemroles and groups
		for (String one : systemRoles)
			table[0][j++] = "role " + one;
		for (Group one : groups)
			table[0][j++] = one.getName();
		
		// Built once so the per-user loop finds memberships in memory instead of querying per
		// user; the shape is user -> (group -> membership).
		Map<User, Map<Group, Membership>> userMembershipMap = new HashMap<>();
		// Only memberships of the current client whose parent is a GROUP without tempTarget and
		// whose user is not archived; the cast to Group below relies on this filter.
		Query q = entityManager
				.createQuery("select m from Membership m where m.parent.class = 'GROUP' and m.parent.tempTarget is null and m.parent.client = :client and m.user.archive = false and m.client = :client order by m.user.name");
		q.setParameter("client", identityManager.getCurrentClient());
		List<Membership> mList = q.getResultList();
		for (Membership m : mList) {
			Map<Group, Membership> gmMap = userMembershipMap.get(m.getUser());
			if (gmMap != null) {
				// When a user has several memberships in the same group, the first one returned by
				// the query is kept and later ones are ignored.
				Membership m2 = gmMap.get(m.getParent());
				if (m2 == null)
					gmMap.put((Group) m.getParent(), m);
			} else {
				gmMap = new HashMap<>();
				gmMap.put((Group) m.getParent(), m);
				userMembershipMap.put(m.getUser(), gmMap);
			}
		}

		// now put every user in table line by line
		for (User user : users) {
			List<Group> groupsOfUser = new ArrayList<>();
			Map<Group, Membership> gmMap = userMembershipMap.get(user);
			if (gmMap != null)
				groupsOfUser.addAll(gmMap.keySet());

			i++;
			j = 0;
			table[i][j++] = user.getName(); // 0

			// namefirst namelast email
			table[i][j++] = user.getNamefirst(); // 1
			table[i][j++] = user.getNamelast(); // 2
			table[i][j++] = user.getEmail(); // 3
			// The profile getters are called without a null check, so the export needs every
			// listed user to have a profile.
			table[i][j++] = user.getUserProfile().getCompanyId(); // 4
			table[i][j++] = user.getUserProfile().getCompanyName(); // 5
			table[i][j++] = user.getUserProfile().getCountry(); // 6
			table[i][j++] = user.getUserProfile().getPhoneNumber(); // 7
			table[i][j++] = user.getUserProfile().getDepartment(); // 8

			// systemroles -> only role names are needed for the export
			List<String> strUserRoles = new ArrayList<>();
			for (Role r : user.getRoles()) {
				strUserRoles.add(r.getName());
			}
			for (String s : systemRoles) {
				if (strUserRoles.contains(s)){
					table[i][j++] = "x";
				} else {
					table[i][j++] = "";
				}
			}

			// go through all Groups, but only add membership where user is a member
			for (Group gr : groups) {
				
				
				if (StringUtils.equals(gr.getName(), null)) {
					gr.setName("");
				}

				// A user without any membership has no map entry, so groupsOfUser stays empty and
				// every group cell is the empty string.
				if (groupsOfUser.contains(gr)) {
					Membership mem = null;
					Map<Group, Membership> gmMap2 = userMembershipMap.get(user);
					if (gmMap2 != null) {
						mem = gmMap2.get(gr);
					}
					if (mem != null) {

						// concatenate business roles in one field - else membership is just "x"
						StringBuilder sb = new StringBuilder();
						for (Role rl : mem.getRoles()) {
							if (rl.getSystemIdentity() != 2) // non system roles are considered as business roles
															 // -> so add them to this group position
								sb.append(rl.getName()).append(",");
						}
						if (sb.length() == 0)
							sb.append("x").append(";");
						// Drops the trailing separator in both branches. For example, business
						// roles lead and deputy give "lead,deputy," trimmed to "lead,deputy", and
						// no business roles give "x;" trimmed to "x".
						if (sb.length() > 1)
							sb = sb.delete(sb.length() - 1, sb.length());

						table[i][j++] = sb.toString();
					} else {
						// empty entry of no or wrong membership
						table[i][j++] = "";
					}
				} else {
					// empty entry if no membership exists
					table[i][j++] = "";
				}
			}
		}

		// CSVHelper writes the table with the requested encoding mode, and the file path it
		// returns is the method's result.
		String filePath = CSVHelper.writeCSV(table, encodingMode, identityManager, logger);
		
		return filePath;
    }

    // Dispatches DELETE_USERS to importDeleteUsers and every other mode to
    // importOnlyAddAndDefault. Any exception from either is caught and logged, so the caller
    // always receives a report string rather than an exception.
    @Override
    @WebMethod
    @RolesAllowed("administrator")
    public String importIdentities(String filePath, boolean readOnly, ImportMode importMode, boolean notifyUsersByEmail, boolean checkForDuplicates, String encodingMode) {
    	String result = "";
    	try {
    		logger.info(String.format("User import started: [readOnly -> %s, importMode -> %s, notifyUsersByEmail -> %s, checkForDuplicates -> %s, encodingMode ->%s]", readOnly, importMode, notifyUsersByEmail, checkForDuplicates, encodingMode));

			// Wall-clock timing of the import, logged only when it completes without exception,
			// both in milliseconds and as words via DurationFormatUtils.
			long startNanos = System.nanoTime();
		    
			if (importMode == ImportMode.DELETE_USERS) {
	    		result = importDeleteUsers(filePath, readOnly, encodingMode);
	    	} else {
	    		result = importOnlyAddAndDefault(filePath, readOnly, importMode, notifyUsersByEmail, checkForDuplicates, encodingMode);
	    	}
			
	    	long endNanos = System.nanoTime();
	    	long durationInMs = TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
	    	String durationHumanReadable = DurationFormatUtils.formatDurationWords(durationInMs, true, true);

	    	logger.info("User import successfully completed. Took: " + durationInMs + "ms (" + durationHumanReadable + ")");
		} catch (Exception ex) {
			// Covers failures from CSV reading, parsing the row limit, persistence or mail
			// sending. Java string concatenation turns a null message into "error null".
			result = "error " + ex.getMessage();
			logger.warn("User import aborted: ", ex);
		}
		return result;
	}

	// Archives each user named in the first column of the CSV, or with readOnly only reports which
	// would be archived; all other columns are ignored. Each row adds its own report line.
	private String importDeleteUsers(String filePath, boolean readOnly, String encodingMode) throws Exception {
    	StringBuilder result = new StringBuilder();
		// The row limit comes from the "userimport-limit" property with "-1" as default. A
		// non-numeric value makes parseInt throw, which importIdentities turns into an error
		// result.
		int limitCsvRows = Integer.parseInt(DefaultConfiguration.getPropertyValue("userimport-limit", "-1"));
		List<List<String>> table = CSVHelper.readCsv(filePath, encodingMode, limitCsvRows);        

		List<String> headers = table.get(0);
		boolean valid = false;
		if (headers != null && headers.size() >= 1) {
			// The first header must read "username" after trimming, ignoring case, so a limited
			// file with only that column is enough but it must come first.
			valid = headers.get(0).trim().equalsIgnoreCase(COL_USERNAME);
		}
		if (!valid || !CSVHelper.validateCsv(table)) {
			logger.debug("User import aborted: no valid CSV file was provided!");
			return "Upload failed: please provide a valid CSV file for the import in the right format";
		}
		
        // A table with only the header row yields "Nothing to do" instead of a report.
        if (table != null && table.size() > 1) {
        	User currentUser = identityManager.getCurrentUser();
        	boolean systemUsersAffected = false;

        	result.append("Upload success\n\n");
	        // Rows are handled independently; a missing user or a skipped row only adds report
	        // text and never stops the loop.
	        for (int i = 1; i < table.size(); i++) {
	        	List<String> row = table.get(i);
	        	String username = row.get(0);
	        	
	        	if (StringUtils.isNotBlank(username)) {
	        		// Usernames starting with "SYS." in any case are skipped silently and
	        		// summarised by one info line after the loop.
	        		if (username.toLowerCase().startsWith("SYS.".toLowerCase())) {
	        			systemUsersAffected = true;
	        			continue;
	        		}
	        		
					// can't remove the current user
					if (username.equalsIgnoreCase(currentUser.getName())) {
						result.append("User ").append(username).append(" is your current user and will not be deleted!").append("\n\n");
						continue;
					}

					// A null id means no user of that name was found; this is reported, not
					// thrown.
					Long userId = identityManager.getUserIdByName(username);
					if (userId != null) {
		        		if (readOnly) {
	        				result.append("User ").append(username).append(" will be deleted").append("\n\n");
		        		} else {
		        			// The user is archived through GenericEntityManager by entity name and
		        			// id; the report still calls this "deleted".
		        			genericEntityManager.archive("User", userId);
			        		logger.debug("Archived user -> " + username);
			        		result.append("User ").append(username).append(" was deleted").append("\n\n");
		        		}
	        		} else {
	        			result.append("User ").append(username).append(" was not found and therefore not deleted").append("\n\n");
	        		}
	        	} else {
	        		result.append("Skipped a row with no username").append("\n\n");
	        	}
	        }

	        if (systemUsersAffected) {
	        	result.append("Info: System users cannot be changed or deleted via user import!").append("\n\n");
	        }
        } else {
        	result.append("Nothing to do");
        }
        return result.toString();
	}

	/**
	 * Imports users, groups, system roles and memberships from a CSV file.<br>
	 * - in ONLY_ADD mode: new users, groups, roles and memberships are added, existing values are only filled if empty<br>
	 * - in DEFAULT mode: users will also be updated, including their metadata (firstname, lastname, email, ...), their assigned roles and memberships (memberships are removed if the group cell is empty and new memberships will be created)
	 */
    private String importOnlyAddAndDefault(String filePath, boolean readOnly, ImportMode importMode, boolean notifyUsersByEmail, boolean checkForDuplicates, String encodingMode) throws Exception {
    	StringBuilder result = new StringBuilder();
    	// Same row limit property and default as the delete path.
    	int limitCsvRows = Integer.parseInt(DefaultConfiguration.getPropertyValue("userimport-limit", "-1"));
		List<List<String>> table = CSVHelper.readCsv(filePath, encodingMode, limitCsvRows);
		
    	// Unlike the delete path, no particular first header is required here; only
    	// CSVHelper.validateCsv decides.
    	if (!CSVHelper.validateCsv(table)) {
        	logger.info("User import aborted: no valid CSV file was provided!");
			return "Upload failed: please provide a valid CSV file for the import in the right format";
    	}
		
    	// totalChanges counts planned changes in readOnly mode as well as changes actually made;
    	// if it stays 0, "Nothing to do" is appended at the end.
    	int totalChanges = 0;
    	// Mails are only collected during the row loop and sent after all rows are done, so no
    	// mail goes out before every row has been processed.
    	List<EMailMessageDto> notificationMails = new ArrayList<>();
        if (table != null && table.size() > 1) {
        	List<String> headers = table.get(0);
        	
    		// Aborts when any non-blank header appears more than once, compared exactly and
    		// case-sensitively: "Sales" twice aborts, but "Sales" and "sales" pass this check.
    		for (String header : headers) {
    			if (StringUtils.isBlank(header)) {
    				continue;
    			}
    			
        		int count = Collections.frequency(headers, header);
        		if (count > 1) {
                	logger.info("User import aborted: same header (e.g. a group) was provided twice which leads to ambiguous results => " + header);
        			return "Upload failed: you provided the same header (e.g. a group) twice in the import file => " + header;
        		}
        	}

        	List<String> usernamesInCsv = new ArrayList<>();
        	// Collects the lowercased usernames of all data rows for the duplicate check and the
        	// membership query; rows with an empty first cell are skipped here and again in the
        	// main loop.
        	for (int i = 1; i < table.size(); i++) {
	        	List<String> row = table.get(i);
	        	
	        	if (!row.get(0).isEmpty()) {
	        		usernamesInCsv.add(row.get(0).toLowerCase());
	        	} else {
	        		logger.info("Skipped a row with no username.");
	        	}
        	}
        	
    		// A repeated username aborts the whole import before any change is made. Because the
    		// names are lowercased, "Anna" and "anna" count as the same user.
    		for (String username : usernamesInCsv) {
        		int count = Collections.frequency(usernamesInCsv, username);
        		if (count > 1) {
                	logger.info("User import aborted: same username twice in the import file => " + username);
        			return "Upload failed: you provided the same username twice in the import file => " + username;
        		}
        	}
    		
    		// check group duplicates
    		List<Group> persistedGroups = identityManager.getAllGroups();
    		// Persisted group names occurring more than once, compared exactly, abort the import.
    		// Group columns are later resolved to a single group by name through findGroupInList.
    		if (persistedGroups != null && !persistedGroups.isEmpty()) {
	    		List<String> groupNames = new ArrayList<>();
	    		List<String> duplicateGroups = new ArrayList<>();
	    		
	    		for (Group group : persistedGroups) {
	    			groupNames.add(group.getName());
	    		}
	    		
	    		for (String groupName : groupNames) {
	    			if (Collections.frequency(groupNames, groupName) > 1) {
	    				duplicateGroups.add(groupName);
	    			}
	    		}
	    		
	        	if (!duplicateGroups.isEmpty()) {
	        		String errorMessage = "User import aborted: found duplicate groups in system: " + StringUtils.join(duplicateGroups.iterator(), ", ") + "\r\n\r\nPlease rename or delete these groups!";
	        		logger.info(errorMessage);
	        		return errorMessage;
	        	}
    		}
    		
    		// In readOnly mode the report has no "Upload success" heading, only the planned
    		// changes.
    		if (!readOnly) {
    			result.append("Upload success\n\n");
    		}
        	
        	Client currentClient = identityManager.getCurrentClient();
        	
    		// create new groups from the header
        	for (String groupHeader : getGroups(headers)) {
    			if (StringUtils.isBlank(groupHeader)) { 
        			continue;
        		}
    			
    			boolean groupAlreadyExists = false;
    			for (Group group : persistedGroups) {
    				if (group.getName().equalsIgnoreCase(groupHeader)) {
    					groupAlreadyExists = true;
    				}
    			}
    			
    			if (!groupAlreadyExists) {
    				if (readOnly) {
    					result.append("Group ").append(groupHeader).append(" will be created").append("\n\n");
    				} else {
    					result.append("Group ").append(groupHeader).append(" was created").append("\n\n");
    	    			Group group = identityManager.createGroup(groupHeader, currentClient.getId());
    	    			// Appending the new group to persistedGroups lets findGroupInList resolve
    	    			// this header later in the row loop.
    	    			persistedGroups.add(group);
    	        		logger.debug(String.format("Created new group: [client -> %s, group -> %s]", currentClient.getName(), groupHeader));
    				}
    				totalChanges++;
    			}
    		}
    		
    		// pre fill memberships map for later usage
    		Map<Group, Map<User, Membership>> membershipsMap = new HashMap<>();
    		// Loads all existing memberships of the CSV users in one query. The names are split
    		// into chunks of at most 1000, each bound to its own IN parameter and joined with OR.
    		// For example, 2500 names give usernames0 (1000), usernames1 (1000) and usernames2
    		// (500).
    		if (!usernamesInCsv.isEmpty()) {
        		StringBuilder usernameCondition = new StringBuilder("(");
        		List<List<String>> usernameChunks = new ArrayList<>();
        		for (int c = 0; c < usernamesInCsv.size(); c += 1000) {
        			if (c > 0) {
        				usernameCondition.append(" OR ");
        			}
        			usernameCondition.append("lower(o.user.name) IN (:usernames").append(usernameChunks.size()).append(")");
        			usernameChunks.add(usernamesInCsv.subList(c, Math.min(c + 1000, usernamesInCsv.size())));
        		}
        		usernameCondition.append(")");
        		// Both sides are compared in lower case; usernamesInCsv already holds lowercased
        		// names, so membership users are matched ignoring case.
        		String queryChunked = "SELECT o FROM " + Membership.class.getName() + " o WHERE " + usernameCondition + " AND o.client = :client";
        		logger.debug(queryChunked);
        		Query query = entityManager.createQuery(queryChunked);
        		for (int c = 0; c < usernameChunks.size(); c++) {
        			query.setParameter("usernames" + c, usernameChunks.get(c));
        		}
        		query.setParameter("client", currentClient);
        		List<Membership> allMemberships = query.getResultList();
        		
        		if (allMemberships != null && !allMemberships.isEmpty()) {
        			for (Membership membership : allMemberships) {
        				// Only memberships whose parent is a Group are kept. The map is keyed
        				// group -> user -> membership, and a later membership for the same pair
        				// overwrites the earlier one.
        				if (!(membership.getParent() instanceof Group)) {
        					continue;
        				}
        				Map<User, Membership> sub = membershipsMap.get(membership.getParent());
        				if (sub == null) {
        					sub = new HashMap<>();
        					membershipsMap.put((Group) membership.getParent(), sub);
        				}
        				sub.put(membership.getUser(), membership);
        			}
        		}
    		}
    		
    		// if this is activated, let's pre-fill users for better performance
    		List<DoubletUserDto> persistedUsersForDoubletCheck = null;
    		// Loaded only when the duplicate check is enabled: the name, first name, last name and
    		// email of every user of the client, queried once for all rows.
    		if (checkForDuplicates) {
    			Query query = entityManager.createQuery("SELECT new com.solsarel.identity.dto.DoubletUserDto(u.name, u.namefirst, u.namelast, u.email) FROM " + User.class.getName() + " u WHERE u.client = :client");
    			query.setParameter("client", currentClient);
    			persistedUsersForDoubletCheck = query.getResultList();
    		}
        	
        	User currentUser = identityManager.getCurrentUser();
        	boolean systemUsersAffected = false;
        	
        	// new user or update user
	        for (int i = 1; i < table.size(); i++) {
	        	List<String> row = table.get(i);
	        	String username = row.get(0);
	        	
	        	if (username.isEmpty()) {
	        		logger.info("Skipped a row with no username.");
	        		continue;	
	        	}
	        		
	        	// Same "SYS." rule as the delete path: skipped here and reported once after the
	        	// loop.
	        	if (username.toLowerCase().startsWith("SYS.".toLowerCase())) {
	        		systemUsersAffected = true;
        			continue;
        		}
	        	
	        	// A null result means the row describes a new user.
	        	User user = identityManager.getUserByName(username);
	        	boolean createdNewUser = false;
	        	
	        	if (user == null) {
	        		DoubletUserDto doubletSuspect = null;
	        		
	        		if (checkForDuplicates) {
		        		// Compares the row's first name, last name and email with the preloaded
		        		// users. A match only adds a warning to the report and never prevents
		        		// creation.
		        		doubletSuspect = isPossibleDouplet(persistedUsersForDoubletCheck, getValue(headers, row, COL_FIRSTNAME), getValue(headers, row, COL_LASTNAME), getValue(headers, row, COL_EMAIL));
	        		}
	        		
	        		// In readOnly mode an unsaved User with only a name and an empty role set is
	        		// built, so the role and membership stages below can run against it without
	        		// writing anything.
	        		if (readOnly) {
	        			result.append("User ").append(username).append(" will be created (with all roles and groups)");
	        			user = new User();
	        			user.setName(username);
	        			user.setRoles(new HashSet<Role>());
	        		} else {
		        		result.append("User ").append(username).append(" was created (with all roles and groups)");
		        		// Metadata columns missing from the header come back as null from getValue
		        		// and are set as null.
		        		user = identityManager.createUser();
		        		user.setName(username);
		        		user.setNamefirst(getValue(headers, row, COL_FIRSTNAME));
		        		user.setNamelast(getValue(headers, row, COL_LASTNAME));
		        		user.setEmail(getValue(headers, row, COL_EMAIL));
		        		user.getUserProfile().setCompanyId(getValue(headers, row, COL_COMPANY_ID));
		        		user.getUserProfile().setCompanyName(getValue(headers, row, COL_COMPANY_NAME));
		        		user.getUserProfile().setCountry(getValue(headers, row, COL_COUNTRY));
		        		user.getUserProfile().setPhoneNumber(getValue(headers, row, COL_PHONE));
		        		user.getUserProfile().setDepartment(getValue(headers, row, COL_DEPARTMENT));
		        		entityManager.merge(user);
		        		logger.debug(String.format("Created new user: [client -> %s, username -> %s, id -> %s]", currentClient.getName(), username, user.getId()));
	        		}
	        		
	        		if (doubletSuspect != null) {
	        			result.append("\n").append("=> WARNING: this new user may be a possible doublet of existing user '").append(doubletSuspect.getUsername()).append("' (fullname -> ").append(doubletSuspect.getFullname()).append(", email -> ").append(doubletSuspect.getEmail()).append(")").append("\n\n");
	        		} else {
	        			result.append("\n\n");
	        		}
	        		
		        	// For a new user, the per-role and per-group report lines below are
		        	// suppressed, because the creation line already mentions roles and groups.
		        	createdNewUser = true;
		        	totalChanges++;
        		} else {
        			// A metadata field is written only when three conditions hold: it differs from
        			// the stored value (blank and null count as equal), its column exists (value
        			// not null), and the mode is DEFAULT, or ONLY_ADD with a blank stored value.
        			// For example, stored "Ann" and cell "Anna": DEFAULT changes it, ONLY_ADD
        			// keeps "Ann". With readOnly the change is only flagged.
        			boolean somethingChangedInUserMetadata = false;

					String firstname = getValue(headers, row, COL_FIRSTNAME);
					if (!equalsString(user.getNamefirst(), firstname) && firstname != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getNamefirst())))) {
						if (!readOnly) {
							user.setNamefirst(firstname);
						}
						somethingChangedInUserMetadata = true;
					}

					String lastname = getValue(headers, row, COL_LASTNAME);
					if (!equalsString(user.getNamelast(), lastname) && lastname != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getNamelast())))) {
						if (!readOnly) {
							user.setNamelast(lastname);
						}
						somethingChangedInUserMetadata = true;
					}

					String email = getValue(headers, row, COL_EMAIL);
					if (!equalsString(user.getEmail(), email) && email != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getEmail())))) {
						if (!readOnly) {
							user.setEmail(email);
						}
						somethingChangedInUserMetadata = true;
					}

					String companyId = getValue(headers, row, COL_COMPANY_ID);
					if (!equalsString(user.getUserProfile().getCompanyId(), companyId) && companyId != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getUserProfile().getCompanyId())))) {
						if (!readOnly) {
							user.getUserProfile().setCompanyId(companyId);
						}
						somethingChangedInUserMetadata = true;
					}

					String companyName = getValue(headers, row, COL_COMPANY_NAME);
					if (!equalsString(user.getUserProfile().getCompanyName(), companyName) && companyName != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getUserProfile().getCompanyName())))) {
						if (!readOnly) {
							user.getUserProfile().setCompanyName(companyName);
						}
						somethingChangedInUserMetadata = true;
					}

					String country = getValue(headers, row, COL_COUNTRY);
					if (!equalsString(user.getUserProfile().getCountry(), country) && country != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getUserProfile().getCountry())))) {
						if (!readOnly) {
							user.getUserProfile().setCountry(country);
						}
						somethingChangedInUserMetadata = true;
					}

					String phoneNumber = getValue(headers, row, COL_PHONE);
					if (!equalsString(user.getUserProfile().getPhoneNumber(), phoneNumber) && phoneNumber != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getUserProfile().getPhoneNumber())))) {
						if (!readOnly) {
							user.getUserProfile().setPhoneNumber(phoneNumber);
						}
						somethingChangedInUserMetadata = true;
					}

					String department = getValue(headers, row, COL_DEPARTMENT);
					if (!equalsString(user.getUserProfile().getDepartment(), department) && department != null && (importMode == ImportMode.DEFAULT || (importMode == ImportMode.ONLY_ADD && StringUtils.isBlank(user.getUserProfile().getDepartment())))) {
						if (!readOnly) {
							user.getUserProfile().setDepartment(department);
						}
						somethingChangedInUserMetadata = true;
					}

        			// One report line per user covers all metadata changes. The current user's
        			// metadata is updated too, unlike the roles and memberships below.
        			if (somethingChangedInUserMetadata) {
        				if (readOnly) {
        					if (username.equalsIgnoreCase(currentUser.getName())) {
        						result.append("User ").append(username).append(" is your current user: only metadata will be updated (e.g. firstname, lastname, email, ...)").append("\n\n");
        					} else {
        						result.append("User ").append(username).append(": metadata will be updated (e.g. firstname, lastname, email, ...)").append("\n\n");
        					}
        				} else {
        					entityManager.merge(user);
        					if (username.equalsIgnoreCase(currentUser.getName())) {
        						result.append("User ").append(username).append(" is your current user: only metadata was updated (e.g. firstname, lastname, email, ...)").append("\n\n");
        					} else {
        						result.append("User ").append(username).append(": metadata was updated (e.g. firstname, lastname, email, ...)").append("\n\n");
        					}
    	        			logger.debug(String.format("Updated metadata of user: [client -> %s, username -> %s, id -> %s]", currentClient.getName(), username, user.getId()));
        				}
    	        		totalChanges++;
        			}
        		}
	        	
        		// For the importing user, every role and membership change below is still counted
        		// and reported, but only as a warning and without being applied.
        		boolean isCurrentUser = false;
    			if (username.equalsIgnoreCase(currentUser.getName())) {
    				isCurrentUser = true;
    			}
        		
        		List<String> systemRolesAdded = new ArrayList<>();
	        	List<String> systemRolesDeleted = new ArrayList<>();

	        	// set system roles
	        	for (String roleHeader : getRoles(headers)) {
	        		String value = getValue(headers, row, roleHeader);
	        		// The role name is the lowercased text after "role ", e.g. header "Role Admin"
	        		// gives "admin". Names that getRoleByName cannot resolve are ignored.
	        		String roleName = roleHeader.toLowerCase().split("role ")[1];
	        		Role role = identityManager.getRoleByName(roleName);
	        		
	        		if (role != null) {
	        			// A cell of "x" in any case assigns the role and an empty cell removes it.
	        			// Any other value leaves the user's role set unchanged.
	        			if (StringUtils.isNotBlank(value) && value.equalsIgnoreCase("x")) {
	        				// ADD role
	        				if (!user.getRoles().contains(role)) {
	        					// With readOnly or for the current user the role set is not
	        					// touched, but the role is still recorded and counted so the
	        					// report and mail mention it.
	        					if (!readOnly && !isCurrentUser) {
	        						user.getRoles().add(role);
	        					}
	        					systemRolesAdded.add(role.getName());
	        					totalChanges++;
	        				}
	        			} else if (StringUtils.isEmpty(value)) {
	        				// REMOVE role - the "member" role is never removed here
		        			if (user.getRoles().contains(role)) {
			        			// ONLY_ADD never removes roles. The removal is counted even when
			        			// readOnly or the current user prevents it from being applied.
			        			if (importMode != ImportMode.ONLY_ADD && !roleName.equalsIgnoreCase("member")) {
			        				if (!readOnly && !isCurrentUser) {
			        					user.getRoles().remove(role);
			        				}
			    					systemRolesDeleted.add(role.getName());
			    					totalChanges++;
			        			}
		        			}
		        		}
	        		}
	        	}
	        	
	        	// The lists are still filled for new users; they are only left out of the report
	        	// here and are passed on to the mail step.
	        	if (!createdNewUser) {
	        		if (!systemRolesAdded.isEmpty()) {
        				if (isCurrentUser) {
        	        		result.append("Warning: User ").append(username).append(" is current user and will not get roles ").append(StringUtils.join(systemRolesAdded.iterator(), ", ")).append("\n\n");
        				} else if (readOnly) {
    	        			result.append("User ").append(username).append(" will get new roles ").append(StringUtils.join(systemRolesAdded.iterator(), ", ")).append("\n\n");
        				} else {
    	        			result.append("User ").append(username).append(" got new roles ").append(StringUtils.join(systemRolesAdded.iterator(), ", ")).append("\n\n");
        	        		logger.debug(String.format("User got new roles: [client -> %s, username -> %s, added-roles -> %s]", currentClient.getName(), username, StringUtils.join(systemRolesAdded.iterator(), ", ")));
        				}
        			}
        			if (!systemRolesDeleted.isEmpty()) {
        				if (isCurrentUser) {
        	        		result.append("Warning: User ").append(username).append(" is current user and will not lose roles ").append(StringUtils.join(systemRolesDeleted.iterator(), ", ")).append("\n\n");
        				} else if (readOnly) {
    	        			result.append("User ").append(username).append(" will loose roles ").append(StringUtils.join(systemRolesDeleted.iterator(), ", ")).append("\n\n");
        				} else {
    	        			result.append("User ").append(username).append(" lost roles ").append(StringUtils.join(systemRolesDeleted.iterator(), ", ")).append("\n\n");
        	        		logger.debug(String.format("User lost roles: [client -> %s, username -> %s, removed-roles -> %s]", currentClient.getName(), username, StringUtils.join(systemRolesDeleted.iterator(), ", ")));
        				}
        			}
	        	}

	        	List<String> membershipsAdded = new ArrayList<>();
		        List<String> membershipsDeleted = new ArrayList<>();
		        
				for (String groupHeader : getGroups(headers)) {
					if (StringUtils.isBlank(groupHeader)) {
						continue;
					}
					Group group = findGroupInList(groupHeader, persistedGroups);
					// The existing membership comes from the preloaded map. A group header not yet
					// created in readOnly mode makes findGroupInList return null, and the lookup
					// then finds no membership.
					Membership membership = membershipsMap.get(group) == null ? null : membershipsMap.get(group).get(user);
					String value = getValue(headers, row, groupHeader);
					String[] rolesInMembership = new String[0];

					if (StringUtils.isNotBlank(value)) {
						// both ";" and "," are accepted as separator, ";" wins if present
						if (value.indexOf(";") > -1) {
							// For example, "lead;deputy" gives lead and deputy, while
							// "lead,deputy;x" is split on ";" only, into "lead,deputy" and "x".
							rolesInMembership = value.split(";");
							logger.info("you are using ; to separate membership roles in csv - use , instead");
						} else {
							rolesInMembership = value.split(",");
						}
					}

					// With no membership, a non-blank cell creates one named
					// "<username>-<groupname>" holding the cell's roles. A blank cell with no
					// membership does nothing in any mode.
					if (membership == null) {
						if (StringUtils.isNotBlank(value)) {
							if (!readOnly && !isCurrentUser) {
								membership = EntityHelper.createBasicEntity(Membership.class, user.getName() + "-" + group.getName(), identityManager, logger);
								membership.setUser(user);
								membership.setParent(group);
								membership.setRoles(new HashSet<Role>());
								// "x" entries add no role; any other entry is resolved or created
								// as a business role by addRoleToMembership.
								for (String possibleBusinessRole : rolesInMembership) {
									addRoleToMembership(membership, possibleBusinessRole);
								}
								entityManager.persist(membership);
							}
							membershipsAdded.add(groupHeader);
							totalChanges++;
						}
					} else if (importMode != ImportMode.ONLY_ADD) {
						if (StringUtils.isBlank(value)) {
							if (!readOnly && !isCurrentUser) {
								entityManager.remove(membership);
							}
							membershipsDeleted.add(groupHeader);
							totalChanges++;
						} else {
							// CHECK MEMBERSHIP ROLES
							Set<String> tableBusinessRoleSet = new HashSet<>();
							for (String possibleBusinessRole : rolesInMembership) {
								tableBusinessRoleSet.add(possibleBusinessRole.trim());
							}
							Set<String> membershipBusinessRoleSet = new HashSet<>();
							for (Role role : membership.getRoles()) {
								if (role.getSystemIdentity() != 2)
									membershipBusinessRoleSet.add(role.getName().trim());
							}
							// A membership with no business roles is compared as {"x"}, matching
							// the export format, so a cell re-imported unchanged produces no
							// change. The comparison is case-sensitive after trimming: cell "lead,
							// deputy" gives {lead, deputy}.
							if (membershipBusinessRoleSet.isEmpty()) {
								membershipBusinessRoleSet.add("x");
							}

							if (!tableBusinessRoleSet.equals(membershipBusinessRoleSet)) {
								if (isCurrentUser) {
									result.append("Warning: Membership '").append(membership.toString()).append("' is a membership of the current user and business roles will not be updated to: ").append(StringUtils.join(tableBusinessRoleSet.iterator(), ", ")).append("\n\n");
								} else if (readOnly) {
									result.append("Membership '").append(membership.toString()).append("' business roles will be updated to: ").append(StringUtils.join(tableBusinessRoleSet.iterator(), ", ")).append("\n\n");
								} else {
									// The business roles on the membership are replaced by the
									// roles from the cell. System roles held on the membership
									// are kept.
									for (Iterator<Role> it = membership.getRoles().iterator(); it.hasNext();) {
										if (it.next().getSystemIdentity() != 2) {
											it.remove();
										}
									}
									// "x" in the set is skipped by addRoleToMembership, so a cell
									// of "x" leaves the membership with its system roles only.
									for (String possibleBusinessRole : tableBusinessRoleSet) {
										addRoleToMembership(membership, possibleBusinessRole);
									}

									result.append("Membership '").append(membership.toString()).append("' business roles were updated to: ").append(StringUtils.join(tableBusinessRoleSet.iterator(), ", ")).append("\n\n");
									logger.debug(String.format("Business roles of membership were updated: [client -> %s, membership-name -> %s, membership-id -> %s, business-roles -> %s]", currentClient.getName(), membership.getName(), membership.getId(), StringUtils.join(tableBusinessRoleSet.iterator(), ", ")));
								}
								totalChanges++;
							}
						}
					}
				}
				
				if (!createdNewUser) {
	        		if (!membershipsAdded.isEmpty()) {
	    				if (isCurrentUser) {
	    	        		result.append("Warning: User ").append(username).append(" is current user and will not be added to the following groups: ").append(StringUtils.join(membershipsAdded.iterator(), ", ")).append("\n\n");
	    				} else if (readOnly) {
	    	        		result.append("User ").append(username).append(" will be added to the following groups: ").append(StringUtils.join(membershipsAdded.iterator(), ", ")).append("\n\n");
	    				} else {
	    	        		result.append("User ").append(username).append(" was added to the following groups: ").append(StringUtils.join(membershipsAdded.iterator(), ", ")).append("\n\n");
	    	        		logger.debug(String.format("User was added to new groups: [client -> %s, username -> %s, added-groups -> %s]", currentClient.getName(), username, StringUtils.join(membershipsAdded.iterator(), ", ")));
	    				}
	    			}
					if (!membershipsDeleted.isEmpty()) {
	    				if (isCurrentUser) {
	    	        		result.append("Warning: User ").append(username).append(" is current user and will not be removed from the following groups: ").append(StringUtils.join(membershipsDeleted.iterator(), ", ")).append("\n\n");
	    				} else if (readOnly) {
	    	        		result.append("User ").append(username).append(" will be removed from the following groups: ").append(StringUtils.join(membershipsDeleted.iterator(), ", ")).append("\n\n");
	    				} else {
	    	        		result.append("User ").append(username).append(" was removed from the following groups: ").append(StringUtils.join(membershipsDeleted.iterator(), ", ")).append("\n\n");
	    	        		logger.debug(String.format("User was removed from groups: [client -> %s, username -> %s, removed-groups -> %s]", currentClient.getName(), username, StringUtils.join(membershipsDeleted.iterator(), ", ")));
	    				}
	    			}
	        	}
				
				// Mails are only built when changes are actually written, and only for rows that
				// reach this point.
				if (!readOnly) {
					if (notifyUsersByEmail) {
						EMailMessageDto notificationMail = createNotificationMail(currentClient, user, createdNewUser, membershipsAdded, membershipsDeleted, systemRolesAdded, systemRolesDeleted);
						if (notificationMail != null) {
							notificationMails.add(notificationMail);
						}
					}
				}
	        }
	        
	        if (systemUsersAffected) {
	        	result.append("Info: System users cannot be changed or deleted via user import!").append("\n\n");
	        }
        }
        
        // Because readOnly planned changes are counted too, a preview with planned changes never
        // ends with "Nothing to do".
        if (totalChanges == 0) {
        	result.append("Nothing to do");
        	logger.info("User import: there was nothing to do!");
        }
        // Mails are sent one by one after the row loop. If sendEMail throws, the remaining mails
        // are not sent and importIdentities reports the error.
        if (!readOnly) {
    		if (notifyUsersByEmail) {
				if (!notificationMails.isEmpty()) {
					for (EMailMessageDto notificationMail : notificationMails) {
						emailManager.sendEMail(notificationMail);
					}
					logger.info("Sent " + notificationMails.size() + " notifications as email to the corresponding users!");
				}
    		}
        }
        return result.toString();
	}
	
	// Builds the mail for one imported user; the parameter named currentUser is the row's user.
	// Returns null when that user has no email address, or when an existing user had no role or
	// group change, so metadata-only updates send no mail.
	private EMailMessageDto createNotificationMail(Client currentClient, User currentUser, boolean createdNewUser, List<String> membershipsAdded, List<String> membershipsDeleted, List<String> systemRolesAdded, List<String> systemRolesDeleted) {
		if (StringUtils.isBlank(currentUser.getEmail())) {
			logger.debug("Can't send a notification email to a user which has no email-address: " + currentClient.getName() + "/" + currentUser.getName());
			return null;
		}
		
		// nothing changed for an existing user -> no mail
		if (!createdNewUser) {
			if ((membershipsAdded == null || membershipsAdded.isEmpty())
					&& (membershipsDeleted == null || membershipsDeleted.isEmpty())
					&& (systemRolesAdded == null || systemRolesAdded.isEmpty())
					&& (systemRolesDeleted == null || systemRolesDeleted.isEmpty())) {
				return null;
			}
		}
		
		EMailMessageDto emailMessageDto = new EMailMessageDto(currentUser);
		emailMessageDto.setFrom(currentClient.getClientProfile().getDefaultEmail());
		emailMessageDto.addContactTo(currentUser.getEmail());
		
		// Property keys are prefixed with the user's locale language, e.g. locale language "de"
		// gives "de-userimport-notification-subject".
		String langKey = currentUser.getLocale().getLanguage().toLowerCase() + "-";
		
		String subject = DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-subject");
		// ${CLIENTSLOGAN} is replaced by the client slogan, or by "TIM" when the slogan is empty
		// or null.
		subject = subject.replace("${CLIENTSLOGAN}", StringUtils.defaultIfEmpty(currentClient.getClientProfile().getClientSlogan(), "TIM"));
		emailMessageDto.setSubject(subject);
		
		String body = "";
		String bodyContent = "\n\n";
		// A new user gets the added-user body. An existing user gets the general body plus one
		// section per non-empty list, in the order roles added, groups added, roles removed,
		// groups removed. Each section is a property text followed by the comma-joined names and
		// two line breaks.
		if (createdNewUser) {
			body = DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-added-user-body");
		} else {
				body = DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-body");
				
				if (systemRolesAdded != null && !systemRolesAdded.isEmpty()) {
					bodyContent += DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-body-part-roles-added");
					bodyContent += StringUtils.join(systemRolesAdded.iterator(), ", ") + "\n\n";
				}
				if (membershipsAdded != null && !membershipsAdded.isEmpty()) {
					bodyContent += DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-body-part-groups-added");
					bodyContent += StringUtils.join(membershipsAdded.iterator(), ", ") + "\n\n";
				}
				if (systemRolesDeleted != null && !systemRolesDeleted.isEmpty()) {
					bodyContent += DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-body-part-roles-deleted");
					bodyContent += StringUtils.join(systemRolesDeleted.iterator(), ", ") + "\n\n";
				}
				if (membershipsDeleted != null && !membershipsDeleted.isEmpty()) {
					bodyContent += DefaultConfiguration.getPropertyValue(langKey + "userimport-notification-body-part-groups-deleted");
					bodyContent += StringUtils.join(membershipsDeleted.iterator(), ", ") + "\n\n";
				}
		}
		
		// Placeholders are filled only after the body is chosen; for a new user ${BODY_CONTENT}
		// becomes just the two line breaks.
		body = body.replace("${BODY_CONTENT}", bodyContent);
		body = body.replace("${CLIENTNAME}", currentClient.getName());
		body = body.replace("${USERNAME}", currentUser.getName());
		// ${TIM_LINK} becomes the client's base URL from LinkHelper.
		body = body.replace("${TIM_LINK}", LinkHelper.getBaseUrl(currentClient));
		
		emailMessageDto.setContent(body);
		
		return emailMessageDto;
	}
	
	// Returns the first preloaded user, skipping names containing "Blockiert [", whose email or
	// "first last" full name equals the row's value ignoring case. Blank values never match. For
	// example, first name "Ann" with no last name gives full name "Ann", which matches a user
	// whose getFullname() returns "ann".
	private DoubletUserDto isPossibleDouplet(List<DoubletUserDto> doubletUserDtos, String namefirst, String namelast, String email) {
		if (doubletUserDtos == null || doubletUserDtos.isEmpty()) {
			return null;
		}
		
		// defaultString turns null into an empty string and trim removes the gap, so a missing
		// last name yields "Ann" rather than "Ann ".
		String fullname = (StringUtils.defaultString(namefirst) + " " + StringUtils.defaultString(namelast)).trim();
		
		for (DoubletUserDto doubletSuspect : doubletUserDtos) {
			// blocked users carry "Blockiert [" in their name and are ignored
			if (doubletSuspect.getUsername().contains("Blockiert [")) {
				continue;
			}
			
			boolean emailMatches = StringUtils.isNotBlank(email) && StringUtils.isNotBlank(doubletSuspect.getEmail()) && StringUtils.equalsIgnoreCase(email, doubletSuspect.getEmail());
			boolean fullnameMatches = StringUtils.isNotBlank(fullname) && StringUtils.isNotBlank(doubletSuspect.getFullname()) && StringUtils.equalsIgnoreCase(fullname, doubletSuspect.getFullname());
			if (emailMatches || fullnameMatches) {
				return doubletSuspect;
			}
		}
		
		return null;
	}
	
	// Null, empty and whitespace-only values all count as equal to each other; anything else is
	// compared exactly and case-sensitively. For example, (null, "  ") is true and ("Ann", "ann")
	// is false.
	private boolean equalsString(String a, String b) {
		if (StringUtils.isBlank(a) && StringUtils.isBlank(b)) {
			return true;
		}
		
		return StringUtils.equals(a, b);
	}
	
	// Returns the first group in list order whose name equals groupName ignoring case, or null
	// when none matches or the list is null or empty.
	private Group findGroupInList(String groupName, List<Group> groups) {
		if (groups == null || groups.isEmpty()) {
			return null;
		}
		
		for (Group group : groups) {
			if (group.getName().equalsIgnoreCase(groupName)) {
				return group;
			}
		}
		
		return null;
	}
	
	// Finds the column whose trimmed header equals columnName ignoring case and returns that row's
	// cell. Returns null when no header matches, which the metadata checks use to tell a missing
	// column from an empty cell. If several headers match, the last one wins because the loop does
	// not stop early.
	private String getValue(List<String> headers, List<String> row, String columnName) {
        int columnIndex = -1;
        
        for (int i = 0; i < headers.size(); i++) {
        	String header = headers.get(i).toLowerCase();
        	if (header.trim().equalsIgnoreCase(columnName.trim())) {
        		columnIndex = i;
        	}
        }
        
        if (columnIndex > -1) {
        	return row.get(columnIndex);
        }
        
		return null;
	}
	
	// Selects headers starting with "role " after trimming, ignoring case, and returns them as
	// written in the file; getValue can therefore look them up directly.
	private List<String> getRoles(List<String> headers) {
		List<String> roles = new ArrayList<>();
		for (String header : headers) {
			if (header.trim().toLowerCase().startsWith("role ")) {
				roles.add(header);
    		}
    	}
		return roles;
	}
	
	// Every header that is not one of the nine metadata names and does not start with "role" is
	// treated as a group column. Blank headers are returned as well, and callers skip them.
	private List<String> getGroups(List<String> headers) {
		List<String> groups = new ArrayList<>();
		for (String header : headers) {
			if (!header.trim().equalsIgnoreCase(COL_USERNAME)
    				&& !header.trim().equalsIgnoreCase(COL_FIRSTNAME)
    				&& !header.trim().equalsIgnoreCase(COL_LASTNAME)
    				&& !header.trim().equalsIgnoreCase(COL_EMAIL)
    				&& !header.trim().equalsIgnoreCase(COL_COMPANY_ID)
    				&& !header.trim().equalsIgnoreCase(COL_COMPANY_NAME)
    				&& !header.trim().equalsIgnoreCase(COL_COUNTRY)
    				&& !header.trim().equalsIgnoreCase(COL_PHONE)
    				&& !header.trim().equalsIgnoreCase(COL_DEPARTMENT)
	                && !header.trim().toLowerCase().startsWith("role")) {
				
				groups.add(header);
    		}
    	}
		return groups;
	}
	
	// "x" means a plain membership; any other value is a business role, created if it doesn't exist yet
	private void addRoleToMembership(Membership membership, String possibleBusinessRole) {
		// The comparison with "x" ignores case, and names are trimmed before lookup. A newly
		// created role gets systemIdentity 0, so export and membership comparison treat it as a
		// business role, since only 2 is excluded there.
		if (!possibleBusinessRole.equalsIgnoreCase("x")) {
			Role role = identityManager.getRoleByName(possibleBusinessRole.trim());
			if (role == null) {
				role = identityManager.createRoll(possibleBusinessRole.trim());
				role.setSystemIdentity(0);
			}
			membership.getRoles().add(role);
		}
	}
}
