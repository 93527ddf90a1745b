/*
 * Assigns portal roles to users from directory permission groups. For each role name in
 * Role.allRoles, handle searches the groups configured for that role, resolves each member entry
 * to a stored user and adds the role to that user's roles. One map holds users across all roles,
 * so roles accumulate, and after each role the users gathered so far are saved through merge.
 */
package com.solsarel.identity.ldap;

import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.LdapHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Differently from all other exchanger modules,
 * Permission handler synchronizes users who has different roles.
 * */
public class LDAPPermissionHandler implements LDAPHandler<User>{

	/**Base logger*/
	private Log logger = LogFactory.getLog(getClass());

	@Override
	public User create(User entityToPersist, EntityManager entityManager, IdentityManager identityManager) {return null;}

	@Override
	public List<User> getDataFromSource(EntityManager entityManager, IdentityManager identityManager) {return null;}


	@Override
	public List<User> handle(EntityManager entityManager,
			IdentityManager identityManager) throws NamingException {

		Map<String, User> users = new HashMap<String, User>();

		for(String strRole : Role.allRoles){
			// Example: for a role named "admin" the keys read are permissiongroup.admin.1,
			// permissiongroup.admin.2 and so on, until one is missing.
			String strRoleBase = LDAPConfiguration.strPERMISSIONBASE_PROPERTY + "." + strRole;
			for(int i = 1; LDAPConfiguration.getPropertyValue(strRoleBase + "." + i) != null; i++){
				// The filter returns only entries that have at least one member attribute.
				NamingEnumeration<SearchResult> searchResults = LdapHelper.performSearchQueryOnConnection(LDAPConfiguration.getPropertyValue(strRoleBase + "." + i), "(member=*)");

				while(searchResults != null && searchResults.hasMoreElements()){
					SearchResult searchResult = searchResults.nextElement();
					Attribute attribute = searchResult.getAttributes().get("member");
					for(int j = 0; j < attribute.size(); j++){
						try{
							// The member value serves both as the map key and as the search base
							// for finding the user, so a member shared by several groups and roles
							// is resolved only once.
							String strMember = attribute.get(j) + "";

							User singleUser = users.get(strMember);

							if(singleUser == null){
								List<User> parsedUsers = LdapHelper.parseUsers( LdapHelper.performSearchQueryOnConnection(
										strMember,
										LDAPConfiguration.getPropertyValue(LDAPConfiguration.strUSER_SEARCH_PROPERTY)),
										identityManager);

								if(parsedUsers == null || parsedUsers.size() == 0){
									continue; // no matching user found
								}
								// The parsed directory user is swapped for the stored one; a
								// member with no stored user gets no roles.
								singleUser = LdapHelper.getIdentityFromDBCached(parsedUsers.get(0), identityManager);

								if(singleUser == null){
									continue;
								}
								// Roles given by directory groups are rebuilt on each sync; roles
								// no permission group is configured for stay.
								if(singleUser.getRoles() != null){
									for(Role role : new ArrayList<Role>(singleUser.getRoles())){
										// A role is dropped when permissiongroup.<name>.1 is
										// configured; this happens only when the user is first
										// resolved, so roles added later in this run are kept.
										if(LDAPConfiguration.getPropertyValue(LDAPConfiguration.strPERMISSIONBASE_PROPERTY + "." + role.getName() + ".1") != null){
											singleUser.getRoles().remove(role);
										}
									}
								}


							}
							Set<Role> roles = singleUser.getRoles();
							// A user with no role set gets a new one, which is then stored back
							// through setRoles.
							if(roles == null){
								roles = new HashSet<Role>();
							}
							// Roles gathered from every group the user belongs to are added to the
							// rebuilt set.
							roles.add(IdentityHelper.getRoleByName(strRole, identityManager, entityManager));
							singleUser.setRoles(roles);
							users.put(strMember, singleUser);

						}catch(NamingException e){
							logger.error(e);
						}
					}
				}

			}
			List<User> userList = new ArrayList<User>();
			userList.addAll(users.values());
			// This call sits inside the role loop, so users seen for earlier roles are merged
			// again after each later role.
			this.merge(userList, entityManager, identityManager);

		}
		return null;
	}

	@Override
	public List<User> merge(List<User> listToMerge, EntityManager entityManager, IdentityManager identityManager) {
		for(User user : listToMerge){
			merge(user, entityManager, identityManager);
		}
		return listToMerge;
	}

	@Override
	public User merge(User entityToMerge, EntityManager entityManager, IdentityManager identityManager) {
		// Saves through EntityManager.merge and returns the argument as given.
		entityManager.merge(entityToMerge);
		return entityToMerge;
	}

	@Override
	public User remove(User entityToRemove, EntityManager entityManager, IdentityManager identityManager) {
		return null;
	}
}
