package com.solsarel.identity.beans;

import com.solsarel.base.LoomException;
import com.solsarel.identity.entities.Absence;
import com.solsarel.identity.entities.AbsenceRule;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfileInterface;
import com.solsarel.security.entities.ClassPermission;
import com.solsarel.security.entities.EntityPermission;
import com.solsarel.security.entities.LoomPermission;
import com.solsarel.util.jaxb.LocaleXmlAdapter;
import com.solsarel.util.tree.TreeNode;
import com.solsarel.util.webservice.WSEntity;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.ejb.Local;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jbpm.graph.exe.ProcessInstance;

@Local
public interface IdentityManager {
	public static final String strDEFAULT_DATE_FORMAT = "dd.MM.yyyy";
	public static final String strDEFAULT_TIME_FORMAT = "hh:mm";

	public static final String strClientSuffix = "tenants.example";

	// User, Group, Role, Identity management
	public abstract List<User> getAllUsers();

	public abstract List<WSEntity> getUsersByGroup(Long Group_id);

	public abstract List<User> getUsersByGroup(String GroupName);

	public abstract List<Group> getGroupsByUser(Long id);

	public abstract List<Group> getAllGroups();

	public abstract List<Identity> getAllIdentities();

	public abstract List<WSEntity> getAllUserReferences();

	public abstract Membership findMembershipByGroupAndUser(IdentityComposite identity, User user);

	public abstract User createUser();

	public abstract User createUnconfirmedUser();

	public abstract User checkEngineUser(Client tenantGot);

	public abstract User createUser(String username,
			String email, String password,
			@XmlJavaTypeAdapter(LocaleXmlAdapter.class)
			Locale locale);

	public abstract User createUser(String username,
			String email, String password,
			@XmlJavaTypeAdapter(LocaleXmlAdapter.class)
			Locale locale, Boolean createRoleMember);

	public abstract User createUser(String username, String email, String password,
			@XmlJavaTypeAdapter(LocaleXmlAdapter.class) Locale locale, Boolean createRoleMember, Client clientGot, User creationUser);

	User createUserInternal(String username, String email,
			String password,
			@XmlJavaTypeAdapter(LocaleXmlAdapter.class) Locale locale,
			Boolean createRoleMember);

	public abstract Group createGroup();

	public abstract Group createGroup(Long clientId);

	public abstract Group createGroup(String name, Long clientId);

	public abstract Group createGroup(String name, Client tenant, User creationUser);

	public abstract Group createGroup(String groupName);

	public abstract Group createTemporaryUserGroup(ProcessInstance processInstance, String users);

	public abstract void removeTemporaryUserGroups(ProcessInstance processInstance);

	public abstract Role createRoll(String roleName);

	public abstract void addRoleToUser(User user, String role);

	public abstract void addRoleToUserInternal(User user, String role);

	public abstract void removeRoleFromUser(User user, String role);

	public abstract void removeRoleFromUserInternal(User user, String role);

	public abstract Identity addIdentityToGroup(Long identityId, Long groupId);

	public abstract Identity addIdentityToGroup(Long identityId, Long groupId, Client tenant, User byUser);
	
	public abstract Identity addIdentityToGroupInternal(Long identityId, Long groupId);

	public abstract Identity addIdentityToGroupInRole(Long identityId, Long groupId, Long roleId, Client tenant,
			User user);
 
	public abstract void setRollToIdentity(Long identityId, Long rollId);

	public abstract void removeMembership(Long membershipId);

	void removeMembershipInternal(Long membershipId);

	public abstract void removeGroup(Long groupId);

	// Identity e.g. User impersonate login
	public abstract void logOut();

	public abstract User logIn();

	public abstract TreeNode getIdentityTree(String entityClassName, Long entityId);

	// Permission management
	public abstract ClassPermission createClassPermission(Long groupOrRollId);

	public abstract EntityPermission createEntityPermission(Long groupOrRollId);

	public abstract List<LoomPermission> getPermissionsForIdentity(Long identityId);

	public abstract List<LoomPermission> getMyPermissions();

	// Current user and client
	public User getCurrentUser();

	public abstract List<Group> getCurrentGroups();

	public abstract List<Group> getCurrentGroupsByUser(User user);

	public abstract List<Identity> getCurrentIdentities();

	public abstract List<Identity> getCurrentIdentities(User user);

	public abstract Client getClientById(Long tenantId);

	public abstract Client getClientByName(String tenantName);

	public abstract Client getCurrentClient();

	public abstract Client getSuperClient();

	public abstract boolean isCurrentSuperClient();

	public abstract Group getGroupByName(String groupName);

	public abstract Group getGroupByNameAndClient(String groupName, Client client);

	public abstract User getUserByName(String userName);

	public abstract User getUserByNameAndClient(String username, Client tenant);

	public abstract Long getUserIdByName(String userName);

	public abstract Membership getMembershipByGroupAndRole(String groupName, String roleName);

	public abstract List<User> getUserByRoleAndClient(Client tenant, String name);

	public abstract ClientProfileInterface getCurrentClientProfile();

	public abstract UserProfileInterface getCurrentUserProfile();

	public abstract WSEntity getCurrentUserProfileAsWSEntity();

	public abstract <T> void touch(T entity);

	void checkAutorisation(Method method, HttpServletRequest request) throws LoomException;

	boolean checkLicenceForNewUser() throws LoomException;

	List<User> getUsersCurrentlyLogedIn();

	boolean isUserInRole(String role);

	List<Identity> getIdentitiesByExpression(String term);

	boolean switchUserBlock(Long idGot);

	AbsenceRule createAbscenceRuleForUser(Long idGot, Long representativeId, Long processDefinitionId);

	Absence createAbscence(Long idGot, Calendar from, Calendar to, boolean switchRunningInstance);

	Absence createAbscenceWithDateStrings(Long idGot, String dayfrom, String dayto, boolean switchRunningInstance) throws ParseException;

	List<Absence> getAllAbsencesOfUser(Long idGot);

	List<AbsenceRule> getAllAbsencRulesOfUser(Long idGot);

	Absence getCurrentAbsence(Long idGot);
	
	User getRepresentativeForProcessDefinitionAndUser(Long idGot, String processDefinitionName);
	
	List<User> getAllActiveUsers();
	
	Role getRoleByName(String roleName, Client tenant);
	
	Role getRoleByName(String roleName);
	
	Group createUsersFromLdapGroup(String strBaseDN,String role,Integer batchSize, Integer offset) throws NamingException;
	
	/**
	 * Creates groups from the given LDAP base group and imports their users.
	 * @param strBaseDN LDAP-Group CN which should be imported.
	 * @param maximumMembers
	 * @param limit
	 * @param offset
	 * @return The created groups.
	 * @throws NamingException
	 */
	List<Group> createUsersAndGroupFromBaseGroup(String strBaseDN,Integer maximumMembers, Integer limit ,Integer offset) throws NamingException ;
	
	List<WSEntity> getUsersFromGroupWithGroupindicator(String groupName, String groupindicator);
	
	List<User> getUsersForCurrentTenant();
	
	List<User> getGroupsForCurrentTenant();

}
