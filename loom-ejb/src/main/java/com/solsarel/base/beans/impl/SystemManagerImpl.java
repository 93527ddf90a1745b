/*
 * Provides a stateless SOAP service for system administration, spread across several areas:
 * administration trees, client provisioning, label properties, per-user GUI settings and system
 * checks. createClient builds a new client in a fixed order: the client, its profile, an admin
 * user, a calendar profile, a folder and named roles. It then calls createSystemUsers, whose
 * getRole lookups find those roles by name within the client. Label reads merge the rows of the
 * client named "super" with the current client's rows, and those merges feed export, import and
 * the generated JavaScript language file. All persistence goes through the one injected
 * entityManager, and identityManager supplies the current client, user and profiles that most
 * methods act on.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.LookupManager;
import com.solsarel.base.beans.SystemManager;
import com.solsarel.base.entities.Folder;
import com.solsarel.base.entities.LabelProperty;
import com.solsarel.base.entities.Lookup;
import com.solsarel.base.entities.LookupGroup;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.Holiday;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.SystemConfigurationProperty;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.identity.entities.UserProfileInterface;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.mail.dto.ServerConfigDto;
import com.solsarel.portal.entities.Gadget;
import com.solsarel.portal.entities.GadgetAllocation;
import com.solsarel.portal.entities.PortalProfile;
import com.solsarel.portal.entities.PortalTab;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.DtoHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.LinkHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.query.QueryParameter;
import com.solsarel.util.security.MD5Helper;
import com.solsarel.util.tree.TreeNode;
import com.solsarel.util.webservice.WSEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;
import org.jboss.ejb3.annotation.SecurityDomain;

@WebService(name = "SystemManager", targetNamespace = "http://www.vendor.example/SystemManager", portName = "SystemManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({ UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class })
@PermitAll
public class SystemManagerImpl implements SystemManager {
	
	public static final String CLIENT_EMAIL_SUFFIX = ".clients.example";
	
	// Lowercasing the prefix gives "sys.timer". createSystemUsers uses this name both to create
	// the user and to test whether it already exists.
	public static final String DEFAULT_TIMER_USER = "SYS."
			.toLowerCase() + "timer";

	public static final String DEFAULT_SYSTEM_USER = "System";
	
	public static final String DEFAULT_ENGINE_USER = "SYS."
			.toLowerCase() + "engine";

	// Evaluates to "sys.starter", the user that createSystemUsers gives the "starter" role.
	public static final String DEFAULT_STARTER_USER = "SYS."
			.toLowerCase() + "starter";

	// Evaluates to "sys.support". This is the support user that createSystemUsers returns and adds
	// to the admin group.
	public static final String DEFAULT_SUPPORT_USER = "SYS."
			.toLowerCase() + "support";

	// Evaluates to "sys.administration", the name of the group created and checked in
	// createSystemUsers.
	public static final String DEFAULT_ADMIN_GROUP = "SYS."
			.toLowerCase() + "administration";
	
    private Log logger = LogFactory.getLog(getClass());
	// Source of the current client, user and profiles, and creator of users and groups; nearly
	// every method here depends on it.
	private @EJB
    IdentityManager identityManager;
	// Used only by sendTestEmail to send mail directly with an explicit server configuration.
	private @EJB
    LoomEmailManager loomEmailManager;
	// Used only in getPropertyTree to build lookup-group and lookup subtrees.
	private @EJB
	LookupManager lookupManager;
	private @EJB
	GenericEntityManager genericEntityManager;

	// Handed to QueryHelper.createQuery by the label-property queries.
	@Resource
    private WebServiceContext wsContext;
	private SessionFactory sessionFactory;
	// Used for the isCallerInRole checks in createSystemUsers and
	// getRealSystemConfigurationByIdentity.
	@Resource
    private SessionContext sessionContext;
	
    // Written into the label file as the "_numberformat" entry for Number labels that have no
    // expression or only ".*".
    private static final String strSTANDARDNUMBERFORMAT="#,#";
	// Written into the label file as the "_dateformat" entry, and lowercased as a hint in the
	// label text, for Date labels without an expression.
	private static final String strSTANDARDDATEFORMAT="d.M.YYYY  H:m";
    // Serves as the super client's name, as the name of the role given to the super admin, and as
    // the role tested by isCallerInRole in createSystemUsers.
    private static final String strDEFAULT_THEME = "super";
	// All persists and merges here join the calling method's container transaction, so the
	// entities created by one createClient call are committed or rolled back together.
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	private Map<String, List<Class>> mapClassesInheritance;
	
	@Override
	@WebMethod
	public List<WSEntity> getLookupPropertiesForEntity(String strEntityNameGot) {
		return null;
	}

	// Routes a class name, matched case-insensitively against simple names and their plural "s"
	// form, to a tree source. Identity-related names go to identityManager with the name and id
	// unchanged. Gadget(s) and Holiday return null. Any other value, null included, gets
	// identityManager's tree for (null, null).
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public TreeNode getSystemAdministrationTree(String strClassName, Long entityIdGot) {
		
		TreeNode root = null;
		// For example "users" matches User plus "s" ignoring case. A null strClassName makes every
		// equalsIgnoreCase false, so null falls through to the final else.
		if((User.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)
			|| User.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| Client.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| Group.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| (Group.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)
			|| Role.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| (Role.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)
			|| Membership.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| PortalProfile.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| PortalTab.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| CalendarProfil.class.getSimpleName().equalsIgnoreCase(strClassName)
			|| GadgetAllocation.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			root = identityManager.getIdentityTree(strClassName, entityIdGot);
		} else if((Gadget.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)
				|| Gadget.class.getSimpleName().equalsIgnoreCase(strClassName)
				|| Holiday.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			// gadgets and holidays have no tree
		} else {
			root = identityManager.getIdentityTree(null, null);
		}
		return root;
    }
	
	@Override
	@WebMethod
	public List<WSEntity> getSystemEntities() {
		return null;
	}
	
	// Chooses among four cases by class name and id. An empty name, null or "root" builds a meta
	// root. Lookup names with an id other than -1 go to lookupManager. "LabelPropertys" wraps the
	// managed-entity tree under a header node. Any other name with id -1 returns the
	// managed-entity tree itself. Everything else returns null. entityIdGot must be non-null
	// unless the name is null, empty, "root" or "LabelPropertys", because the later branches unbox
	// it.
	@Override
	@WebMethod
    @RolesAllowed({"administrator"})
	public TreeNode getPropertyTree(String strClassNameGot, Long entityIdGot) {
		TreeNode node = null;
		// A null test comes first, so the equalsIgnoreCase calls never run on a null name.
		if(strClassNameGot  == null || strClassNameGot.equalsIgnoreCase("") || strClassNameGot.equalsIgnoreCase("root")) {
			node = new TreeNode();
			node.setType("root");
			node.setName("root");
			node.setImage("root.png");
			node.setId(new Long(0));
			// Marks the root as a meta node rather than an entity row; its id 0 is therefore not a
			// database id.
			node.setMeta(true);
			
			TreeNode nodeLookupGroups = new TreeNode();
			nodeLookupGroups.setType(LookupGroup.class.getSimpleName() + "s");
			nodeLookupGroups.setName(LookupGroup.class.getSimpleName() + "s");
			nodeLookupGroups.setImage(LookupGroup.class.getSimpleName() + "s.gif");
			nodeLookupGroups.setId(new Long(0));
			nodeLookupGroups.setMeta(true);
			
			// The root gets the LookupGroups meta node as a child, and clicks on that node come
			// back with name "LookupGroups".
			node.addChild(nodeLookupGroups);
			
			TreeNode nodeProperties = new TreeNode();
			nodeProperties.setType(LabelProperty.class.getSimpleName() + "s");
			nodeProperties.setName(LabelProperty.class.getSimpleName() + "s");
			nodeProperties.setImage(LabelProperty.class.getSimpleName() + "s.gif");
			nodeProperties.setId(new Long(0));
		} else if(((LookupGroup.class.getSimpleName() + "s").equalsIgnoreCase(strClassNameGot)
				|| LookupGroup.class.getSimpleName().equalsIgnoreCase(strClassNameGot)
				|| Lookup.class.getSimpleName().equalsIgnoreCase(strClassNameGot))
				&& entityIdGot.longValue() != -1) {
			// Both the plural and the singular lookup-group names, and "Lookup", are passed
			// through as-is. lookupManager decides what each name and id expand to.
			node = lookupManager.getLookupTree(strClassNameGot, entityIdGot);
		} else if ((LabelProperty.class.getSimpleName() + "s").equalsIgnoreCase(strClassNameGot)) {	
			node = new TreeNode();
			node.setType(LabelProperty.class.getSimpleName() + "s");
			node.setName(LabelProperty.class.getSimpleName() + "s");
			node.setImage(LabelProperty.class.getSimpleName() + "s.gif");
			node.setId(new Long(0));
			
			// getManagedEntityTree maps "LabelPropertys" to BasicEntityImpl. The header's only
			// child is therefore the BasicEntityImpl node with its direct managed subclasses.
			node.addChild(getManagedEntityTree(strClassNameGot, entityIdGot));
		} else if(entityIdGot.longValue() == -1) {
			// Reached for any other class name whose id is -1, meaning a click on a managed-entity
			// node, which expands to that class's direct subclasses.
			node = getManagedEntityTree(strClassNameGot, entityIdGot);
		}
		return node;
	}
	
	// Builds a node for one class simple name, with one level of children for its direct managed
	// subclasses taken from getManagedEntityMap. Every node gets id -1, so a click on a child sent
	// back to getPropertyTree is routed here again to expand the next level.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public TreeNode getManagedEntityTree(String strClassNameGot, Long entityIdGot) {
		// Null, empty or the "LabelPropertys" header all mean the base entity class, which makes
		// the whole managed hierarchy reachable from its root.
		if(strClassNameGot == null 
				|| strClassNameGot.equalsIgnoreCase("")
				|| strClassNameGot.equalsIgnoreCase(LabelProperty.class.getSimpleName() + "s")) {
			strClassNameGot = BasicEntityImpl.class.getSimpleName();
		}
		
		TreeNode node = new TreeNode();
		node.setName(strClassNameGot);
		node.setType(strClassNameGot);
		node.setImage(strClassNameGot + ".png");
		node.setId(new Long(-1));
		
		// Only the base-class node offers import and export of properties; subclass nodes get the
		// shorter menu.
		if(BasicEntityImpl.class.getSimpleName().equalsIgnoreCase(strClassNameGot)) {
			node.setContextmenu("properties,getProperties,importProperties,exportProperties");
		} else {
			node.setContextmenu("properties,getProperties");
		}
		
		// The map is keyed by the superclass's simple name. A class with no managed subclasses
		// gets null and its node stays a leaf.
		List<Class> myList = getManagedEntityMap().get(strClassNameGot);
		if(myList != null) {
			for(Class entityClass : myList) {
				TreeNode subClassNode = new TreeNode();
				subClassNode.setName(entityClass.getSimpleName());
				subClassNode.setType(entityClass.getSimpleName());
				subClassNode.setImage(entityClass.getSimpleName() + ".png");
				subClassNode.setId(new Long(-1));
				subClassNode.setContextmenu("properties,getProperties");
				
				node.addChild(subClassNode);
				
			}
			
		}
		
		return node;
	}

	// Creates the client named "super" through createClient, so calling it a second time throws
	// the "already exists" LoomException. It then adds a "super" role at system level 2 to both
	// the client and its admin user. Finally it replaces that admin's password with the
	// "initpass-super-admin" configuration value.
	@Override
	@WebMethod
	@RolesAllowed({"super"})
	public Client createSuperClient() {
		Client client = createClient("super");
		// The role is created with the client's creation user, which createClient set to the
		// generated admin.
		Role roleSuper = EntityHelper.createBasicEntity(Role.class, strDEFAULT_THEME, client,
				client.getCreationUser(), logger);
		roleSuper.setSystemIdentity(2);
		entityManager.persist(roleSuper);
		// The collection may be null on a fresh entity, hence the guard before adding.
		Set<Role> rolesSuperClient = client.getRoles();
		if(rolesSuperClient == null) {
			rolesSuperClient = new HashSet<Role>();
		}
		rolesSuperClient.add(roleSuper);
		client.setRoles(rolesSuperClient);

		// The creation user of the new client is the "admin" user made in createClient, so this
		// grants the super role to that account.
		User superAdmin = client.getCreationUser();
		Set<Role> rolesSuperAdmin = superAdmin.getRoles();
		if(rolesSuperAdmin == null) {
			rolesSuperAdmin = new HashSet<Role>();
		}
		rolesSuperAdmin.add(roleSuper);
		superAdmin.setRoles(rolesSuperAdmin);
		superAdmin.setPassword(DefaultConfiguration.getPropertyValue("initpass-super-admin"));

		return client;
    }

	@Override
	@WebMethod
	@RolesAllowed({"super"})
	public void reinitSuperLabels() {
	}
	
	// Provisions a complete client. The name must be at least 2 characters from letters, digits,
	// "." and "-": "acme-1" passes, while "a" or "my client" throws. A null name throws at
	// matches. An existing client with the same name makes the method throw at the else below,
	// before anything is persisted.
	@Override
	@WebMethod 
	@RolesAllowed({"super"})
    public Client createClient(String strClientName) {
		Client client = null;
		boolean validClientName = strClientName.matches("^([a-zA-Z0-9-\\.]{2,})$"); 
		if(!validClientName) {
			throw new LoomException("Clientname " + strClientName + " is not a valid name. Permitted characters are: A-Z, a-z, 0-9, \".\" and \"-\"");
		}
		// Logged at warn level, so client creation shows up in logs even with info disabled.
		logger.warn("create client: " + strClientName);
		// Check
		Query query = entityManager.createQuery("select o from "
				+ Client.class.getName() + " o where o.name = :nameGot");
		query.setParameter("nameGot", strClientName);
		List list = query.getResultList();
    	if (list.size() == 0) {
			Calendar creationDate = Calendar.getInstance();
			// create client with a generated unique discriminator constraint
			client = EntityHelper.createBasicEntity(Client.class, strClientName, identityManager, logger);
			client.setPriority(new Long(0));
			// Each discriminator value is a random UUID joined to the current milliseconds by "_",
			// so every entity created here gets its own value.
			client.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
            // The client is its own owning client, so client-scoped queries see the client entity
            // too.
            client.setClient(client);
			
			// Creation and modification users are cleared here because the administrator who will
			// own these rows does not exist yet. They are filled in below once that user is
			// created.
			client.setCreationUser(null);
			client.setLastModificationUser(null);
			entityManager.persist(client);
			
			ClientProfile clientProfile = EntityHelper.createBasicEntity(ClientProfile.class, strClientName,
					identityManager, logger);
			clientProfile.setSupportContact("");
			clientProfile.setCreationUser(null);
			clientProfile.setLastModificationUser(null);
			// Ordinary clients copy theme, OEM name, environment, slogan and logo link from the
			// caller's own client profile. The super client, which has no parent to copy from,
			// takes them from DefaultConfiguration with "" as the fallback.
			if(!client.getName().equalsIgnoreCase(strDEFAULT_THEME)) {
				clientProfile.setTheme(identityManager.getCurrentClientProfile().getTheme());
				clientProfile.setOemName(identityManager.getCurrentClientProfile().getOemName());
				clientProfile.setEnvironment(identityManager.getCurrentClientProfile().getEnvironment());
				clientProfile.setClientSlogan(identityManager.getCurrentClientProfile().getClientSlogan());
				clientProfile.setLinkManufacturerLogo(identityManager.getCurrentClientProfile().getLinkManufacturerLogo());
			} else {
				clientProfile.setTheme(DefaultConfiguration.getPropertyValue("theme", ""));
				clientProfile.setOemName(DefaultConfiguration.getPropertyValue("oem-name", ""));
				clientProfile.setEnvironment(DefaultConfiguration.getPropertyValue("environment", ""));
				clientProfile.setClientSlogan(DefaultConfiguration.getPropertyValue("client-slogan", ""));
				clientProfile.setLinkManufacturerLogo(DefaultConfiguration.getPropertyValue("manufacturer", ""));
			}

			entityManager.persist(clientProfile);

			// Both sides of the client–profile association are set so the in-memory graph is
			// consistent before the next flush.
			client.setClientProfile(clientProfile);
			clientProfile.setClient(client);

			// create initial User
			String strUserAdministratorName = "admin";
			String strUsersAdministratorEmail = strUserAdministratorName + "@" +  strClientName + CLIENT_EMAIL_SUFFIX;

			// The language comes from the freshly created profile. A null creation user is passed
			// because no user of this client exists yet; the admin becomes its own creator below.
			User userAdministrator = identityManager.createUser(strUserAdministratorName,
					strUsersAdministratorEmail,
					DefaultConfiguration.getPropertyValue("initpass-x-admin"),
					client.getClientProfile().getDefaultLanguage(),
					false,
                    client, null);
			userAdministrator.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");

			entityManager.persist(userAdministrator);
			// Set on the admin and on each generated system user, so these accounts log in with
			// their local password.
			userAdministrator.getUserProfile().setIgnoreLDAPAuthentification(true);
			userAdministrator.setName(strUserAdministratorName);
			userAdministrator.setNamelast(strUserAdministratorName);
			// The admin is recorded as its own creator, closing the gap left by the null creator
			// above.
			userAdministrator.setCreationUser(userAdministrator);
			userAdministrator.setLastModificationUser(userAdministrator);
			userAdministrator.setBlocked(false);
			userAdministrator.setConfirmed(true);

			client.setCreationUser(userAdministrator);
			client.setLastModificationUser(userAdministrator);
			clientProfile.setCreationUser(userAdministrator);
			clientProfile.setLastModificationUser(userAdministrator);

			// The profile is persisted first and filled afterwards. The later changes are still
			// written because the entity is managed, and the second persist on an already managed
			// entity has no further effect.
			CalendarProfil calProfil = new CalendarProfil(CalendarProfil.iDEFAULT_PARAMETER);
			entityManager.persist(calProfil);
			calProfil.setDayFormat("dd.MM.yyyy");
			calProfil.setHourFormat("HH:mm");
			calProfil.setClient(client);
			calProfil.setCreationTimeStamp(creationDate);
			calProfil.setCreationUser(userAdministrator);
			calProfil.setLastModificationTimeStamp(creationDate);
			calProfil.setLastModificationUser(userAdministrator);
			calProfil.setName(strClientName);
			entityManager.persist(calProfil);
			calProfil.setClient(client);

			// create identity folder
			Folder clientFolder = EntityHelper.createFolderForBasicEntity(client, entityManager, logger);

			clientFolder.setCreationUser(userAdministrator);
			clientFolder.setLastModificationUser(userAdministrator);
			calProfil.setCreationUser(userAdministrator);
			calProfil.setLastModificationUser(userAdministrator);
			// Writes the client, profile, admin, calendar profile and folder before the roles are
			// created, so their rows exist for the roles to reference.
			entityManager.flush();

			// create the system roles
            Role roleAdministrator = EntityHelper.createBasicEntity(Role.class, "administrator", client,
                    userAdministrator, logger);
			roleAdministrator.setSystemIdentity(2);
			roleAdministrator.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleAdministrator);

			Role roleStarter = EntityHelper.createBasicEntity(Role.class, "starter", client, userAdministrator, logger);
			roleStarter.setSystemIdentity(2);
			roleStarter.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleStarter);
			
			Role roleMember = EntityHelper.createBasicEntity(Role.class, "member", client, userAdministrator, logger);
			roleMember.setSystemIdentity(2);
			roleMember.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleMember);
			
			Role roleGuest = EntityHelper.createBasicEntity(Role.class, "guest", client, userAdministrator, logger);
			roleGuest.setSystemIdentity(2);
			roleGuest.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleGuest);
			
			Role roleProcessManager = EntityHelper.createBasicEntity(Role.class, "processmanager", client, userAdministrator, logger);
			roleProcessManager.setSystemIdentity(2);
			roleProcessManager.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleProcessManager);

			Role roleDeployer = EntityHelper.createBasicEntity(Role.class, "deployer", client, userAdministrator, logger);
			roleDeployer.setSystemIdentity(2);
			roleDeployer.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleDeployer);
			
			Role roleProcessDesigner = EntityHelper.createBasicEntity(Role.class, "processdesigner", client, userAdministrator, logger);
			roleProcessDesigner.setSystemIdentity(2);
			roleProcessDesigner.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(roleProcessDesigner);

			Role roleRulesAdministrator = EntityHelper.createBasicEntity(Role.class, "rulesadministrator", client,
					userAdministrator, logger);
			roleRulesAdministrator.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			roleRulesAdministrator.setSystemIdentity(2);
			entityManager.persist(roleRulesAdministrator);

			Role teamManager = EntityHelper.createBasicEntity(Role.class, "team-manager", client,
					userAdministrator, logger);
			// team-manager is the only system role created here with level 1 instead of 2.
			teamManager.setSystemIdentity(1);
			teamManager.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(teamManager);
			
			Role resourceManager = EntityHelper.createBasicEntity(Role.class, "resource-manager", client,
					userAdministrator, logger);
			resourceManager.setSystemIdentity(2);
			resourceManager.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(resourceManager);
			
			Role smartFormDesigner = EntityHelper.createBasicEntity(Role.class, "smartform-designer", client,
					userAdministrator, logger);
			smartFormDesigner.setSystemIdentity(2);
			smartFormDesigner.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(smartFormDesigner);
			
			Role smartFormArchitect = EntityHelper.createBasicEntity(Role.class, "smartform-architect", client,
					userAdministrator, logger);
			smartFormArchitect.setSystemIdentity(2);
			smartFormArchitect.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(smartFormArchitect);
			
			Role smartFormExpert = EntityHelper.createBasicEntity(Role.class, "smartform-expert", client,
					userAdministrator, logger);
			smartFormExpert.setSystemIdentity(2);
			smartFormExpert.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(smartFormExpert);
			
			Role timer = EntityHelper.createBasicEntity(Role.class, "timer", client,
					userAdministrator, logger);
			timer.setSystemIdentity(2);
			timer.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(timer);
			
			Role dashAdmin = EntityHelper.createBasicEntity(Role.class, "dashboard-admin", client,
					userAdministrator, logger);
			dashAdmin.setSystemIdentity(2);
			dashAdmin.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(dashAdmin);
			
			Role dashManager = EntityHelper.createBasicEntity(Role.class, "dashboard-manager", client,
					userAdministrator, logger);
			dashManager.setSystemIdentity(2);
			dashManager.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(dashManager);
			
			Role dashUser = EntityHelper.createBasicEntity(Role.class, "dashboard-user", client,
					userAdministrator, logger);
			dashUser.setSystemIdentity(2);
			dashUser.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(dashUser);
			
			// Makes sure every role row is written before the role-name queries inside
			// createSystemUsers run.
			entityManager.flush();
			
			// The call goes directly on this instance, not through the container proxy, so the
			// @RolesAllowed("super") on that method is not applied here. The admin is passed as
			// creator and is added to the admin group.
			createSystemUsers(client, userAdministrator);

			// The initial admin ends up with administrator, member and resource-manager; the
			// support user gets a wider set in createSystemUsers.
			Set<Role> rolesAdministrator = userAdministrator.getRoles();
			if(rolesAdministrator == null) {
				rolesAdministrator = new HashSet<Role>();
			}
			rolesAdministrator.add(roleAdministrator);
			rolesAdministrator.add(roleMember);
			rolesAdministrator.add(resourceManager);
			userAdministrator.setRoles(rolesAdministrator);
			
			// The calendar profile is attached to the client last. Until then only calProfil
			// pointed to the client.
			client.setCalendarProfil(calProfil);
			
    	} else {
    		// Raised when the duplicate check found a client with this name; nothing was created
    		// in that case.
    		throw new LoomException("Client " + strClientName + " already exists!");
    	}
        return client;
    }

	// Runs the provisioning below for the caller's client, with the caller as creator and
	// admin-group member.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public void createSystemUsers() {
		createSystemUsers(identityManager.getCurrentClient(), identityManager.getCurrentUser());
	}

	// Creates the timer, starter and support users and the admin group for the given client. Each
	// step runs either when the caller is in the "super" role or when identityManager finds no
	// user or group of that name. Missing roles are created on the fly by getRole. The support
	// user is returned, whether it was just created or already existed.
	@WebMethod(exclude = true)
	@RolesAllowed({"super"})
	public User createSystemUsers(Client client, User creationUser) {
		// All generated users share the client's default language.
		Locale localeLanguage = client.getClientProfile().getDefaultLanguage();

		// A caller in the "super" role recreates all four identities even if they already exist.
		boolean isCallFromSuperClient = sessionContext.isCallerInRole(strDEFAULT_THEME);

		// create timer user
        if(isCallFromSuperClient || identityManager.getUserByName(DEFAULT_TIMER_USER) == null) {
			User userTimer = identityManager.createUser(DEFAULT_TIMER_USER,
                    DEFAULT_TIMER_USER + "@" + client.getName() + CLIENT_EMAIL_SUFFIX,
					DefaultConfiguration.getPropertyValue("timer-user-password"), localeLanguage, false, client,
					creationUser);
			userTimer.setSystemIdentity(2);
			userTimer.setBlocked(false);
			userTimer.setConfirmed(true);
			userTimer.setNamelast(DEFAULT_TIMER_USER);
			userTimer.getUserProfile().setIgnoreLDAPAuthentification(true);

			Set<Role> rolesTimer = userTimer.getRoles();
			if (rolesTimer == null) {
				rolesTimer = new HashSet<Role>();
			}
			// getRole returns the client's existing "timer" role, or creates one if it is missing.
			rolesTimer.add(getRole("timer", client));
			userTimer.setRoles(rolesTimer);
			entityManager.persist(userTimer);
		}

		// create starter user
		if(isCallFromSuperClient || identityManager.getUserByName(DEFAULT_STARTER_USER) == null) {
            User userExecution = identityManager.createUser(DEFAULT_STARTER_USER,
                    DEFAULT_STARTER_USER + "@" + client.getName() + CLIENT_EMAIL_SUFFIX,
                    "<system-user-password>", localeLanguage, false, client,
                    creationUser);
            userExecution.setSystemIdentity(2);
            userExecution.setBlocked(false);
			userExecution.setConfirmed(true);
			userExecution.setNamelast(DEFAULT_STARTER_USER);
			userExecution.getUserProfile().setIgnoreLDAPAuthentification(true);
            Set<Role> rolesExecution = userExecution.getRoles();
            if(rolesExecution == null) {
                rolesExecution = new HashSet<Role>();
            }
            // The starter user carries only the "starter" role.
            rolesExecution.add(getRole("starter", client));
            userExecution.setRoles(rolesExecution);
            entityManager.persist(userExecution);
		}

		// create support user
		User userSupport = identityManager.getUserByName(DEFAULT_SUPPORT_USER);
		if(isCallFromSuperClient || identityManager.getUserByName(DEFAULT_SUPPORT_USER) == null) {
			// The super client reads its support password from a separate configuration key; every
			// other client uses the shared key.
			String pw = DefaultConfiguration.getPropertyValue("initpass-x-sys.support");
			if(client.getName().equalsIgnoreCase(strDEFAULT_THEME)) {
				pw = DefaultConfiguration.getPropertyValue("initpass-super-sys.support");
			}

            userSupport = identityManager.createUser(DEFAULT_SUPPORT_USER,
                    DEFAULT_SUPPORT_USER + "@" + client.getName() + CLIENT_EMAIL_SUFFIX,
					pw,
					localeLanguage, false, client,
					creationUser);
			userSupport.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			userSupport.setNamelast(DEFAULT_SUPPORT_USER);
			userSupport.setBlocked(false);
			userSupport.setConfirmed(true);
			userSupport.getUserProfile().setIgnoreLDAPAuthentification(true);
			Set<Role> rolesSupport = userSupport.getRoles();
			if(rolesSupport == null) {
				rolesSupport = new HashSet<Role>();
			}
			// Nine roles are granted: administrator, deployer, processmanager, starter, member,
			// processdesigner, dashboard-admin, resource-manager and rulesadministrator. Each one
			// is looked up, or created, within this client.
			rolesSupport.add(getRole("administrator", client));
			rolesSupport.add(getRole("deployer", client));
			rolesSupport.add(getRole("processmanager", client));
			rolesSupport.add(getRole("starter", client));
			rolesSupport.add(getRole("member", client));
			rolesSupport.add(getRole("processdesigner", client));
			rolesSupport.add(getRole("dashboard-admin", client));
			rolesSupport.add(getRole("resource-manager", client));
			rolesSupport.add(getRole("rulesadministrator", client));

			userSupport.setRoles(rolesSupport);
			entityManager.persist(userSupport);

		}

		// create admin group
		if(isCallFromSuperClient || identityManager.getGroupByName(DEFAULT_ADMIN_GROUP) == null) {
			// The group belongs to the given client and is recorded as created by creationUser.
			Group groupAdmin = identityManager.createGroup(DEFAULT_ADMIN_GROUP, client, creationUser);
			groupAdmin.setSystemIdentity(2);
			// Flushed so the new group has its id before addIdentityToGroup receives
			// groupAdmin.getId().
			entityManager.flush();
			// add the user and the support user to this group
			identityManager.addIdentityToGroup(creationUser.getId(), groupAdmin.getId(), client, creationUser);

			identityManager.addIdentityToGroup(userSupport.getId(), groupAdmin.getId(), client, creationUser);

			entityManager.persist(groupAdmin);
			entityManager.flush();
		}

		return userSupport;
	}

	// The client must not be null here, because its creation user is read before the null fallback
	// in the three-argument version. That creation user becomes the creator of any role that has
	// to be created.
	@Override
	@WebMethod(exclude = true)
	public Role getRole(String roleName, Client client) {
		return getRole(roleName, client, client.getCreationUser());
	}
	
	// Gets or creates a role by exact name within a client. With no match, a new role is
	// persisted; with several matches, the first one returned wins. A null client is replaced by
	// the caller's current client.
	@WebMethod(exclude = true)
	public Role getRole(String roleName, Client client, User creationUser) {
		if(client == null) {
			client = identityManager.getCurrentClient();
		}
		Role role = null;
		// Roles are scoped by client, so two clients can each have an "administrator" role.
		List<Role> roles = QueryHelper.performeSimpleQuery("SELECT role FROM Role role WHERE role.name = :role AND role.client = :currentClient",
																new QueryParameter[] {
																	new QueryParameter("role", roleName),
																	new QueryParameter("currentClient", client)
																}, entityManager);
		if(roles.size() == 0) {
			role = EntityHelper.createBasicEntity(Role.class, roleName, client, creationUser, logger);
			role.setClient(client);
            role.setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_" + System.currentTimeMillis() + "");
			entityManager.persist(role);		
		} else {
			role = roles.get(0);
		}
		
		return role;
	}

	// Creates a role in the current client with the given system level. If a role of that name
	// already exists it is returned as it is, and its level is not changed. Only a role created
	// here receives systemIdentityLevel.
	@WebMethod
	public Role createRole(String roleName, int systemIdentityLevel) {
		Client client = identityManager.getCurrentClient();

		List<Role> roles = QueryHelper.performeSimpleQuery("SELECT role FROM Role role WHERE role.name = :role AND role.client = :currentClient",
				new QueryParameter[] {
						new QueryParameter("role", roleName),
						new QueryParameter("currentClient", client)
				}, entityManager);

		if(roles.size() > 0) {
			// no creation needed
			return roles.get(0);
		}
		Role role = getRole(roleName, client);
		role.setSystemIdentity(systemIdentityLevel);
		return role;
	}
	
	// Selects every Client through the Criteria API with no filter. setEnvironment relies on this
	// to reach every client.
	@Override
	@WebMethod
	@RolesAllowed({"super"})
    public List<Client> getAllClients() {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<Client> cq = cb.createQuery(Client.class);
		return entityManager.createQuery(cq.select(cq.from(Client.class))).getResultList();
    }
	
	// Returns the user-level part of an identity's configuration. It is allowed when the id is the
	// caller's own or the caller is an administrator. A client id returns an empty WSEntity, and a
	// null id fails at equals.
	@Override
	@WebMethod
	public WSEntity getRealSystemConfigurationByIdentity(Long idIdentityGot) {
		if(!idIdentityGot.equals(identityManager.getCurrentUser().getId())
				&& !sessionContext.isCallerInRole("administrator")) {
			throw new SecurityException("its not allowed to read the configuration of another user");
		}
		UserProfileInterface systemConfiguration = null;
		Identity identity = entityManager.find(Identity.class, idIdentityGot);
		// isAssignableFrom on the runtime class also accepts proxy or entity subclasses of Client
		// and User.
		if(Client.class.isAssignableFrom(identity.getClass())) {
			logger.info("DEPRECATED call for clientProfile");
			return new WSEntity();
		} else if(User.class.isAssignableFrom(identity.getClass())) {
			systemConfiguration = ((User) identity).getSystemConfiguration();
		}
		// The entity is converted to a generic property bag first, then the client-level keys are
		// stripped so that only user settings reach the caller.
		WSEntity wsEntity = EntityHelper.convertEntityToWSDao(systemConfiguration, logger);
		
		// remove client properties
		wsEntity.removeProperty("clientSlogan");
		wsEntity.removeProperty("debugLevel");
		wsEntity.removeProperty("defaultEmail");
		wsEntity.removeProperty("delegationExpression");
		wsEntity.removeProperty("dispositionNotificationTo");
		wsEntity.removeProperty("documentConnectorClass");
		wsEntity.removeProperty("documentVersioning");
		wsEntity.removeProperty("environment");
		wsEntity.removeProperty("exceptionProfiling");
		wsEntity.removeProperty("invocationProfiling");
		wsEntity.removeProperty("licenceKey");
		wsEntity.removeProperty("linkManufacturerLogo");
		wsEntity.removeProperty("maxClusterMemberCount");
		wsEntity.removeProperty("maxFileUploadSize");
		wsEntity.removeProperty("maxProcessCount");
		wsEntity.removeProperty("maxUserCount");
		wsEntity.removeProperty("smtpAuth");
		wsEntity.removeProperty("smtpHost");
		wsEntity.removeProperty("smtpPassword");
		wsEntity.removeProperty("smtpPort");
		wsEntity.removeProperty("smtpUser");
		wsEntity.removeProperty("startTLS");
		wsEntity.removeProperty("supportContact");
		wsEntity.removeProperty("theme");
		
		return wsEntity;
	}
	
	// Converts a client's profile to a WSEntity. An id that belongs to a non-client identity
	// leaves systemConfiguration null, and that null is what gets converted.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public WSEntity getClientProfileById(Long idIdentityGot) {
		SystemConfigurationInterface systemConfiguration = null;
		Identity identity = entityManager.find(Identity.class, idIdentityGot);
		if(Client.class.isAssignableFrom(identity.getClass())) {
			systemConfiguration = ((Client) identity).getClientProfile();			
		}
		return EntityHelper.convertEntityToWSDao(systemConfiguration, logger);
	}	
	
	// Groups every managed entity class under the simple name of its direct superclass, in a
	// TreeMap sorted by that name. If entities A and B both extend BasicEntityImpl, the entry is
	// "BasicEntityImpl" -> [A, B]. The map is built anew on each call from the entity manager's
	// metamodel.
	private Map<String, List<Class>> getManagedEntityMap() {
		 Map<String, List<Class>> mapClassesInheritance = null;
		 if(mapClassesInheritance == null) {
				mapClassesInheritance = new TreeMap<String, List<Class>>();
				
				for(Class<?> entityClass: EntityHelper.getAllManagedEntityClasses(entityManager)) {
					Class superClass = entityClass.getSuperclass();
					// Classes whose superclasses share a simple name but sit in different packages
					// end up in the same list.
					if(mapClassesInheritance.get(superClass.getSimpleName()) != null) {
						mapClassesInheritance.get(superClass.getSimpleName()).add(entityClass);
					} else {
						List<Class> listEntityClasses = new ArrayList<Class>();
						listEntityClasses.add(entityClass);
						mapClassesInheritance.put(superClass.getSimpleName(), listEntityClasses);
					}
				}	
			}
		 return mapClassesInheritance;
	 }

	// Reads the label properties of one entity for both the super client (matched by name) and the
	// current client (matched by entity), then merges them so the client's entries override the
	// super client's.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public List<LabelProperty> getLabelPropertiesForEntity(String strentityClassNameGot){
		
		Query query;
		query = QueryHelper.createQuery("select o from "
				+ LabelProperty.class.getName()
				+ " o where o.entityName = :entityName and o.client.name = :clientGot", this.wsContext,
				this.entityManager);
		query.setParameter("clientGot", strDEFAULT_THEME);
		query.setParameter("entityName", strentityClassNameGot);
		List<LabelProperty> propertiesSuper = query.getResultList();
		
		query = QueryHelper.createQuery("select o from "
				+ LabelProperty.class.getName()
				+ " o where o.entityName = :entityName and o.client = :clientGot", this.wsContext,
				this.entityManager);
		query.setParameter("clientGot", identityManager.getCurrentClient());
		query.setParameter("entityName", strentityClassNameGot);
		List<LabelProperty> propertiesClient = query.getResultList();
		
		return new ArrayList<LabelProperty>(mergeSuperClientLabelPropertyList(propertiesSuper, propertiesClient));		
	}
	
	// Loads all labels for the super client and for the current client. If either query fails at
	// execution, that side falls back to an empty list instead of failing. Only getResultList and
	// the second createQuery are guarded: an error while creating the first query still
	// propagates.
	@Override
	@WebMethod(exclude = true)
	public List<LabelProperty> getLables() {
		List<LabelProperty> propertiesSuper = null;
		List<LabelProperty> propertiesClient = null;
		Query query;
		query = QueryHelper.createQuery("select o from "
				+ LabelProperty.class.getName()
				+ " o where o.client.name = :clientGot", this.wsContext,
				this.entityManager);
		query.setParameter("clientGot", strDEFAULT_THEME);
		try {
			propertiesSuper = query.getResultList();
		} catch(Exception e) {
			propertiesSuper = new ArrayList<LabelProperty>();
		}
		
		try {
			query = QueryHelper.createQuery("select o from "
					+ LabelProperty.class.getName()
					+ " o where o.client = :clientGot", this.wsContext,
					this.entityManager);
			query.setParameter("clientGot", identityManager.getCurrentClient());
			propertiesClient = query.getResultList();
		} catch(Exception e) {
			propertiesClient = new ArrayList<LabelProperty>();
		}
		return new ArrayList<LabelProperty>(mergeSuperClientLabelPropertyList(propertiesSuper, propertiesClient));
	}
	
	// Same merge as getLables but without the fallback, so a query failure reaches the caller.
	// Export and import both build on this list.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public List<LabelProperty> getMyLabelProperties() {
		// superclient
		Query query;
		query = QueryHelper.createQuery("select o from "
				+ LabelProperty.class.getName()
				+ " o where o.client.name = :clientGot", this.wsContext,
				this.entityManager);
		query.setParameter("clientGot", strDEFAULT_THEME);
		List<LabelProperty> propertiesSuper = query.getResultList();
		
		query = QueryHelper.createQuery("select o from "
				+ LabelProperty.class.getName()
				+ " o where o.client = :clientGot", this.wsContext,
				this.entityManager);
		query.setParameter("clientGot", identityManager.getCurrentClient());
		List<LabelProperty> propertiesClient = query.getResultList();
		
		return new ArrayList<LabelProperty>(mergeSuperClientLabelPropertyList(propertiesSuper, propertiesClient));
	}

	// Keys are "entityName.name". Super labels are put first and client labels second, so for the
	// same key the client's label replaces the super one. For example, super "User.name"->"Name"
	// and client "User.name"->"Login" leave only the client entry. The result is a view of the
	// TreeMap's values in key order, which callers copy into a new list.
	private Collection<LabelProperty> mergeSuperClientLabelPropertyList(
			List<LabelProperty> superLabelsGot,
			List<LabelProperty> clientLabelsGot) {
		Map<String, LabelProperty> labelPropertyMap = new TreeMap<String, LabelProperty>();
		for(LabelProperty labelProperty : superLabelsGot) {
			labelPropertyMap.put(labelProperty.getEntityName() + "." + labelProperty.getName(), labelProperty);
		}	
		for(LabelProperty labelProperty : clientLabelsGot) {
			labelPropertyMap.put(labelProperty.getEntityName() + "." + labelProperty.getName(), labelProperty);
		}	
		return labelPropertyMap.values();
	}

	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public LabelProperty createLabelProperty() {
		// The empty name means the caller must set entity and name afterwards, as
		// importMyLabelProperties does.
		LabelProperty labelProperty = EntityHelper.createBasicEntity(LabelProperty.class, "", identityManager, logger);
		entityManager.persist(labelProperty);
		return labelProperty;
	}
	
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public LabelProperty createLabelPropertyWithEntity(String strLabelName) {
		// The parameter becomes the entity name, while the label's name stays "-" and its data
		// type "String".
		LabelProperty labelProperty = EntityHelper.createBasicEntity(LabelProperty.class, "-", identityManager, logger);
		labelProperty.setEntityName(strLabelName);
		labelProperty.setDataType("String");
		entityManager.persist(labelProperty);
		return labelProperty;
	}
	
	@Override
	@WebMethod(exclude=true)
	@RolesAllowed({"administrator"})
	public Map<String, String> exportMyLabelProperties(Locale localeGot) {
		// Each merged key appears once, so a client label that overrides a super label is exported
		// with the client's text for the locale.
		Map<String, String> map = new TreeMap<String, String>();
		for(LabelProperty labelProperty : getMyLabelProperties()) {
			map.put(labelProperty.getEntityName() + "." + labelProperty.getName(), labelProperty.getLabel(localeGot));
		}
		return map;
	}

	// Writes translations for one locale. Keys that match an existing merged label update that
	// label's text. Those labels include super-client rows wherever the client has no override, so
	// those rows are changed too. Matched keys are removed from the caller's map, so the map must
	// be mutable, and it is modified in place.
	@Override
	@WebMethod(exclude=true)
	@RolesAllowed({"administrator"})
	public void importMyLabelProperties(Map<String, String> mapLabelPropertiesGot, Locale localeGot) {
		for(LabelProperty labelProperty : getMyLabelProperties()) {
			String propertyName = labelProperty.getEntityName() + "." + labelProperty.getName();
			if(mapLabelPropertiesGot.containsKey(propertyName)) {
				labelProperty.setLabel(localeGot, mapLabelPropertiesGot.get(propertyName));
				mapLabelPropertiesGot.remove(propertyName);
			}
		}
		// Every key left unmatched becomes a new label via createLabelProperty.
		for(Map.Entry<String, String> entry : mapLabelPropertiesGot.entrySet()) {
			LabelProperty labelProperty = createLabelProperty();
			// The key is split at its first dot: "User.name" gives entity "User" and name "name",
			// "a.b.c" gives entity "a" and name "b.c", and a key with no dot sets only the name.
			int iSeparator = entry.getKey().indexOf('.');
			if(iSeparator > -1) {
				labelProperty.setEntityName(entry.getKey().substring(0, iSeparator));
				labelProperty.setName(entry.getKey().substring(iSeparator + 1));
			} else {
				labelProperty.setName(entry.getKey());
			}
			labelProperty.setLabel(localeGot, entry.getValue());
		}
	}
	
	// Changes a user's password. Users with systemIdentity > 0 are refused for everyone.
	// Administrators skip the old-password and identity checks; anyone else must supply the
	// correct old password and be the target user.
	@Override
	@WebMethod
	public void changePassword(Long idUserGot, String strPassOld, String strPassNew) 
																throws LoomException {
		String strUserLoggedIn = identityManager.getCurrentUser().getName();
		
		User userToChange = entityManager.find(User.class, idUserGot);
		if(userToChange.getSystemIdentity() > 0) {
			throw new SecurityException("its not allowed to change System Users Password");
		}
		Client client = userToChange.getClient();
		String fullLogin = client.getName() + "/" + userToChange.getName();
		
		// The supplied old password is hashed with MD5Helper and compared case-insensitively with
		// the stored value.
		strPassOld = MD5Helper.getHash(strPassOld);
		
		// Since && binds tighter than ||, a non-admin is rejected if the old password is wrong, or
		// if the login name matches none of name, "client/name" or email. For example, user "bob"
		// of client "acme" logged in as "acme/bob" matches through fullLogin.
		if(!this.identityManager.isUserInRole("administrator")
				&&
				(
						!strPassOld.equalsIgnoreCase(userToChange.getPassword()) 
						|| !userToChange.getName().equalsIgnoreCase(strUserLoggedIn)
								&& !fullLogin.equalsIgnoreCase(strUserLoggedIn)
								&& !userToChange.getEmail().equalsIgnoreCase(strUserLoggedIn))
				) {
			throw new LoomException("msgPasswordOldPasswordWrong");
		}
		userToChange.setPassword(strPassNew);		
	}
	

	// Creates a permission row for any identity id. The row takes the identity's own client, not
	// the caller's, and the caller becomes its creator. An unknown id makes identity null and the
	// call fails.
	@Override
	@SuppressWarnings({ "unchecked" })
	@WebMethod
	@RolesAllowed({"administrator"})
	public ContextRolePermission createContextRolePermission(Long idUserGot) {
		ContextRolePermission crp = new ContextRolePermission();
		Identity identity = entityManager.find(Identity.class, idUserGot);
		crp.setIdentity(identity);
		crp.setCreationUser(identityManager.getCurrentUser());
		crp.setCreationTimeStamp(new GregorianCalendar());
		crp.setClient(identity.getClient());
		entityManager.persist(crp);
		return crp;
	}
	
	@Override
	@SuppressWarnings({ "unchecked" })
	@WebMethod
	@RolesAllowed({"administrator"})
	public List<ContextRolePermission> getContextRolePermissions() {
		// The query has no WHERE clause; any narrowing is left to QueryHelper, which receives this
		// bean.
		Query q = QueryHelper.createQuery("SELECT o FROM " + ContextRolePermission.class.getName() + " o", new HashMap<String, Object>(), this);
		return q.getResultList();
	}
	
	@Override
	@SuppressWarnings({ "unchecked" })
	@WebMethod
	@RolesAllowed({"administrator"})
	public List<ContextRolePermission> getContextRolePermissionsByUser(Long idUserGot) {
		Map<String, Object> arguments = new HashMap<String, Object>(); 
		arguments.put("userGot", idUserGot);
		// Filters on the identity's id, so the permissions of both users and other identity kinds
		// match.
		Query q = QueryHelper.createQuery("SELECT o FROM " + ContextRolePermission.class.getName() + " o WHERE o.identity.id = :userGot", arguments, this);
		return q.getResultList();
	}
	

	
	// Writes a JavaScript file of assignments under gadget.languages.<locale>, built from the
	// merged labels. Keys are "<entity>_<name>" in lowercase. For locale "de", a Date label
	// "User.birthDate" with no expression yields a label line whose text ends with " (d.m.yyyy
	// h:m)". It also gets an extra "user_birthdate_dateformat = 'd.M.YYYY  H:m'" line. Number
	// labels get an extra "_numberformat" line.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public void createLabelFile(String strLanguage) {
		List<LabelProperty> lables = getLables();
		// The language string goes straight into the Locale constructor, and the Locale's toString
		// is used in every generated key.
		Locale locale = new Locale(strLanguage);
		String strStart = "gadget.languages." + locale + " = new Object();\n";
		strStart += "gadget.languages." + locale + ".languageName='" + locale + "';\n";
		String strLabels = "";
		for(LabelProperty lable : lables) {
			String strLable = "gadget.languages." + locale + ".";
			logger.warn(lable.getEntityName() + " : " + lable.getName());
			strLable +=  lable.getEntityName().toLowerCase() + "_" + lable.getName().toLowerCase();
			strLable +=  " = '" + lable.getLabel(locale);
			String strType = getType(lable);
			// Number labels use their expression as the format, lowercased; only a null expression
			// or ".*" falls back to the standard number format.
			if("Number".equalsIgnoreCase(strType)){
				strLable += "'; \n";
				strLable += "gadget.languages." + locale + ".";
				strLable +=  lable.getEntityName().toLowerCase() + "_" + lable.getName().toLowerCase() + "_numberformat";			
				if(lable.getExpression() == null || ".*".equalsIgnoreCase(lable.getExpression())){
					strLable +=  " = '" + strSTANDARDNUMBERFORMAT.toLowerCase() + "'; \n";
				} else {
					strLable +=  " = '" + lable.getExpression().toLowerCase() + "'; \n";
				}				
			} else if("Date".equalsIgnoreCase(strType)){
				if(lable.getExpression() == null || ".*".equalsIgnoreCase(lable.getExpression())){
					// Labels of entity "Label" never show the format hint in their text, although
					// they still get the "_dateformat" line.
					if (!"Label".equals(lable.getEntityName())){
						strLable += " (" + strSTANDARDDATEFORMAT.toLowerCase() + ")'; \n";
					} else {
						strLable += "'; \n";
					}					
					strLable += "gadget.languages." + locale + ".";
					strLable +=  lable.getEntityName().toLowerCase() + "_" + lable.getName().toLowerCase() + "_dateformat";	
					strLable += " = '" + strSTANDARDDATEFORMAT + "'; \n";
				} else {
					if (!"Label".equals(lable.getEntityName())){
						strLable += " (" + lable.getExpression() + ")'; \n";
					} else {
						strLable += "'; \n";
					}					
					strLable += "gadget.languages." + locale + ".";
					strLable +=  lable.getEntityName().toLowerCase() + "_" + lable.getName().toLowerCase() + "_dateformat";			
					strLable += " = '" + lable.getExpression() + "'; \n";
				}				
			} else {
				strLable += "'; \n";
			}				
			strLabels += strLable;
		}
		writeLabelFile(strLanguage, strStart + strLabels);
	}
	
	// Maps a label's data type to the label-file category. "Long" gives Number, "Date" or
	// "Calendar" gives Date, and anything else gives null, which leads to a plain label line. The
	// data type must be non-null, because equalsIgnoreCase is called on it.
	private String getType(LabelProperty lable) {
		String strDataType = lable.getDataType();
		if(strDataType.equalsIgnoreCase("Long") || strDataType.equalsIgnoreCase("Long")){
			return "Number";
		} else if(strDataType.equalsIgnoreCase("Date")|| strDataType.equalsIgnoreCase("Calendar")){
			return "Date";
		} else {
			return null;
		}
	}

	// Rewrites "<language>.js" under the portal's resource directory. The file must already be
	// resolvable through the class loader, or a LoomException is thrown. It is deleted and written
	// anew. Write errors are only logged, so the caller sees no failure.
	private void writeLabelFile(String strLanguage, String strContent) {
		String strURL = "loom-portal.war/resrc/js/" + strLanguage + ".js";
		
		URL url = getClass().getClassLoader().getResource(strURL);
		if(url == null) {
			throw new LoomException("Can't get the Resource-URL");
		} else {
			// url.getFile() is used as a filesystem path, so this only reaches a real file when
			// the resource is served from a directory.
			File langFile = new File(url.getFile());
			if(langFile.exists()){
				langFile.delete();
			}
			FileWriter fw = null;
			try { 
				langFile.createNewFile();
				fw= new FileWriter(langFile);
				fw.write(strContent);
			}
			catch (IOException e) { 
				logger.error(e);
			}
			finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
						logger.error(e);
					}
				}
			}
		}		
	}
	
	@Override
	@WebMethod
	public WSEntity getDefaultConfiguration() {
		// The discarded lookup runs before DefaultConfiguration.properties is read directly below.
		DefaultConfiguration.getPropertyValue("dummy");
		WSEntity wsEntity = new WSEntity();
		wsEntity.setClassName("Properties");
		wsEntity.setId(1L);
		
		Properties props = DefaultConfiguration.properties;
		
		// Only these six configuration keys are copied into the reply; every other property stays
		// on the server.
		String[] publicProperties = {"version", "revision", "timestamp", "form-provider","csv-encodings", "zip-encodings" };
		
		for(Object key : props.keySet()){
			// only expose the public properties
			if(Arrays.asList(publicProperties).indexOf((String) key) > -1){				
				wsEntity.addPropertie((String) key, DefaultConfiguration.getPropertyValue((String) key));
			}
		}
		
		// The client's name, support contact and logo link are added for any caller, since this
		// method has no role restriction.
		ClientProfileInterface clientProfile = identityManager.getCurrentClientProfile();
		
		wsEntity.addPropertie("name", clientProfile.getName());
		wsEntity.addPropertie("supportContact", clientProfile.getSupportContact());
		wsEntity.addPropertie("linkManufacturerLogo", clientProfile.getLinkManufacturerLogo());

		return wsEntity;
	}
	
	// Reports heap figures before and after three System.gc() requests, which the JVM may ignore.
	// gcFree is used before minus used after: for example 800 MB minus 500 MB gives 300 MB. The
	// value can be negative if allocation outpaced collection.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public WSEntity performeGarbageCollection() {

		WSEntity entity = new WSEntity("SystemMemoryStatus", 0L);
		// get totalMemory
		long usedMemoryBevoreGC = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		entity.addPropertie("totalMemoryBevoreGC", Runtime.getRuntime().totalMemory());
		entity.addPropertie("freeMemoryBevoreGC", Runtime.getRuntime().freeMemory());
		entity.addPropertie("usedMemoryBevoreGC", usedMemoryBevoreGC);

		// GC
		System.gc();
		System.gc();
		System.gc();

		// get totalMemory
		long usedMemoryAfterGC = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		entity.addPropertie("totalMemoryAfterGC", Runtime.getRuntime().totalMemory());
		entity.addPropertie("freeMemoryAfterGC", Runtime.getRuntime().freeMemory());
		entity.addPropertie("usedMemoryAfterGC", usedMemoryAfterGC);

		// get maxMemory
		entity.addPropertie("maxMemory", Runtime.getRuntime().maxMemory());
		entity.addPropertie("gcFree", usedMemoryBevoreGC - usedMemoryAfterGC);
		return entity;
	}	
	
	// Returns the first setting whose name matches case-insensitively in the caller's own profile,
	// or null when none does.
	@Override
	@WebMethod
	public SystemConfigurationProperty findGui(String name) {
		UserProfileInterface userProfile = identityManager.getCurrentUserProfile();
		for(SystemConfigurationProperty property : userProfile.getSystemConfigurationProperties()) {
			if(property.getName().equalsIgnoreCase(name)) {
				return property;
			}
		}
		return null;
	}	

	
	@Override
	@WebMethod
	public Set<SystemConfigurationProperty> findMyGuis() {
		// The settings are copied into a new set, so callers changing the result do not touch the
		// profile's collection.
		UserProfileInterface userProfile = identityManager.getCurrentUserProfile();
		Set<SystemConfigurationProperty> setReturn = new HashSet<SystemConfigurationProperty>();
		for(SystemConfigurationProperty scProperty : userProfile.getSystemConfigurationProperties()) {
			setReturn.add(scProperty);
		}
		return setReturn;
	}	
	
	// Stores one named GUI setting in the caller's user profile. If a setting with that name
	// already exists (ignoring case), its id is copied into the new object, so merge updates that
	// row instead of inserting a second one.
	@Override
	@WebMethod
	public SystemConfigurationProperty saveGui(String name, String columnNames) {
		User user = identityManager.getCurrentUser();
		UserProfile userProfile = user.getUserProfile();
		SystemConfigurationProperty property = EntityHelper.createBasicEntity(SystemConfigurationProperty.class, name, identityManager, logger);
		property.setValue(columnNames);
		property.setSystemConfiguration(userProfile);
		// check existance
		for(SystemConfigurationProperty scProperty : userProfile.getSystemConfigurationProperties()) {
			if(scProperty.getName().equalsIgnoreCase(name)) {
				// soll ein merge
				property.setId(scProperty.getId());
				break;
			}
		}
		entityManager.merge(property);
		return property;
	}	
	
	// Replaces the current client's default GUI settings with copies of one user's settings. The
	// old client rows are removed first, and the user's rows are then copied as new entities
	// attached to the client profile. The user's own settings are left untouched.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public void setUserConfigurationAsStandard(Long lUserId) {
		User user = entityManager.find(User.class, lUserId);
		UserProfile userProfile = user.getUserProfile();
		Client curClient = identityManager.getCurrentClient();
		ClientProfile clientProfile = curClient.getClientProfile();

		// delete old system configuration
		for(SystemConfigurationProperty scProperty : clientProfile.getSystemConfigurationProperties()) {
			entityManager.remove(scProperty);
		}
		// Cleared after the removals so the in-memory profile no longer holds the deleted rows.
		clientProfile.getSystemConfigurationProperties().clear();

		// copy new system configuration
		for(SystemConfigurationProperty scProperty : userProfile.getSystemConfigurationProperties()) {
			SystemConfigurationProperty scpNew = 
					EntityHelper.createBasicEntity(SystemConfigurationProperty.class, scProperty.getName(), identityManager, logger);
			scpNew.setValue(scProperty.getValue());
			scpNew.setSystemConfiguration(clientProfile);
			// check existence
			for(SystemConfigurationProperty scpOld : clientProfile.getSystemConfigurationProperties()) {
				if(scpOld.getName().equalsIgnoreCase(scProperty.getName())) {
					// soll ein merge
					scpNew.setId(scpOld.getId());
				}
			}
			entityManager.merge(scpNew);
		}
	}

	// Sends a test mail from the client's default address to the calling admin, using the client's
	// own mail-server settings. The subject and body come from configuration keys such as
	// "de-DE_testMailContent". Both keys must exist, otherwise built-in text is used. Any failure
	// while sending is rethrown wrapped in a LoomException.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public void sendTestEmail() throws LoomException {
		User curUser = identityManager.getCurrentUser();
		
		ClientProfileInterface clientProfile = identityManager.getCurrentClientProfile();
		ServerConfigDto serverConfigDto = DtoHelper.toDto(clientProfile);
		
		EMailMessageDto emailMessageDto = new EMailMessageDto();
		emailMessageDto.setFrom(clientProfile.getDefaultEmail());
		emailMessageDto.addContactTo(curUser.getEmail());
		
		String curLocale = curUser.getLocale().toLanguageTag();
		String contentString = DefaultConfiguration.getPropertyValue(curLocale + "_testMailContent");
		String subjectString = DefaultConfiguration.getPropertyValue(curLocale + "_testMailSubject");
		
		if(contentString != null && subjectString != null) {
			emailMessageDto.setSubject(subjectString);
			// "${BaseLink}" in the configured body is replaced with the base URL of the user's
			// client.
			emailMessageDto.setContent(contentString.replace("${BaseLink}", LinkHelper.getBaseUrl(curUser.getClient())));
		} else {
			// Any language tag containing "de" picks the German fallback text; every other tag
			// gets the English one.
			if(curUser.getLocale().toLanguageTag().indexOf("de") > -1) {
				emailMessageDto.setSubject("Test Email " + clientProfile.getOemName());
				emailMessageDto.setContent("Wenn sie diese Email lesen wurde der Mail-Server richtig konfiguriert! Direkt zu TIM: " 
												+ LinkHelper.getBaseUrl(curUser.getClient()));
			} else {			
				emailMessageDto.setSubject("Test Email " + clientProfile.getOemName());			
				emailMessageDto.setContent("If you can read this Email the Mailserver on " 
												+ LinkHelper.getBaseUrl(curUser.getClient()) + " is set up correctly.");
			}
		}
		
		try {
			loomEmailManager.sendEmailDirect(emailMessageDto, serverConfigDto);
		} catch(Exception e) {
			throw new LoomException(e);
		}
	}

	// Tries an LDAP bind with credentials given as "user;password". It returns "" on success and a
	// short failure text otherwise. Input without ";" fails at the split, and a password
	// containing ";" is cut off at it. Host, port, factory and authentication type come from the
	// client profile, while the DN prefix and suffix come from the caller's own profile.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public String testLDAPConnection(String strLoginCredentionGot) {
		String username = strLoginCredentionGot.split(";")[0];
		String password = strLoginCredentionGot.split(";")[1];
		String test = "";
		
		ClientProfileInterface clientProfile = identityManager.getCurrentUser().getClient().getClientProfile();
		UserProfileInterface userProfile = identityManager.getCurrentUser().getSystemConfiguration();
		String strHost =  clientProfile.getLdapHost();
		String strPort = clientProfile.getLdapPort();

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, clientProfile.getFactoryInitial());

		env.put(Context.PROVIDER_URL, (strHost != null && (strHost.contains("ldap://") || strHost.contains("ldaps://")) ? strHost :  "ldap://" + strHost) + ":" + strPort);
		
		env.put(Context.SECURITY_AUTHENTICATION, clientProfile.getAuthenticationType());
		String strUsername = "";
		// DIGEST-MD5 binds with the bare user name. Otherwise an empty prefix gives "user@suffix",
		// and a set prefix gives a DN such as "uid=jdoe,ou=people" for prefix "uid" and suffix
		// "ou=people".
		if(clientProfile.getAuthenticationType().equalsIgnoreCase("DIGEST-MD5")){
			strUsername = "" + username;
		} else {
			if(userProfile.getPrincipalDNPrefix() == null || userProfile.getPrincipalDNPrefix().trim().length() <= 0 ){				
				strUsername = username + "@" + userProfile.getPrincipalDNSuffix();
			} else {
				strUsername = userProfile.getPrincipalDNPrefix() + "=" + username + "," + userProfile.getPrincipalDNSuffix();
			}
		}
		
		env.put(Context.SECURITY_PRINCIPAL, strUsername);
		env.put(Context.SECURITY_CREDENTIALS, password );
		DirContext ctx = null;
		try {
			// Rejected before binding, because an LDAP simple bind with an empty password is
			// treated as an unauthenticated bind and could report success.
			if(StringUtils.isBlank(password)) {
				// reject empty passwords before binding
				throw new AuthenticationException("Empty password not allowed!");
			}
			ctx = new InitialDirContext(env);
		} catch (AuthenticationException e) {
			logger.error(e.getMessage() + ": " +e.getStackTrace());
			test += "Authentification failed";
		} catch (CommunicationException e) {
			logger.error(e.getMessage() + ": " +e.getStackTrace());
			test += "Communication failed";
		} catch (Exception e) {
			// Failures wrapped in another exception are still reported as authentication failures
			// when their cause is an AuthenticationException.
			if(e.getCause() instanceof AuthenticationException) {
				logger.error(e.getMessage() + ": " +e.getStackTrace());
				test += "Authentification failed";
			} else {
			test += "Something failed: " + e.getMessage();
			}
		} finally {
			// When the bind failed, ctx is still null and close throws NullPointerException, which
			// is caught here along with NamingException.
			try { ctx.close(); } catch (NamingException ignore) { } catch (NullPointerException ignore) { }
		}
		return test;
	}
	
	@WebMethod
	public String getLoginProvider() {
		// Returns the configured value as-is, which is null if the key is absent.
		String service = DefaultConfiguration.getPropertyValue("login-provider-host");
		return service;
	}
	
	@Override
	@WebMethod(exclude= true)
	public void doAliveCheck() {
		// Unwraps the Hibernate Session behind the JPA EntityManager so that raw SQL can run on
		// its JDBC connection through doWork.
		Session session = (Session) entityManager.getDelegate();
		Work work = new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				Statement st = connection.createStatement();
				// "dual" is the one-row dummy table of Oracle-style databases. Any SQL error
				// propagates from doWork, which is what lets callers see the database as
				// unreachable.
				st.executeQuery("select 1 from dual");
				logger.debug("DB alive check");
			}
		};
		session.doWork(work);
	}
	
	@Override
	@WebMethod
	@RolesAllowed({"super"})
	public void setEnvironment(String environment){
	
		// Sets the environment on every client's profile. The changes are written at commit,
		// because the clients come from the managed persistence context.
		for(Client client : this.getAllClients()){
			client.getClientProfile().setEnvironment(environment);			
		}	
	}
}
