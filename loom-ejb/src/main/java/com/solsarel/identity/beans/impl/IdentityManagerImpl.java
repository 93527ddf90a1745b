/*
 * Manages the identity model of a multi-client system: users, groups, memberships, roles, clients,
 * permissions, profiles and absences. It runs as a stateless session bean with container
 * transactions and is also published as a SOAP web service. Most methods first resolve the caller
 * through getCurrentUser, which maps the container's caller principal to a persisted User or
 * builds a temporary one, and take from it the current client that scopes their queries. Creation
 * methods build entities with EntityHelper.createBasicEntity and persist them early, then keep
 * setting fields on the managed instance, which are written at commit. Profile reads combine the
 * user, client and super-client profiles into one priority-ordered proxy. A static map caches
 * roles by client id and role name across all bean instances.
 */
package com.solsarel.identity.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.SystemManager;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.HasRoles;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.IdentityTreeHelper;
import com.solsarel.identity.SimpleLdapHelper;
import com.solsarel.identity.beans.IdentityManager;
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
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.identity.entities.UserProfileInterface;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.license.LicenseManager;
import com.solsarel.license.enums.LicenseFeature;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.security.entities.ClassPermission;
import com.solsarel.security.entities.EntityPermission;
import com.solsarel.security.entities.LoomPermission;
import com.solsarel.security.providers.CASLoginProvider;
import com.solsarel.security.providers.LoginProvider;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.jaxb.LocaleXmlAdapter;
import com.solsarel.util.proxy.PriorityListInvocationHandler;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.query.QueryParameter;
import com.solsarel.util.tree.TreeNode;
import com.solsarel.util.webservice.WSEntity;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.security.SimplePrincipal;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

@Stateless
@SecurityDomain("loom")
@TransactionManagement(TransactionManagementType.CONTAINER)
@PermitAll
@WebService(targetNamespace="http://ws.example/IdentityManager", portName="IdentityManagerSOAP", name="IdentityManager")
@Interceptors( { UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class } )
public class IdentityManagerImpl implements IdentityManager {

	// Also handed to EntityHelper, QueryHelper and the profile proxy handlers, so their log lines
	// come out under this class.
	private Log logger = LogFactory.getLog(getClass());
	
	// Used by getCurrentUser to resolve login names, both for container principals and for names
	// returned by the ticket-based login provider.
	@EJB
	private LoomSecurityManager securityManager;
	
	// Supplies the per-client "system" role that checkEngineUser and createEngineUser give to the
	// engine user.
	@EJB
	private SystemManager systemManager;

	// Read only by the no-argument createUser, for the MAX_USERS limit.
	@EJB
	private LicenseManager licenseManager;

	// Used by removeGroup to archive groups. createUser() declares a local variable of the same
	// name, which hides this field inside that method.
	@EJB 
	private GenericEntityManager genericEntityManager;
	
	// Called first in logOut, so the caller's locks are released while the caller can still be
	// resolved.
	@EJB
	private SectionNodeMappingManager sectionNodeMappingManager;
	
	// Source of the caller principal and of container role checks. Every getCurrentUser call reads
	// the principal from here again.
	@Resource
	private SessionContext sessionContext;

	// Every query and persist in this bean goes through this one persistence context. Entities
	// returned by find stay managed, so setter calls on them are saved at commit without an
	// explicit merge.
	@PersistenceContext(unitName="dooris-portal")
	private EntityManager entityManager;
	
	// Used by logOut to reach the HTTP session and by the tenant listing methods for sorting.
	// checkOrderingInHeaders looks up its own context through SessionBeanHelper and does not read
	// this field.
	@Resource
	private WebServiceContext wsContext;
	

	/**
	 * @see IdentityManager#addIdentityToGroup
	 */
	@WebMethod
	@RolesAllowed( {"administrator", "super"} )
	public Identity addIdentityToGroup(Long idIdentityGot, Long idParentGot) {
		// Both helper calls resolve the caller principal on their own, so the principal is looked
		// up twice before the work is delegated.
		return addIdentityToGroup(idIdentityGot, idParentGot,  getCurrentClient(), getCurrentUser());
	}

	@Override
	@WebMethod(exclude=true)
	@RolesAllowed( {"administrator", "super"} )
	public Identity addIdentityToGroup(Long idIdentityGot, Long idParentGot, Client client, User creationUser) {
		// Passing a null role id makes the new membership start with an empty role set.
		return addIdentityToGroupInRole( idIdentityGot,  idParentGot, null, client,  creationUser );
	}
	
	@WebMethod(exclude = true)
	public Identity addIdentityToGroupInternal(Long idIdentityGot, Long idParentGot) {
		// Called directly on this instance rather than through the container proxy, so the
		// container does not check the role annotations of the target method again.
		return addIdentityToGroup(idIdentityGot,idParentGot);
	}
	
	@WebMethod
	@RolesAllowed( {"administrator", "super"} )
	public Identity addIdentityToGroupInRole(Long idIdentityGot, Long idParentGot, Long idRoleGot,  Client client,  User creationUser) {

		// Three outcomes, chosen by the identity's type. No identity (null id or unknown id) gives
		// a placeholder membership without a user. A User gives a new membership linking the user
		// to the parent. A Group is moved under the parent and null is returned. Any other
		// identity type changes nothing and also returns null.
		Membership membership = null;
		// idParentGot must name an existing IdentityComposite, because both membership branches
		// read the parent's name.
		IdentityComposite parent = entityManager.find(IdentityComposite.class, idParentGot);
		Identity identity = null;
		Role roleGot = null;
		if ( idIdentityGot != null ){
			identity =  entityManager.find(Identity.class, idIdentityGot);
		}

		if ( idRoleGot != null ) {
			roleGot = entityManager.find(Role.class, idRoleGot);
		}
		
		if (identity == null) {
			// The placeholder membership is named "+User -" followed by the parent name and has no
			// user set.
			membership = EntityHelper.createBasicEntity(Membership.class, "+User -" + parent.getName(), client, creationUser, logger);
			membership.setParent(parent);
			if (roleGot != null) {
				membership.getRoles().add(roleGot);
			}
			// Gives the placeholder a distinct value made of the current milliseconds, the parent
			// id and the class name, for example "T-42-" plus the Membership class name for parent
			// 42, so several placeholders under one parent do not share a value.
			membership.setStrUserParentDiscriminatorConstraint(System.currentTimeMillis() + "-" + membership.getParent().getId() + "-" + membership.getClass().getName());
			entityManager.persist(membership);
		} else if (User.class.isAssignableFrom(identity.getClass())) {
			String targetName = identity.getName() + "-" + parent.getName();
			// Caps the name at 255 characters: a 300-character user-group name keeps its first 255
			// characters, and shorter names are left unchanged.
			targetName = targetName.substring(0,(targetName.length() > 255 ? 255:targetName.length()));

			membership = EntityHelper.createBasicEntity(Membership.class, targetName , client, creationUser, logger);
			membership.setUser((User)identity);
			membership.setParent(parent);
			if (roleGot != null) {
				membership.getRoles().add(roleGot);
			}
			entityManager.persist(membership);
		} else if (Group.class.isAssignableFrom(identity.getClass())) {
			((Group)identity).setParent(parent);
			// No membership object is created for a group, so the method returns null on this
			// path.
			entityManager.merge(identity);
		}
		return membership;
	}

	/**
	 * @see IdentityManager#createGroup()
	 */
	@WebMethod(exclude = true)
	@RolesAllowed( {"administrator", "super"} )
	public Group createGroup() {
		// Uses the default name "new" and goes through createGroup(String, Long), which loads the
		// client again by id.
		return createGroup("new", getCurrentClient().getId() );
	}

	@Override
	@WebMethod(exclude = true)
	@RolesAllowed( {"administrator", "super"} )
	public Group createGroup(String groupName) {
		return createGroup(groupName, getCurrentClient().getId() );
	}
	
	@Override
	@WebMethod
	@RolesAllowed( {"administrator", "super"} )
	public Group createGroup(Long parentIDGot) {
		// The id is passed on as the client id of createGroup(String, Long), so it must identify a
		// Client. The new group is named "+new".
		return createGroup("+new", parentIDGot);
	}
	
	@WebMethod(exclude = true)
	public Identity createTemporaryIdentity(Class<?> clazz,
			ProcessInstance tempTarget,String name) {
		// Returns an unsaved instance. clazz must be an Identity subtype or the cast fails.
		// Linking it to the process instance lets removeTemporaryUserGroups find it later.
		Identity identity = (Identity) EntityHelper.createBasicEntity(clazz, name, this, logger);
		identity.setTempTarget(tempTarget);
		return identity;
	}
	
	@Override
	@WebMethod(exclude = true)
	public Group createTemporaryUserGroup(ProcessInstance tempTarget,String users) {
		Group tempGroup = (Group) createTemporaryIdentity(Group.class, tempTarget, users);
		// Persisted before any membership is added, because addIdentityToGroup looks the group up
		// by its id.
		entityManager.persist(tempGroup);
		// One query object is reused for every token, and its email and user-name parameters are
		// reset on each pass. Each token is matched against both email and user name within the
		// current client.
		Query query = entityManager.createNamedQuery("user.by.name.or.email.and.client");
		query.setParameter("clientName", getCurrentClient().getName());
		List<IdentityComposite> members = new ArrayList<IdentityComposite>();
		// For the input "anna;bob@host", two lookups run. A token that matches no user is logged
		// and skipped. Only NoResultException is caught, so a token that matches several users
		// ends the method with an exception.
		StringTokenizer st = new StringTokenizer(users,";");
		while(st.hasMoreTokens())  {
			String identity = st.nextToken();
			query.setParameter("email", identity);
			query.setParameter("userName", identity);
			try {
				User user = (User) query.getSingleResult();
				// Goes through the two-argument web method, which gives the membership the
				// caller's client and creation user. The persist that follows has no effect on an
				// entity that is already managed.
				Membership member = (Membership) addIdentityToGroup(user.getId(), tempGroup.getId());
				entityManager.persist(member);
				members.add(member);
			} catch(NoResultException e) {
				logger.warn("trying to add non existing user to temporary group: " + identity);
			}
		}
		// The group's children become exactly the memberships created in this loop.
		tempGroup.setChildren(members);
		return tempGroup;
	}

	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public void removeGroup(Long groupId) {
		// The group is archived through the generic manager under the simple class name "Group"
		// rather than deleted here.
		genericEntityManager.archive(Group.class.getSimpleName(), groupId);
	}
	
	@Override
	@WebMethod(exclude = true)
	public void removeTemporaryUserGroups(ProcessInstance tempTarget) {
		// Only groups tied to this process instance and the current client are selected. The
		// groups themselves stay in place; only their memberships are removed.
		Query query = entityManager.createQuery("SELECT o FROM "+ Group.class.getName()+" o where o.tempTarget.id = :processInstanceId and o.client.id = :clientId");
		query.setParameter("processInstanceId", tempTarget.getId());
		query.setParameter("clientId", getCurrentClient().getId());
		List<?> groups = query.getResultList();
		for ( Iterator<?> it = groups.iterator(); it.hasNext(); ) {
			Group group = (Group) it.next();
			for ( Iterator<IdentityComposite> members = group.getChildren().iterator(); members.hasNext(); ) {
				Long memberId = members.next().getId();
				// The member is taken out through the iterator before removeMembership runs,
				// because removeMembership also removes it from the parent's children list, which
				// is the list being iterated.
				members.remove();
				removeMembership(memberId);
			}
		}
	}
	
	
	/**
	 * @see IdentityManager#createGroup(java.lang.String, java.lang.Long)
	 */
	@WebMethod(exclude = true)
	@RolesAllowed( {"administrator", "super"} )
	public Group createGroup(String strNameGot, Long clientIdGot) {
		// The client is loaded by id, and the caller becomes the creation user.
		return createGroup(strNameGot, entityManager.find(Client.class, clientIdGot), getCurrentUser() );
	}

	/**
	 * @throws GenericException 
	 * @see IdentityManager#createGroup(java.lang.String, Client, User )
	 */
	@WebMethod(exclude = true) 
	@RolesAllowed( {"administrator", "super"} )
	public Group createGroup(String strNameGot, Client client, User creationUser) {
		
		// getGroupByNameAndClient falls back to the current client when client is null, but the
		// lines below then dereference client, so a real client is required here.
		if ( getGroupByNameAndClient(strNameGot, client  ) != null ) {
			throw new GenericException("msgGroupAlreadyExists", "groupName=" + strNameGot);
		}
		
		Group group = EntityHelper.createBasicEntity(Group.class, strNameGot, client, creationUser, logger);
		// The constraint value is the current milliseconds alone, so two groups created in the
		// same millisecond receive the same value.
		group.setStrUserParentDiscriminatorConstraint(System.currentTimeMillis()+"");
		// Persisted before the name, parent and priority are set. Those setters still reach the
		// database because the group is managed.
		entityManager.persist(group);
		group.setName(strNameGot);
		group.setParent(client);
		// The group takes the client's current counter, and the next line advances it. For
		// example, a client counter of 5 gives this group priority 5 and leaves the client at 6.
		group.setPriority(client.getPriority());
		
		// increase the client's priority counter for the next group
		client.setPriority(client.getPriority()+1);
		
		// each group gets its own profile
		UserProfile userProfile = EntityHelper.createBasicEntity(UserProfile.class, strNameGot, client, creationUser, logger);
		entityManager.persist(userProfile);
		
		// persist folder for the new group
		EntityHelper.createFolderForBasicEntity(group, entityManager, logger);
		
		// finally set group profile
		group.setUserProfile(userProfile);
		
		// The profile and the folder are persisted separately, and the profile is attached last,
		// while the group is still managed.
		return group;
	}

	/**
	 * @see IdentityManager#createRoll(java.lang.String)
	 */
	@WebMethod
	@RolesAllowed({"administrator"})
	public Role createRoll(String strRoleNameGot) {
		// The client is set after persist. The managed role still saves it at commit.
		Role object = EntityHelper.createBasicEntity(Role.class, strRoleNameGot, this, logger);
		object.setName(strRoleNameGot);
		entityManager.persist(object);
		object.setClient(getCurrentClient() );
		return object;
	}


	/**
	 * @see IdentityManager#createUser()
	 */
	@WebMethod
	@RolesAllowed("administrator")
	public User createUser() {

		// A null limit, or any value below zero, means no limit. The count covers every client and
		// leaves out archived and deleted users, "admin" and names starting with "sys.".
		Integer maxUsers = licenseManager.getIntValue(LicenseFeature.MAX_USERS);
		if (maxUsers != null && maxUsers > -1) {
			Query query = entityManager
					.createQuery("select count(*) from User u where " +
							"u.archive = false and u.deleted = false and u.name != 'admin'" +
							" and u.name not like 'sys.%'" );
			Long count =  ((Long) query.getSingleResult()).longValue();
			
				// For example, a limit of 10 with 10 counted users throws msgUserLimitExceeded
				// with maxUsers=10, and 9 counted users let creation go ahead.
				if( count >= maxUsers) {
					GenericException exception = new GenericException("msgUserLimitExceeded");
					exception.addParameter("maxUsers", maxUsers.toString());
					throw exception;
				}
			}
		
		// Creates a user named "+new" with no email, the configured initial password and the
		// client's default language. That path also runs the per-client check in
		// checkLicenceForNewUser and adds the client's "member" role.
		User user = createUser("+new",
				null /* email */,
				DefaultConfiguration.getPropertyValue("initpass-x-others"),
				getCurrentClientProfile().getDefaultLanguage());

		GenericEntityManager genericEntityManager = null;
		User currentUser = null;
		try {
			currentUser = getCurrentUser();
			// The caller's email and password are the JNDI credentials for this lookup of a second
			// GenericEntityManager. A NamingException is logged and not rethrown.
			genericEntityManager = JNDIHelper.getJNDIObject(GenericEntityManager.class, JNDIHelper.getJNDIContext(currentUser.getEmail(), currentUser.getPassword()));
		
		} catch (NamingException e) {
			logger.error(e);
		}
		
		// Takes the first role named "member" that the lookup returns, or creates and persists a
		// new one when there is none.
		List<BasicEntity> roles = genericEntityManager.findEntitiesByName(Role.class.getCanonicalName(),"member");
		Role roleMember = null;
		if ( roles.size() > 0 ) {
			roleMember = (Role) roles.get(0);				
		} else {
			roleMember = EntityHelper.createBasicEntity(Role.class, "member", this, logger);
			entityManager.persist(roleMember);
		}

		// Both branches build a new set, so the user's role collection is replaced rather than
		// changed in place. A "member" role already added by createUser is not duplicated if it is
		// the same role by equals.
		Set<Role> set = null;
		if ( user.getRoles() == null ) {
			set = new HashSet<Role>();
		}  else {
			set = new HashSet<Role>();
			set.addAll(user.getRoles());
		}
		
		set.add(roleMember);
		user.setRoles(set);
		// Unlike the user built by createUser, this one is returned as confirmed.
		user.setConfirmed(true);
		
		return user;
	}
	
	/**
	 * @see IdentityManager#createUnconfirmedUser()
	 */
	@WebMethod
	@RolesAllowed("administrator")
	public User createUnconfirmedUser() {

		// Skips the MAX_USERS check and the extra member-role step of createUser(), but still goes
		// through the per-client licence check and the member role of the delegated createUser.
		User user = createUser("+new",
				null /* email */,
				DefaultConfiguration.getPropertyValue("initpass-x-others"),
				getCurrentClientProfile().getDefaultLanguage());
		user.setConfirmed(false);

		return user;
	}

	/**
	 * @throws GenericException 
	 * @see IdentityManager#createUser(java.lang.String, java.lang.String, java.lang.String, java.util.Locale)
	 */
	@WebMethod(exclude = true)
	@RolesAllowed("administrator")
	public User createUser(String strNameGot, String strEMailGot, String strPWGot, @XmlJavaTypeAdapter(LocaleXmlAdapter.class) Locale localeGot) {
		// The member role is always requested on this path.
		return createUser(strNameGot, strEMailGot, strPWGot, localeGot, true);
	}

	/**
	 * @throws GenericException 
	 * @see IdentityManager#createUser(java.lang.String, java.lang.String, java.lang.String, java.util.Locale, java.lang.Boolean)
	 */
	@WebMethod(exclude = true)
	@RolesAllowed("administrator")
	public User createUser(String strNameGot, String strEMailGot, String strPWGot, @XmlJavaTypeAdapter(LocaleXmlAdapter.class) Locale localeGot, Boolean createRoleMember) {
		// The client and the creation user both come from the caller.
		return createUser(strNameGot, strEMailGot, strPWGot, localeGot, createRoleMember, getCurrentClient(), getCurrentUser());
	}
	
	/**
	 * @see IdentityManager#createUser(java.lang.String, java.lang.String, java.lang.String, java.util.Locale, java.lang.Boolean, Client, User)
	 */
	@WebMethod(exclude = true)
	@RolesAllowed( {"administrator", "super"} )
	public User createUser(String strNameGot, String strEMailGot, String strPWGot,
			@XmlJavaTypeAdapter(LocaleXmlAdapter.class) Locale localeGot, Boolean createRoleMember, Client client, User creationUser) {

		// The per-client licence check runs only when the caller has a client and that client is
		// not the super client.
		if( getCurrentClient() != null &&
				!isCurrentSuperClient()) {
			checkLicenceForNewUser();
		}
		User object = EntityHelper.createBasicEntity(User.class, strNameGot, client, creationUser, logger);
		object.setEmail(strEMailGot);
		// A random UUID plus the milliseconds keeps this value distinct even for users created in
		// the same millisecond.
		object.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis()+"");
		// Persisted early; the name, password, locale, registration key and confirmed flag set
		// below are saved at commit because the user is managed.
		entityManager.persist(object);
		object.setName(strNameGot);
		object.setPassword(strPWGot);
		object.setLocale(localeGot);
		// Each new user gets a fresh random registration key and starts unconfirmed; the callers
		// above decide whether to confirm.
		object.setRegistrationKey(UUID.randomUUID().toString());
		object.setConfirmed(false);

		// each user gets own profile
		UserProfile userProfile = EntityHelper.createBasicEntity(UserProfile.class, strNameGot, client, creationUser, logger);
		// Requires the client to have a client profile. The new profile copies its task-mail link
		// target and starts with 10 table rows.
		userProfile.setTaskMailLinkTarget(client.getClientProfile().getTaskMailLinkTarget());
		userProfile.setTableRowCount(10);
		entityManager.persist(userProfile);
		
		Set<Role> set = null;
		if ( object.getRoles() == null ) {
			set = new HashSet<Role>();
		} else {
			set = new HashSet<Role>();
			set.addAll(object.getRoles());
		}

		// createRoleMember is unboxed, so it must not be null. The role comes from getRoleByName,
		// which uses the static per-client role cache.
		if (createRoleMember) {
			Role roleMember = getRoleByName("member", client);
			set.add(roleMember);
		}
		
		object.setRoles(set);
		object.setUserProfile(userProfile);
		
		return object;
	}
	
	@WebMethod(exclude = true)
	public User createUserInternal(String strNameGot, String strEMailGot, String strPWGot, @XmlJavaTypeAdapter(LocaleXmlAdapter.class) Locale localeGot, Boolean createRoleMember) {
		// Direct call on this instance, so the container does not check the role annotation of the
		// called method again.
		return createUser(strNameGot,strEMailGot,strPWGot,localeGot,createRoleMember);
	}
	
	@Override
	@WebMethod(exclude = true)
	public boolean checkLicenceForNewUser() throws LoomException{
		// The profile is the priority proxy over the current client and super-client profiles, so
		// a maximum left unset on the client can come from the super client.
		ClientProfileInterface clientProfil = getCurrentClientProfile();
		Long maxUserCount = clientProfil.getMaxUserCount(); 
		
		// Counts non-archived users of the current client only. Deleted users are not excluded
		// here.
		String userHqStr = "SELECT COUNT(u) FROM " + User.class.getSimpleName() + " u WHERE u.client = :client and u.archive = false";
		Query userHq = entityManager.createQuery(userHqStr);
		userHq.setParameter("client", getCurrentClient());
		Long currentUserCount = (Long) userHq.getSingleResult();
		
		// Examples: max 5 with 3 users returns true; max 5 with 5 users throws; max -1 returns
		// true; 0 users returns true even when max is 0; a null max throws whatever the count.
		if (maxUserCount != null && ((currentUserCount < maxUserCount) || 
				maxUserCount <= -1L || 
				currentUserCount <= 0 )){
			/*
			 * Authorize if User-Max is maintained and:
			 * -> User Count smaller than User-Max
			 * -> User-Max is -1 or smaller
			 * -> there are no users yet
			 */
			return true; 
		} else {
			/* Client has exceeded the User Count or User-Max is not maintained */
			
			String exceptionStr = "no licence to create a new user! [EXCEPTION_TYPE=" + "LICENCE_VIOLATON" +"]" 
					+ "[currentUserCount= " + currentUserCount + ";maxUserCount=" +maxUserCount + "]";
			
			throw new LoomException(exceptionStr);
		}
	}
	

	@WebMethod
	@RolesAllowed("administrator")
	public TreeNode getIdentityTree(String strClassName, Long entityIdGot) {
		// The thread-local cache of IdentityHelper is cleared after the tree is built, so data
		// kept for this call does not stay on the pooled thread.
		TreeNode node = IdentityTreeHelper.getIdentityTree(strClassName, entityIdGot, this);
		IdentityHelper.removeThreadLocalCache();
		return node;
	}

	

	/* (non-Javadoc)
	 * @see com.solsarel.identity.beans.IdentityManager#logOut()
	 */
	@WebMethod
	public void logOut() {
		
		sectionNodeMappingManager.releaseAllMyLocks();
		// The flag is set on the managed user, so it is saved when the transaction commits.
		User currentUSer = getCurrentUser();
		currentUSer.setLogedIn(false);

		// The HTTP session comes from the servlet request in the web-service message context, so
		// this method expects to be called through the SOAP endpoint.
		MessageContext mc = wsContext.getMessageContext();
        HttpSession session = ((HttpServletRequest) mc
                .get(MessageContext.SERVLET_REQUEST)).getSession();
        session.invalidate();
		
	}
	
	@WebMethod
	public User logIn() {
		
		User currentUser = getCurrentUser();
		// These updates are made on the managed entity and saved at commit.
		currentUser.incrementLoginCount();
		currentUser.setLastLogin(Calendar.getInstance());
		currentUser.setLogedIn(true);
		
		User user = getCurrentUser();
		
		// hand out a copy of the current user
		try {
			// The copy is what gets the flattened profile below, so the managed user keeps its own
			// profile. If cloning fails, the error is logged and the managed instance itself is
			// returned and changed.
			user = (User) user.clone();
		} catch (CloneNotSupportedException e) {
			logger.error(e.getMessage(),e);
		}
		
		// Values missing on the user's own profile are filled from the client or super-client
		// profile, because the flattened profile reads through the priority proxy.
		user.setUserProfile(getCurrentUserProfileImplementation());
		
		user.setId(currentUser.getId());
		
		return user; 
	}
	
	
	/**
	 * Returns a lite version of UserProfile containing only the getMethods-properties of a UserProfileInterface
	 * with the same values as the current user's profile. 
	 *  @return UserProfile
	 */
	@WebMethod
	public UserProfile getCurrentUserProfileImplementation(){
		// Reads each property through the profile proxy, so every value is the one the priority
		// chain resolves. It then copies that value onto a new, unmanaged UserProfile when the
		// value is not null and UserProfile has a setter for the property. The "class" property
		// has no write method there and is skipped.
		UserProfileInterface upi = getCurrentUserProfile();

		UserProfile userProfile = new UserProfile();
		
		for (PropertyDescriptor pd: PropertyUtils.getPropertyDescriptors(upi)) {
			try {
				Method readMethod = pd.getReadMethod(); 
				Method writeMethod = PropertyUtils.getPropertyDescriptor(userProfile, pd.getName()).getWriteMethod(); 

				// The null argument list means the getter is called with no arguments.
				Object objReturn = readMethod.invoke(upi, null);
				
				if ( objReturn != null && writeMethod != null ) {
					writeMethod.invoke(userProfile, objReturn);
				}
			} catch (IllegalArgumentException e) {
				logger.error(e.getMessage(),e);
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(),e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(),e);
			} catch (NoSuchMethodException e) {
				logger.error(e.getMessage(),e);
			} 

		}
		
		return userProfile;
	}

	/**
	 * @see IdentityManager#removeMembership(java.lang.Long)
	 */
	@WebMethod
	@RolesAllowed("administrator")
	public void removeMembership(Long idMembershipGot) {
		// Requires an existing membership that has a user and a Group parent. Placeholder
		// memberships created without a user do not meet this. The membership is unlinked on both
		// sides before removal, so the collections in this persistence context no longer refer to
		// it.
		Membership member = entityManager.find(Membership.class, idMembershipGot);
		User user = member.getUser();
		Group group = (Group) member.getParent();
		user.getMemberships().remove(member);
		List<IdentityComposite> children = group.getChildren();
		children.remove(member);
		group.setChildren(children);
		entityManager.remove(member);
	}
	
	@WebMethod(exclude = true)
	public void removeMembershipInternal(Long idMembershipGot) {
		removeMembership(idMembershipGot);
	}
		
	/**
	 * @see IdentityManager#setRollToIdentity(java.lang.Long, java.lang.Long)
	 */
	@WebMethod
	@RolesAllowed({"administrator"})
	public void setRollToIdentity(Long idIdentityGot, Long idRollGot) {
		// The identity must implement HasRoles. The added role is saved through the managed
		// entity, and persist on an already managed instance changes nothing.
		Role role = entityManager.find(Role.class, idRollGot);
		Identity identity = entityManager.find(Identity.class, idIdentityGot);
		((HasRoles) identity).getRoles().add(role);
		entityManager.persist(identity);
	}
	
	/**
	 * @see IdentityManager#addRoleToUser(User, java.lang.String)
	 */
	@RolesAllowed("administrator")
	public void addRoleToUser(User identity, String roleName) {
		Role role = null;
		// The role is looked up by name within the current client. A missing role, or one the user
		// already has, leaves the user unchanged.
		role = getRoleByName(roleName);
		if (role != null && !identity.getRoles().contains(role))
			identity.getRoles().add(role);
	}
	
	/**
	 * @see IdentityManager#addRoleToUser(User, java.lang.String)
	 */
	@WebMethod(exclude=true)
	public void addRoleToUserInternal(User identity, String roleName) {
		// Direct call on this instance, so the container does not check the role annotation of the
		// called method again.
		addRoleToUser(identity,roleName);
	}
	
	@RolesAllowed("administrator")
	public void removeRoleFromUser(User identity, String roleName) {
		Role role = null;
		// A missing role, or one the user does not have, leaves the user unchanged.
		role = getRoleByName(roleName);
		if (role != null && identity.getRoles().contains(role))
			identity.getRoles().remove(role);
	}
	
	@WebMethod(exclude=true)
	public void removeRoleFromUserInternal(User identity, String roleName) {
		// Direct call on this instance, so the container does not check the role annotation of the
		// called method again.
		removeRoleFromUser(identity,roleName);
	}
	
	
	@WebMethod(exclude = true)
	public ClassPermission createClassPermission(Long idIdentity) {
		Identity identity = entityManager.find(Identity.class, idIdentity);
		// Only the principal is set before persisting; any other permission fields keep their
		// defaults.
		ClassPermission permission = new ClassPermission();
		permission.setPrincipal(identity);
		entityManager.persist(permission);
		return permission;
	}
	
	@WebMethod(exclude = true)
	public EntityPermission createEntityPermission(Long idIdentity) {
		Identity identity = entityManager.find(Identity.class, idIdentity);
		// Same pattern as createClassPermission, but builds an EntityPermission.
		EntityPermission permission = new EntityPermission();
		permission.setPrincipal(identity);
		entityManager.persist(permission);
		return permission;
	}
	
	@WebMethod
	public List<LoomPermission> getMyPermissions() {
		List<LoomPermission> permissions = null;
		Principal principal = sessionContext.getCallerPrincipal();
        // Binds the container's caller principal object itself as the parameter, without first
        // resolving it to a User the way getCurrentUser does.
        Query query = entityManager.createQuery("select o from "+ LoomPermission.class.getName()+" o where o.principal = :principalGot");
		query.setParameter("principalGot", principal);
		permissions = query.getResultList();
		return permissions;
	}
	
	@WebMethod
	public List<LoomPermission> getPermissionsForIdentity(Long idIdentityGot) {
		List<LoomPermission> permissions = null;
		Identity principal = entityManager.find(Identity.class, idIdentityGot);
		// TreeSet orders by natural ordering, so Identity instances must be mutually comparable.
		// The set collects the identity and everything reachable from it through memberships,
		// parents and roles.
		Set<Identity> identities = new TreeSet<Identity>();
		identities.add(principal);
		// For example, user U with membership M in group G under client C, where M has role R,
		// yields U, M, R, G and C, plus G's own role if it has one.
		findIdentitiesRecursive(identities, principal);
        Query query = entityManager.createQuery("select o from "+ LoomPermission.class.getName()+" o where o.principal in :principalGot");
		query.setParameter("principalGot", identities);
		permissions = query.getResultList();
		return permissions;
	}
	
	@WebMethod
	public Set<Role> getRolesForIdentity(Long idIdentityGot) {
		// Roles the identity holds directly come first. For a user, each membership adds its roles
		// whose system identity is not 2, then the roles of the parent group chain, which are not
		// filtered. A group adds its own chain, and a membership adds the chain of its parent.
		Set<Role> roles = new TreeSet<Role>();
		Identity identiy = entityManager.find(Identity.class,idIdentityGot);
		if (HasRoles.class.isAssignableFrom(identiy.getClass())) {
			roles.addAll(((HasRoles)identiy).getRoles());
		}
		if (User.class.isAssignableFrom(identiy.getClass())){
			for (Membership member : ((User)identiy).getMemberships()) {
				for (Role one : member.getRoles()) {
					if (one.getSystemIdentity()==2) {
						// no systemroles
					} else {
						roles.add(one);
					}
				}
				findRolesRecursive(roles, (Group) member.getParent());
			}
		} else if (Group.class.isAssignableFrom(identiy.getClass())) {
			findRolesRecursive(roles, (Group) identiy);
		} else if (Membership.class.isAssignableFrom(identiy.getClass())) {
			findRolesRecursive(roles, (Group) ((Membership) identiy).getParent());
		}
		return roles;
	}
	 
	/**
	 * Collects the roles of the group and of all its parent groups.
	 * 
	 * @param rolssGot
	 * @param groupGot
	 */
	private static void findRolesRecursive(Set<Role> rolssGot, Group groupGot) {
		// Walks up the parents while each parent is a Group, adding each group's single role. It
		// stops at the first non-group parent, such as a client, or at null, so the parent chain
		// must not loop.
		if (groupGot.getRole() != null) {
			rolssGot.add(groupGot.getRole());
		}
		Identity parent = groupGot.getParent();
		if (parent != null && Group.class.isAssignableFrom(parent.getClass())) {
			findRolesRecursive(rolssGot, (Group) parent);
		}
	}
	
	// Depth-first collection. A user leads to its memberships and their roles, a membership to its
	// parent and roles, and a group to its parent and role. Clients, roles and null end a branch.
	// Nothing is skipped when already visited, so the parent links must not form a cycle.
	private static void findIdentitiesRecursive(final Set<Identity> principalsGot, final Identity identityGot) {
		if (identityGot == null) {
			return;
		}
		principalsGot.add(identityGot);
		if (User.class.isAssignableFrom(identityGot.getClass())){
			for (Membership member : ((User)identityGot).getMemberships()) {
				findIdentitiesRecursive(principalsGot, member);
				for (Role role : member.getRoles()) {
					findIdentitiesRecursive(principalsGot, role);
				}
			}
		} else if (Membership.class.isAssignableFrom(identityGot.getClass())) {
			findIdentitiesRecursive(principalsGot, ((Membership) identityGot).getParent());
			for (Role role : ((Membership) identityGot).getRoles()) {
				findIdentitiesRecursive(principalsGot, role);
			}
		} else if (Group.class.isAssignableFrom(identityGot.getClass())) {
			findIdentitiesRecursive(principalsGot,((Group)identityGot).getParent());
			findIdentitiesRecursive(principalsGot,((Group)identityGot).getRole());
		} else if (Client.class.isAssignableFrom(identityGot.getClass())) {
		} else if (Role.class.isAssignableFrom(identityGot.getClass())) {
		}
	}

	/**
	 * @see IdentityManager#getCurrentUser()
	 */
	@WebMethod
	public User getCurrentUser() {

		User user = null;
		
		// Three cases. A principal that is a User entity is re-read by id to get the managed
		// instance. Another principal type, when the caller is in role "duser", is resolved by
		// login name. Everything else goes through the ticket lookup or a temporary user. A null
		// principal yields null.
		Principal principal = sessionContext.getCallerPrincipal();
		
		if ( principal != null  ){
			if (User.class.isAssignableFrom(principal.getClass())) {
				user = (User) principal;
				user = entityManager.find(User.class, ((BasicEntity) user).getId() );
			}
			else if (!SimplePrincipal.class.isAssignableFrom(principal.getClass()) && sessionContext.isCallerInRole("duser")) {
				// the server's (Elytron) caller principal holds the login name where the login module's User was
				user = securityManager.findUserByLoginName(principal.getName());
			}
			else {
				// a SimplePrincipal of the old login modules, or Elytron's anonymous caller (AnonymousPrincipal)
				String principalName = principal.getName();
				
				logger.debug("getCurrentUser Principal: " + principalName);
				
				// if user is authenticated against CAS, the principal contains the CAS ticket
				// which is used to look up the user name
				
				String ticketIdentifier = DefaultConfiguration.getPropertyValue("login-provider-ticket-identifier");
				// A blank identifier setting turns off the ticket branch. The provider is cast to
				// CASLoginProvider, so the configured provider must be of that type. An unresolved
				// name leaves user null.
				if (StringUtils.isNotBlank(ticketIdentifier) && principalName.contains(ticketIdentifier)) { 
					logger.debug("Got a TICKET from CAS..." + principalName);
					
					LoginProvider loginProvider = LoginProvider.getInstance();
					if ( loginProvider != null ) {
						String strName = ((CASLoginProvider)loginProvider).getNameByTicket(principalName);
						logger.debug("Got a username from CAS by TICKET " + strName);
						user = securityManager.findUserByLoginName(strName);
						if ( user != null ) {
							logger.debug("Got a user by TICKET...");
						}
						
					}
				} else {
					
					//check if principal is a simple login string
					Client client = getSuperClient();
					// "tenantA/jdoe" gives the client named tenantA and the user name jdoe, and a
					// name without "/" stays in the super client. Only the first two parts are
					// used, so "a/b/c" gives client "a" and name "b". An unknown client name gives
					// a null client.
					if (principalName.indexOf("/") > -1) {
						// principal name split
						// client / username
						client = getClientByName(principalName.split("/")[0]);
						principalName = principalName.split("/")[1];
					}
					
					// temp user
					UserProfile tmpUserProfile = new UserProfile();
					// The temporary user is never persisted and has no id. Callers that read its
					// id get null, and its profile is an empty UserProfile.
					user = new User();
					user.setUserProfile(tmpUserProfile);
					user.setEmail(principalName);
					user.setName(principalName);
					user.setNamelast("TEMP" + principalName);
					user.setNamefirst(principalName);
					user.setClient(client);
				}
			}
		}
		if (user != null) {
			logger.debug("Current user: " + user + " (" + user.getClient() + ")");
		} else {
			logger.warn("Current user is NULL");
		}

		return user;
	}
	
	/**
	 * @see IdentityManager#getCurrentGroups()
	 */
	@WebMethod
	public List<Group> getCurrentGroups() {
		// Resolves the caller, then defers to getCurrentGroupsByUser.
		List<Group> groups = null;
		User user = getCurrentUser();
		groups = getCurrentGroupsByUser(user);
		return groups;
	}

	/**
	 * @see IdentityManager#getCurrentGroupsByUser(User)
	 */
	@WebMethod
	public List<Group> getCurrentGroupsByUser(User user) {
		// The named query "membership.parent.by.user" supplies the groups. The cast to a list of
		// Group is unchecked.
		return (List<Group>) entityManager.createNamedQuery("membership.parent.by.user").setParameter("userGot", user).getResultList();
	}

	/**
	 * @see IdentityManager#getCurrentIdentities()
	 */
	@WebMethod
	public List<Identity> getCurrentIdentities() {
	   return getCurrentIdentities(null);
	}
	
	
	@WebMethod(exclude=true)
	public List<Identity> getCurrentIdentities(User userParam) {
		// The result order is the groups, then the client, then the user. If no user resolves, the
		// client and user entries are both null.
		List<Identity> identities = new ArrayList<Identity>();

		User user = userParam != null ? userParam : getCurrentUser();
		Client client = user != null ? user.getClient() : null;
		List<Group> groups = getCurrentGroupsByUser(user);

		identities.addAll(groups);
		identities.add(client);
		identities.add(user);

		return identities;
	}

	/**
	 * @see IdentityManager#getCurrentClient()
	 */
	@WebMethod
	public Client getCurrentClient() {
		// Null when no user resolves. Each call resolves the principal again.
		Client client = null;
		User user = getCurrentUser();
		if (user != null) {
			client = user.getClient();
		}
		return client;
	}
	
	public Client getSuperClient() {
		// Delegates to IdentityHelper with this bean's persistence context.
		return IdentityHelper.getSuperClient(entityManager);
	}

	public boolean isCurrentSuperClient() {
		// Compares ids, so the caller must have a client. It throws when getCurrentClient returns
		// null.
		return getCurrentClient().getId().equals(getSuperClient().getId());
	}

	/**
	 * @see IdentityManager#getGroupByName(java.lang.String)
	 */
	@WebMethod
	public Group getGroupByName(String strGroupNameGot) {
		// A null client makes getGroupByNameAndClient use the caller's client.
		return getGroupByNameAndClient(strGroupNameGot, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.solsarel.identity.beans.IdentityManager#getGroupByNameAndClient(
	 * java.lang.String, com.solsarel.identity.entities.Client)
	 */
	@WebMethod(exclude = true)
	public Group getGroupByNameAndClient(String strGroupNameGot, Client client) {
		// if no client is specified, use current client
		if (client == null) {
			client = getCurrentClient();
		}

		Group group = null;
		Query query = entityManager.createNamedQuery("group.by.name.and.client").setParameter("clientGot", client).setParameter(
				"groupGot", strGroupNameGot);
		try {
			// Several matches give the first row. No match ends in an IndexOutOfBoundsException,
			// which is caught, logged as a warning and turned into null.
			group = (Group) query.getResultList().get(0);
		} catch (IndexOutOfBoundsException e) {
			logger.warn("Group does not exist: '" + strGroupNameGot + "'");
		}
		return group;
	}
	

	/**
	 * Returns the current user's membership in the named group if it has the team-manager role.
	 */
	@WebMethod
	public Membership getManagerMembershipForCurrentUserByGroupName( String strGroupNameGot )  {
		// Returns a membership only when the caller has exactly one membership in the named group
		// and one of its roles is "team-manager", compared without regard to case. Two memberships
		// in the same group give null. The group name is trimmed and must not be null.
		Membership member = null;
		Client client = getCurrentClient();
		Query query = null;

		query = entityManager.createQuery("select o from "+ Membership.class.getName() +" o where o.parent.name = :strGroupNameGot and o.user.id = :userId and o.client = :clientGot");
		query.setParameter("strGroupNameGot", strGroupNameGot.trim());
		query.setParameter("userId", getCurrentUser().getId());
		query.setParameter("clientGot", client);
		
		member = null; 
		List<Membership> listMember = query.getResultList();
		if (listMember.size() == 1) {
			Set<Role> roles = listMember.get(0).getRoles();
			Iterator iterator = roles.iterator();
			while (iterator.hasNext()) {
				Role role = (Role)iterator.next();
				if (role.getName().equalsIgnoreCase("team-manager")) {
					member = listMember.get(0);
				}
			}
		}
		
		return member;
	}
	

	/**
	 * @see IdentityManager#getMembershipByGroupAndRole(java.lang.String, java.lang.String)
	 */
	@WebMethod
	public Membership getMembershipByGroupAndRole(String strGroupNameGot, String strRoleGot) {
		
		// With a role name, the first membership in that group holding that role is returned,
		// however many match. Without one, a membership is returned only when the group has
		// exactly one: for two memberships and no role name, the result is null.
		Membership member = null;
		Client client = getCurrentClient();
		Query query = null;

		if (strRoleGot != null && !strRoleGot.equalsIgnoreCase("")) {
			query = entityManager.createQuery("select o from "+ Membership.class.getName() +" o join o.roles r where o.parent.name = :strGroupNameGot and r.name = :strRoleGot and o.client = :clientGot");
			query.setParameter("strGroupNameGot", strGroupNameGot);
			query.setParameter("strRoleGot", strRoleGot);
			query.setParameter("clientGot", client);
			
			member = null; 
			List<Membership> listUser = query.getResultList();
			if (listUser.size() >= 1) {
				member = listUser.get(0);
			} else if (listUser.size()==0){
			} else if (listUser.size()>1) {
			}
			
		} else {
			query = entityManager.createQuery("select o from "+ Membership.class.getName() +" o where o.parent.name = :strGroupNameGot and o.client = :clientGot");
			query.setParameter("strGroupNameGot", strGroupNameGot);
			query.setParameter("clientGot", client);
			
			List<Membership> listUser = query.getResultList();
			if (listUser.size() == 1) {
				member = listUser.get(0);
			} else if (listUser.size()==0){
			} else if (listUser.size()>1) {
			}
		}

		return member;
	}


	/**
	 * @see IdentityManager#getUserByName(java.lang.String)
	 */
	@WebMethod
	public User getUserByName(String strUserNameGot) {
		User user = null;
		// Matches the name without regard to case within the caller's client and returns the first
		// row, or null when there is none.
		Query query = entityManager.createQuery("select o from "+ User.class.getName() +" o where lower(o.name) = lower(:nameGot) and o.client = :clientGot");
		query.setParameter("nameGot", strUserNameGot);
		query.setParameter("clientGot", getCurrentClient());
		try {
			user = (User) query.getResultList().get(0);
		} catch (IndexOutOfBoundsException e) {
			logger.debug("User does not exist: '" + strUserNameGot + "'");
		}
		return user;
	}
	
	
	/* (non-Javadoc)
	 * @see com.solsarel.identity.beans.IdentityManager#getUserByNameAndClient(java.lang.String, com.solsarel.identity.entities.Client)
	 */
	@WebMethod
	public User getUserByNameAndClient(String name,Client client) {
		User res = null;

		// Unlike getUserByName, the name must match exactly, including case, and the client is
		// given by the caller rather than taken from the principal.
		String strQuery = "select u from " + User.class.getSimpleName() + " u where u.client = :uClient and u.name = :uName";
		List<?> uList = entityManager.createQuery(strQuery).setParameter("uClient", client).setParameter("uName", name).getResultList();

		if (!uList.isEmpty()) {
			res = (User) uList.get(0);
		}

		return res;
	}
	
	public Long getUserIdByName(String username) {
		Long userId = null;
		// Same case-insensitive match as getUserByName, but only the id column is selected, so no
		// User entity is loaded.
		Query query = entityManager.createQuery("select o.id from " + User.class.getName()
				+ " o where lower(o.name) = lower(:nameGot) and o.client = :clientGot");
		query.setParameter("nameGot", username);
		query.setParameter("clientGot", getCurrentClient());
		try {
			userId = (Long) query.getResultList().get(0);
		} catch (IndexOutOfBoundsException e) {
			logger.debug("User does not exist: '" + username + "'");
		}

		return userId;
	}

	/* (non-Javadoc)
	 * @see com.solsarel.identity.beans.IdentityManager#getClientByName(java.lang.String)
	 */
	public Client getClientByName( String strClientNameGot ) {
		Client client = null;
		// Searches clients by exact name across the whole table and returns the first match, or
		// null.
		Query query = entityManager.createQuery("select o from "+ Client.class.getName() +" o where o.name = :nameGot");
		query.setParameter("nameGot", strClientNameGot);
		try {
			client = (Client) query.getResultList().get(0);
		} catch ( IndexOutOfBoundsException e ) {
			logger.debug("User does not exist: '" + strClientNameGot + "'");
		}
		return client;
	}
	
	/* (non-Javadoc)
	 * @see com.solsarel.identity.beans.IdentityManager#getClientById(java.lang.Long)
	 */
	public Client getClientById( Long clientIdGot ) {
		Client client = null;
		// A query is used instead of find, so an unknown id gives null with a debug line.
		Query query = entityManager.createQuery("select o from "+ Client.class.getName() +" o where o.id = :clientIdGot");
		query.setParameter("clientIdGot", clientIdGot);
		try {
			client = (Client) query.getResultList().get(0);
		} catch ( IndexOutOfBoundsException e ) {
			logger.debug("User does not exist: '" + clientIdGot + "'");
		}
		return client;
	}

	/**
	 * 
	 * @see IdentityManager#touch(Object)
	 */
	@WebMethod(exclude=true)
	public <T> void touch(T entity) {

		// Entities that are not BasicEntity are left unchanged. One Calendar instance serves as
		// both the modification time and, for new entities, the creation time.
		if (BasicEntity.class.isAssignableFrom(entity.getClass())) {

			User user = getCurrentUser();

			Calendar calCreationTime = Calendar.getInstance();

			((BasicEntity) entity).setLastModificationTimeStamp(calCreationTime);
			((BasicEntity) entity).setLastModificationUser(user);

			// An entity with no client is treated as new, and gets the caller's client, creation
			// user and creation time.
			if (((BasicEntity) entity).getClient() == null) {
				((BasicEntity) entity).setClient(getCurrentClient());
				((BasicEntity) entity).setCreationUser(user);
				((BasicEntity) entity).setCreationTimeStamp(calCreationTime);
			}
		}
	}

	/**
	 * @see IdentityManager#getAllGroups()
	 */
	@Override
	@WebMethod
	public List<Group> getAllGroups() {
		// Delegates to IdentityHelper, scoped to the caller's client.
		return IdentityHelper.getAllGroups(getCurrentClient(), this);
	}

	/**
	 * @see IdentityManager#getGroupsByUser(Long)
	 */
	@Override
	@WebMethod
	public List<Group> getGroupsByUser(Long userIdGot) {
		List<Group> list = null;
		Client client = getCurrentClient();
		
		// Returns distinct groups that have at least one membership, leaving out archived groups
		// and temporary groups, that is, those with a tempTarget. A null or zero user id drops the
		// user filter.
		String strQuery = "select distinct g from " + Group.class.getName() + " g, "+ Membership.class.getName() +" m " +
				"where g = m.parent and g.archive = false and g.tempTarget is null and g.client = :clientGot";
		if (userIdGot != null && userIdGot != 0L) {
			strQuery += " and m.user.id = " + userIdGot;
		}
		
		boolean orderingPresents = checkOrderingInHeaders();
		
		// Groups are sorted by name unless the request carries a "sortfields" header.
		if (!orderingPresents) {
			strQuery = strQuery + " order by g.name";
		}
		
		Query query = entityManager.createQuery(strQuery);
		query.setParameter("clientGot", client);
		list = query.getResultList();

		return list;
	}
	// Returns true only when the request headers include a non-empty "sortfields" list. Outside a
	// web-service call, or on any error while reading the headers, it logs at trace level and
	// returns false.
	private boolean checkOrderingInHeaders() {
		WebServiceContext wsContext = SessionBeanHelper.getManagerBean(this, WebServiceContext.class);
		if (wsContext != null) {
			try {
				MessageContext messageContext = wsContext.getMessageContext();
				Map<String, Object> headersMap = (Map<String, Object>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
				List<String> colFieldNames = (List<String>)headersMap.get("sortfields"); 
				if (colFieldNames == null || colFieldNames.isEmpty()){
					return false;
				}
				return true;
			} catch (Exception e) {
				logger.trace("Something went wrong getting data from WSContext", e);
			}
		}
		return false;
	}
	
	/**
	 * @see IdentityManager#checkEngineUser(Client)
	 */
	@WebMethod
	@RolesAllowed("administrator")
	public User checkEngineUser(Client client) {
		// Makes sure the client has an engine user, created on first use, that ignores LDAP
		// authentication and holds a role named "system" with system identity 2. Calling it again
		// changes nothing once all three hold.
		User currentUser = getCurrentUser();
		User engineUser = getUserByNameAndClient(SystemManagerImpl.DEFAULT_ENGINE_USER, client);
		if (engineUser == null) {
			engineUser = createEngineUser(client, currentUser);
		} 
		Boolean usersLDAP = engineUser.getUserProfile().getIgnoreLDAPAuthentification();
		// A null or false flag is switched to true. A true flag is left as it is.
		if (usersLDAP == null || usersLDAP != true ){
			logger.info(String.format("Set IgnoreLDAPAuthentification to true of user '%s' in Client '%s'", engineUser.getName(), client.getName()));
			engineUser.getUserProfile().setIgnoreLDAPAuthentification(true);
		}
		
		Boolean hasSystemRole = false;
		if (engineUser.getRoles() != null){
			for (Iterator<Role> iteratorUser = engineUser.getRoles().iterator(); iteratorUser.hasNext();) {
				Role one = iteratorUser.next();
				// Both the name and system identity 2 must match. A "system" role with identity 1,
				// for example, does not count, and the code below sets the client's system role to
				// 2 and adds it.
				if (one.getName().equals("system") && one.getSystemIdentity() == 2) {
					hasSystemRole = true;
				}
			}
		}
		
		if (!hasSystemRole){
			Set<Role> engineUserRoles = engineUser.getRoles();
			if (engineUserRoles == null){
				engineUserRoles = new HashSet<Role>();
			}
			Role systemRole = systemManager.getRole("system", client);
			// The system identity is forced to 2 on the role entity itself, which affects every
			// holder of that role.
			if (systemRole.getSystemIdentity() != 2) {
				systemRole.setSystemIdentity(2);
			}
			engineUserRoles.add(systemRole);
			engineUser.setRoles(engineUserRoles);
			entityManager.persist(engineUser);
		}
		
		
		return engineUser;
	}

	private User createEngineUser(Client client, User adminUser) {
		// Uses a random password and no member role. createUser runs its licence check for the
		// caller's client, not for the client passed in.
		User userEngine = createUser(SystemManagerImpl.DEFAULT_ENGINE_USER, SystemManagerImpl.DEFAULT_ENGINE_USER + "@" + client.getName() + ".engine.example", UUID.randomUUID().toString(), client.getClientProfile().getDefaultLanguage(), false, client, adminUser);
		userEngine.setSystemIdentity(2);
		userEngine.setBlocked(false);
		userEngine.setConfirmed(true);
		userEngine.setNamelast( SystemManagerImpl.DEFAULT_ENGINE_USER );
		userEngine.getUserProfile().setIgnoreLDAPAuthentification(true);
		
		Set<Role> engineUserRoles = userEngine.getRoles();
		if (engineUserRoles == null){
			engineUserRoles = new HashSet<Role>();
		}
		engineUserRoles.add(systemManager.getRole("system",client));
		userEngine.setRoles(engineUserRoles);
		entityManager.persist(userEngine);
		logger.info(String.format("Created Timer-User in client '%s'", client.getName()));
		return userEngine;
	}

	/**
	 * @see IdentityManager#getAllIdentities()
	 */
	@WebMethod
	public List<Identity> getAllIdentities() {
		// The result order is the client, then all users, then all groups, each read separately
		// for the caller's client.
		List<Identity> list = new ArrayList<Identity>();
		Client client = getCurrentClient();
		List<User> users = getAllUsers();
		List<Group> groups = getAllGroups();
		list.add(client);
		list.addAll(users);
		list.addAll(groups);
		return list;
	}
	

	/**
	 * @see IdentityManager#getAllUserReferences()
	 */
	@WebMethod
	public List<WSEntity> getAllUserReferences() {
		
		List<WSEntity> list = new ArrayList<WSEntity>();
		
		// Each row holds the name at index 0, the id at 1 and the email at 2. Each row becomes a
		// WSEntity named after the User class.
		for (Object[] userRef : IdentityHelper.getAllUserReferences(getCurrentClient(),this)) {
			WSEntity userRefEntity = new WSEntity(User.class.getName(), (Long)userRef[1]);
			userRefEntity.setPropertyStringValue("name", (String)userRef[0]);
			userRefEntity.setPropertyStringValue("email", (String)userRef[2]);
			list.add(userRefEntity);
		}
		
		return list;
	}

	/**
	 * @see IdentityManager#getAllUsers()
	 */
	@WebMethod
	public List<User> getAllUsers() {
		return IdentityHelper.getAllUsers(getCurrentClient(), this);
	}
	
	/**
 * 
 * @see IdentityManager#getUsersForCurrentTenant()
 */
@WebMethod
@RolesAllowed({"administrator"})
public List<User> getUsersForCurrentTenant(){
	// WsContextHelper.sorting may extend the query from the request before it runs. The flag
	// arguments differ from those in getGroupsForCurrentTenant only in the first position.
	StringBuilder queryBuilder = new StringBuilder( "select user from " + User.class.getName() + " user where user.client.id = :clientId" );
	queryBuilder = WsContextHelper.sorting( wsContext, queryBuilder, "user" );
	
	Map<String,Object> params = new HashMap<String,Object>();
	params.put("clientId", getCurrentClient().getId());
	return (List<User>)QueryHelper.createQuery(queryBuilder.toString(), params, this, true, false, false, false, false, false, false).getResultList();
}

	/**
	 * 
	 * @see IdentityManager#getGroupsForCurrentTenant()
	 */
	@WebMethod
	@RolesAllowed({"administrator"})
	public List<User> getGroupsForCurrentTenant(){
		// The rows are Group entities. The List<User> cast is unchecked, so callers receive Group
		// objects in a list typed for users.
		StringBuilder queryBuilder = new StringBuilder( "select group from " + Group.class.getName() + " group where group.client.id = :clientId" );
		queryBuilder = WsContextHelper.sorting( wsContext, queryBuilder, "group" );
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("clientId", getCurrentClient().getId());
		return (List<User>)QueryHelper.createQuery(queryBuilder.toString(), params, this, false, false, false, false, false, false, false).getResultList();
	}
	
	
	
	/**
	 * @see IdentityManager#getUsersByGroup(Long)
	 */
	@WebMethod
	public List<WSEntity> getUsersByGroup(Long groupIdGot) {
		List<WSEntity> list = new ArrayList<WSEntity>();
		Client client = getCurrentClient();
		if (groupIdGot != null && groupIdGot != 0L) { 
			// Builds a display name of the form "last, first (login)" from COALESCE'd columns and
			// leaves out archived users. The group id is put into the query text.
			String strQuery = "select CONCAT(COALESCE(u.namelast, '') ,', ', COALESCE(u.namefirst,'')  , ' (' , COALESCE(u.name,''), ')' ) AS name, u.id, u.email from " + User.class.getName() + " u, "+ Membership.class.getName() +" m " +
			"where u = m.user and u.archive = false and u.client = :clientGot and m.parent.id = " + groupIdGot;
			
			boolean orderingPresents = checkOrderingInHeaders();
			
			if (!orderingPresents) {
				strQuery += " order by u.namelast, u.namefirst, u.name, u.id, u.email"; 
			}
			
			Map<String, Object> queryParameterMap = new HashMap<String, Object>();
			queryParameterMap.put("clientGot", client);

			Query query = QueryHelper.createQuery(strQuery, queryParameterMap, this, false, false, false, false, false, false, false);
	
			for (Object[] userRef : (List<Object[]>)query.getResultList()) {
				WSEntity userRefEntity = new WSEntity(User.class.getName(), (Long)userRef[1]);
				String userName =  (String) userRef[0];
				// With no last name, first name "Ann" and login "ann1", the value is ", Ann
				// (ann1)". Dropping the first character leaves " Ann (ann1)", with its leading
				// space.
				if (userName.startsWith(",")) {
					userName = userName.substring(1);
				}
				userRefEntity.setPropertyStringValue("name", userName);
				userRefEntity.setPropertyStringValue("email", (String)userRef[2]);
				list.add(userRefEntity);
			}
		} else {
			// A null or zero group id lists every user reference of the caller's client, in the
			// same row layout.
			for (Object[] userRef : IdentityHelper.getAllUserReferences(getCurrentClient(),this)) {
				WSEntity userRefEntity = new WSEntity(User.class.getName(), (Long)userRef[1]);
				userRefEntity.setPropertyStringValue("name", (String)userRef[0]);
				userRefEntity.setPropertyStringValue("email", (String)userRef[2]);
				list.add(userRefEntity);
			}
		}

		return list;
	}
	
	/**
	 * @see IdentityManager#getUsersByGroup(String)
	 */
	@Override
	@WebMethod(exclude=true)
	public List<User> getUsersByGroup(String groupNameGot) {
		List<User> list = new ArrayList<User>();
		Client client = getCurrentClient();
		// A null or empty group name returns an empty list. Otherwise users come from memberships
		// whose parent has that name within the caller's client.
		if (groupNameGot != null && !groupNameGot.isEmpty()) { 
			Query q = entityManager.createQuery("select o.user from "+ Membership.class.getName() +" o where o.parent.name = :strGroupNameGot and o.client = :clientGot");
			q.setParameter("clientGot", client);
			q.setParameter("strGroupNameGot", groupNameGot);
			for (Object userRef: q.getResultList()) {
				list.add((User)userRef);
			}
		}

		return list;
	}


	/**
	 * @see IdentityManager#getCurrentClientProfile()
	 */
	@Override
	@WebMethod(exclude=true)
	public ClientProfileInterface getCurrentClientProfile() {
		ClientProfileInterface profile = null;
		List<ClientProfileInterface> list = new ArrayList<ClientProfileInterface>();
		// The handler gets the profiles in priority order: the caller's client profile first, then
		// the super-client profile.
		list.add(getCurrentClient().getClientProfile());
		list.add(getSuperClient().getClientProfile());

		PriorityListInvocationHandler<ClientProfileInterface> handler = new PriorityListInvocationHandler<ClientProfileInterface>(list, logger);
		profile = handler.newProxyInstance();

		return profile;
	}
	
	/**
	 * @see IdentityManager#getCurrentUserProfile()
	 */
	@Override
	@WebMethod(exclude=true)
	public UserProfileInterface getCurrentUserProfile() {
		UserProfileInterface profile = null;

		// Same approach with three profiles, user first. Each proxy call goes through the handler.
		PriorityListInvocationHandler<UserProfileInterface> handler = new PriorityListInvocationHandler<UserProfileInterface>(getCurrentProfileList(), logger);
		profile = handler.newProxyInstance();

		return profile;
	}
	
	/**
	 * Returns the current user profile as a WSEntity.
	 * @return
	 */
	@Override
	@WebMethod
	public WSEntity getCurrentUserProfileAsWSEntity() {
		// What is converted here is the priority proxy, so the class name is set explicitly to the
		// simple name of UserProfile.
		WSEntity entity = EntityHelper.convertEntityToWSDao(getCurrentUserProfile(), logger);
		entity.setClassName(UserProfile.class.getSimpleName());
		return entity;
	}

	/**
	 * Returns a list of UserProfileInterface objects in priority order:
	 * UserProfile, ClientProfile, SuperClientProfile 
	 * @return
	 */
	private List<UserProfileInterface> getCurrentProfileList() {
		// Each entry resolves the caller again. For a temporary user the first entry is the empty
		// profile created in getCurrentUser.
		List<UserProfileInterface> profileList = new ArrayList<UserProfileInterface>();
			profileList.add(getCurrentUser().getUserProfile());
			profileList.add(getCurrentClient().getClientProfile());
			profileList.add(getSuperClient().getClientProfile());
		return profileList;
	}

	/**
	 * checks if the current user is in all roles annotated on the specified method
	 * 
	 * @param methodGot
	 *            a method reflection
	 * @throws LoomException
	 *             if the caller is not in one of the annotated roles
	 */
	@WebMethod(exclude = true)
	public void checkAutorisation(Method methodGot, HttpServletRequest httpServletRequestGot) throws LoomException {

		// Every listed role is required, whereas the container admits a caller in any one of them.
		// For {"administrator", "super"}, a caller with only "administrator" fails here.
		RolesAllowed rolesAllowed = methodGot.getAnnotation(RolesAllowed.class);

		if (rolesAllowed != null) {
			for (String strRole : rolesAllowed.value()) {
				if (!sessionContext.isCallerInRole(strRole)) {
					throw new LoomException(
							"Expected Role: " + strRole + " [EXCEPTION_TYPE=" + "INSUFFICIENT_RIGHT" + "]");
				}
			}
		}

	}
	

	/**
	 * Not implemented, always returns null.
	 */
	@WebMethod
	public List<User> getUsersCurrentlyLogedIn() {
		return null;
	}

	/**
	 * @see com.solsarel.identity.beans.IdentityManager#isUserInRole(java.lang.String)
	 */
	@WebMethod
	public boolean isUserInRole(String strRoleGot) {
		// Passes straight to the container's role check for the caller.
		return sessionContext.isCallerInRole(strRoleGot);
	}

	/**
	 * @see IdentityManager#switchUserBlock(Long)
	 */
	@WebMethod
	public boolean switchUserBlock(Long idUserGot) {
		// Flips the blocked flag on the managed user, saved at commit, and returns the new state.
		User user = entityManager.find(User.class, idUserGot);
		if (user.isBlocked())
			user.setBlocked(false);
		else
			user.setBlocked(true);

		return user.isBlocked();
	}

	/**
	 * @see IdentityManager#getIdentitiesByExpression(java.lang.String)
	 */
	@WebMethod
	public List<Identity> getIdentitiesByExpression(String strIdentityExpression) {
		// Parsing and resolution happen in IdentityExpressionHelper, with this bean passed in for
		// lookups.
		return IdentityExpressionHelper.getIdentitiesFromIdentityExpression(strIdentityExpression, this);
	}

	/**
	 * @see IdentityManager#createAbscence(java.lang.Long, java.util.Calendar,
	 *      java.util.Calendar, boolean)
	 */
	@WebMethod
	public Absence createAbscence(Long idAbsentUserGot, Calendar calFromGot, Calendar calToGot, boolean switchRunningInstance) {
		// The user id must be positive.
		if (idAbsentUserGot == null || idAbsentUserGot.intValue() <= 0) {
			throw new IllegalArgumentException("No valid userId: \"" + idAbsentUserGot + "\"");
		}
		
		// A null start means now. A null end passes this check, because Calendar.after returns
		// false for a non-Calendar argument, and it leaves the absence open-ended, which is how
		// getCurrentAbsence reads it.
		if(calFromGot != null && calFromGot.after(calToGot)) {
			throw new IllegalArgumentException("Absence end is before start");
		}
		
		Absence absenceGot = EntityHelper.createBasicEntity(Absence.class, idAbsentUserGot + "", this, logger);
		absenceGot.setAbsentFrom(calFromGot != null ? calFromGot : Calendar.getInstance());
		absenceGot.setAbsentTo(calToGot);
		absenceGot.setTakeOverExistingInstances(switchRunningInstance);
		absenceGot.setAbsentUser( entityManager.find(User.class, idAbsentUserGot) );
		// merge returns the managed copy, which is the one the caller gets back.
		return entityManager.merge(absenceGot);
	}

	@WebMethod
	public Absence createAbscenceWithDateStrings(Long idAbsentUserGot, String calFromStr, String calToStr, boolean switchRunningInstance) throws ParseException {
		// Uses the format shared by EntityHelper. Both strings must parse, and a ParseException
		// goes back to the caller.
		SimpleDateFormat sdf = EntityHelper.simpleDateFormat;
		Calendar calFrom = Calendar.getInstance();
		Calendar calTo = Calendar.getInstance();
		calFrom.setTime(sdf.parse(calFromStr));
		calTo.setTime(sdf.parse(calToStr));
		return createAbscence(idAbsentUserGot, calFrom, calTo, switchRunningInstance);
	}
	
	
	/**
	 * @see IdentityManager#createAbscenceRuleForUser(java.lang.Long, java.lang.Long, java.lang.Long)
	 */
	@WebMethod
	public AbsenceRule createAbscenceRuleForUser(Long idUserGot, Long idRepresentativeGot, Long idProcessDefinitionGot) {
		// Works as an insert-or-update keyed by owner and process definition. An existing rule is
		// reused, and otherwise a new one is created. A null representative id clears the
		// representative.
		if (idUserGot == null || idUserGot <= 0) {
			throw new IllegalArgumentException("No valid userId: \"" + idUserGot + "\"");
		}
		
		if(idProcessDefinitionGot == null || idProcessDefinitionGot <= 0) {
			throw new IllegalArgumentException("No valid pdId: \"" + idProcessDefinitionGot + "\"");
		}
		
		// The process definition is loaded by id from the same persistence context.
		ProcessDefinition pdGot = entityManager.find(ProcessDefinition.class, idProcessDefinitionGot);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", idUserGot.longValue());
		params.put("pdid", idProcessDefinitionGot.longValue());

		// For owner 7 and definition 3, a rule that already exists for that pair is reused and its
		// representative and definition are overwritten.
		AbsenceRule absenceRuleGot = (AbsenceRule) QueryHelper.getSingleResult(QueryHelper.createQuery("SELECT o FROM "+ AbsenceRule.class.getName()
				 +" o WHERE o.ruleOwner.id = :ownerId AND o.processDefinition.id = :pdid", params, this));
		if (absenceRuleGot == null) {
			absenceRuleGot = EntityHelper.createBasicEntity(AbsenceRule.class, idUserGot.toString(), this, logger);
		}
		absenceRuleGot.setRuleOwner(entityManager.find(User.class, idUserGot));
		absenceRuleGot.setRepresentative(idRepresentativeGot != null?entityManager.find(User.class, idRepresentativeGot):null);
		absenceRuleGot.setProcessDefinition(pdGot);
		return entityManager.merge(absenceRuleGot);
	}

	@WebMethod
	public List<Absence> getAllAbsencesOfUser(Long idUserGot) {
		// Returns every absence of the user, past, current and future.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("absentUserId", idUserGot);
		Query q = QueryHelper.createQuery("SELECT o FROM "+ Absence.class.getName()
				 +" o WHERE o.absentUser.id = :absentUserId", params, this);
		return q.getResultList();
	}

	/**
	 * @see IdentityManager#getRepresentativeForProcessDefinitionAndUser(java.lang.Long,
	 *      java.lang.String)
	 */
	@WebMethod
	public User getRepresentativeForProcessDefinitionAndUser(Long idUserGot, String processDefinitionName) {
		// Matches the rule by process definition name rather than id. When no representative is
		// found, the default from the owner's system configuration is used.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", idUserGot);
		params.put("processDefinitionName", processDefinitionName);

		Query q = QueryHelper.createQuery("SELECT o.representative FROM "
				+ AbsenceRule.class.getName()
				+ " o WHERE o.ruleOwner.id = :ownerId AND o.processDefinition.name = :processDefinitionName ", params, this);
		User representative = (User) QueryHelper.getSingleResult(q);
		
		if (representative == null) {
			User ruleOwner = entityManager.find(User.class, idUserGot);
			representative = ruleOwner.getSystemConfiguration().getDefaultRepresentative();
		}
		
		return representative;
		
	}
	
	/**
	 * Returns the absence of the user that is active today, or null.
	 */
	@WebMethod
	public Absence getCurrentAbsence(Long idUserGot) {
		Absence res = null;
		
		// The formatter is used only for the debug line.
		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");

		logger.debug("getCurrentAbsence on " + formater.format( new Date(System.currentTimeMillis()) ) );
		
		// Active means started on or before today and either open-ended or ending today or later.
		// With several active absences, the first row is returned.
		List<Absence> absences = QueryHelper.performeSimpleCachedQuery("SELECT o FROM "+ Absence.class.getName() 
				+" o WHERE o.absentUser = " + idUserGot + " AND o.absentFrom <= current_date() AND (o.absentTo IS null OR o.absentTo >= current_date())",
				entityManager);
		
		if ((absences != null) && (absences.size() > 0)) {
			res = absences.get(0);
			
			logger.info("Absence is " + res.getAbsentUser() + " from " + res.getAbsentFrom().getTimeInMillis() + " to "
					+ (res.getAbsentTo() != null ? res.getAbsentTo().getTimeInMillis() : null));
		} else {
			logger.debug("Absence is null");
		}
		
		return res;
	}


	@WebMethod
	public List<AbsenceRule> getAllAbsencRulesOfUser(Long idUserGot) {
		// Returns every rule owned by the user, for all process definitions.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ownerId", idUserGot);
		Query q = QueryHelper.createQuery("SELECT o FROM "+ AbsenceRule.class.getName()
				 +" o WHERE o.ruleOwner.id = :ownerId ", params, this);
		return q.getResultList();
	}

	/**
	 * @see IdentityManager#getAllActiveUsers()
	 */
	@Override
	@WebMethod
	public List<User> getAllActiveUsers() {
		// Delegates to IdentityHelper, scoped to the caller's client.
		return IdentityHelper.getAllActiveUsers(getCurrentClient(), this);
	}
	

	@WebMethod
	public Membership findMembershipByGroupAndUser( IdentityComposite group , User user ) {
		// Matches by group name, user name and the group's client rather than by ids, and returns
		// at most one membership.
		Query q = entityManager.createQuery("SELECT o FROM "+ Membership.class.getName() +" o WHERE o.parent.name = :groupName AND o.user.name = :userName AND o.client = :client");
		q.setParameter("userName",user.getName());
		q.setParameter("groupName",group.getName());
		q.setParameter("client", group.getClient());
		
		q.setMaxResults(1);
		
		return (Membership) QueryHelper.getSingleResult(q);
	}

	/**
	 * @throws NamingException 
	 * 
	 * @see IdentityManager#createUsersAndGroupFromBaseGroup(java.lang.String, java.lang.Integer, java.lang.Integer, java.lang.Integer)
	 */
	@WebMethod(exclude=true)
	@RolesAllowed( {"administrator", "timer"} )
	public List<Group> createUsersAndGroupFromBaseGroup(String strBaseDN, Integer maximumMembers, Integer limit, Integer offset) throws NamingException {
		
		// Only the base DN and maximumMembers are passed on to the LDAP import.
		return SimpleLdapHelper.importGroupsWithMembers(this,entityManager,strBaseDN, maximumMembers);
	}
	
	/**
	 * @throws NamingException 
	 * 
	 * @see IdentityManager#createUsersFromLdapGroup(java.lang.String, java.lang.String, java.lang.Integer, java.lang.Integer)
	 */
	@WebMethod(exclude=true)
	@RolesAllowed( {"administrator", "timer"} )
	public Group createUsersFromLdapGroup(String strBaseDN, String role, Integer batchSize, Integer offset) throws NamingException {
		// The base DN and role are passed on to the LDAP import; batchSize and offset are not
		// used.
		return SimpleLdapHelper.importSingleGroup(this,entityManager,strBaseDN,role);
	}
	
	
	/**
	 *  Cache of roles, keyed by client id and role name.
	 */
	private static Map<String, Role> roleMap = new ConcurrentHashMap<String, Role>();
	// Uses the caller's client.
	@WebMethod(exclude=true)
	public Role getRoleByName( String strRoleName ) {
		return getRoleByName(strRoleName, getCurrentClient());
	}
	
	@WebMethod(exclude=true)
	public Role getRoleByName(String strRoleName,Client client){
		// The key is client id, a comma and the role name, for example "7,member". client must not
		// be null.
		String roleClientKey = client.getId() +","+ strRoleName;
		Role role = roleMap.get(roleClientKey);
		if (role != null){
			// A cached role is re-read by id, so the caller gets an instance managed by this
			// persistence context. If it no longer exists, the query below runs and replaces the
			// cache entry.
			role = entityManager.find(Role.class, role.getId());
		}
		if (role == null){
			try {
				role = (Role) QueryHelper.performeSimpleQuery("SELECT role FROM Role role WHERE role.name = :role AND role.client = :currentClient", 
						new QueryParameter[]{new QueryParameter("role",strRoleName),new QueryParameter("currentClient",client)}, 
						entityManager)
						 .get(0);
				// The cache is static and shared by all bean instances. When no row matches,
				// get(0) throws, the warning is logged, null is returned and nothing is cached.
				roleMap.put(roleClientKey, role);
			} catch (Exception e) {
				logger.warn("Found no role with name: " +strRoleName+ " for client: " + client);
			} 
		}
		return role;
	}

	/**
	 * @see IdentityManager#getUsersFromGroupWithGroupindicator(String strSearchGroupNameGot, String strGroupNameGot)
	 */
	@WebMethod
	public List<WSEntity> getUsersFromGroupWithGroupindicator(String strSearchGroupNameGot, final String strGroupNameGot) {
		// Marks each non-blocked user of the searched group with a true or false flag for each
		// group in the semicolon-separated list, plus the membership id where true. For "A;B" and
		// a user only in A, the entity gets group_A=true, groupMembershipId_A and group_B=false.
		List<WSEntity> list = new ArrayList<WSEntity>();
		
		Group group = getGroupByName(strSearchGroupNameGot);
		List<User> listUser = IdentityHelper.getUserForGroup(group, this); 

		String arrGroups[] = new String[1];
		if (strGroupNameGot.contains(";")) {
			arrGroups = strGroupNameGot.split(";");
		} else {
			arrGroups[0] = strGroupNameGot;
		}
		
		for (User user : listUser) {
			if ( !user.isBlocked() ) {
				User sUser = user;
				WSEntity entity = EntityHelper.convertEntityToWSDao(sUser, logger);
				List<Group> groups = getGroupsByUser(((BasicEntity)sUser).getId());
				
				String strGroups = "";
				for (Group groupSingle : groups) {
					for (int i = 0; i < arrGroups.length; i++) {
						// Group names are compared without regard to case, but the property keys
						// use the spelling from the request.
						if (groupSingle.getName().equalsIgnoreCase(arrGroups[i])) {
							if (strGroups.contains(arrGroups[i]) == false) {
								Membership mem = findMembershipByGroupAndUser(groupSingle,user);
								strGroups = strGroups + arrGroups[i] + ";";
								entity.addPropertie("group_" + arrGroups[i], "true");
								entity.addPropertie("groupMembershipId_" + arrGroups[i], mem.getId());
							}
						}
					}
				}
				for (int i = 0; i < arrGroups.length; i++) {
					if (strGroups.contains(arrGroups[i]) == false) {
						entity.addPropertie("group_" + arrGroups[i], "false");
					}
				}
				
				list.add(entity);
			}
		}
		return list;
	}
	
	
	/**
	 * @see IdentityManager#getUserByRoleAndClient(Client, String)
	 */
	@WebMethod
	public List<User> getUserByRoleAndClient(Client client, String strRoleGot) {
		User user = null;
		Query query = null;

		if (strRoleGot != null && !strRoleGot.equalsIgnoreCase("")) {
			// Returns every user of the client that holds a role with this exact name. A null or
			// empty role name throws LoomException instead.
			query = entityManager.createQuery("select user from "+ User.class.getName() +" user inner join user.roles role where role.name = :strRoleGot and user.client = :clientGot");
			query.setParameter("strRoleGot", strRoleGot);
			query.setParameter("clientGot", client);
	
			return query.getResultList();
		} else {
			throw new LoomException("Null or empty role name for getUserByRoleAndClient");
		}
	}
		
}
