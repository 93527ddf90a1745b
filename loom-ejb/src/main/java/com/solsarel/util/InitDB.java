/*
 * Seeds the database with a first client and its setup data, meant to run as a standalone program
 * from main. createClient builds the client with its folder, profile, admin and guest users, guest
 * role and calendar profile, then returns the admin user. That user then drives
 * createAdministratorRoles, createLookupGroups and createLabelProperties in that order. Each step
 * first calls InjectionHelper.inject with a user's email, writes through the shared static
 * InjectionHelper.entityManager and closes its own transaction with
 * InjectionHelper.endTransaction.
 */
package com.solsarel.util;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.LookupManager;
import com.solsarel.base.entities.Folder;
import com.solsarel.base.entities.LabelProperty;
import com.solsarel.base.entities.LookupGroup;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.annotations.Label;

import java.beans.PropertyDescriptor;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class InitDB 
{
	private static final String SUFFIX_DE = ".clients.example";
	private Log logger = LogFactory.getLog(getClass());

	@PersistenceContext
	private EntityManager entityManager;
	@EJB
	private IdentityManager identityManager;
	@EJB
	private LookupManager lookupManager;
	/**
	 * Taken once when the class loads, so every calendar profile created in one run carries the
	 * same creation and modification timestamp.
	 */
	public final static Calendar creationDate = Calendar.getInstance();

	/**
	 * The annotated fields are not filled here; the create methods call InjectionHelper.inject on
	 * this instance before using them.
	 */
	public InitDB() throws Exception
	{
		//do nothing
	}

	public static void main(String[] args) throws Exception
	{
		InitDB sessionBean = new InitDB();
		User user = sessionBean.createSuperClient();
		// A null user means createClient found the client already present, so roles, lookup groups
		// and labels are not created a second time.
		if (user != null)
		{
			sessionBean.createAdministratorRoles(user, true);
			sessionBean.createLookupGroups(user);
			sessionBean.createLabelProperties(user);
		}
		InjectionHelper.closeEntityManagerFactory();
	}

	/**
	 * Returns null when a client named "super" already exists.
	 */
	public User createSuperClient() throws Exception
	{
		return this.createClient("super");
	}

	/**
	 * Precondition: InjectionHelper.inject must already have run on this instance, because
	 * identityManager is used without a check; createClient does this before calling here.
	 */
	public User createUser(String strUserNameGot,Client clientGot)
	{
	    User user = null;
		String strUsersEmail = strUserNameGot+"@"+clientGot.getName()+InitDB.SUFFIX_DE;

		//create default-user
	    user = this.identityManager.createUser(strUserNameGot, strUsersEmail, DefaultConfiguration.getPropertyValue("initpass-super-admin"), DefaultConfiguration.SYSTEM_DEFAULT_LOCALE, false, clientGot, null);
	    
        //persist but dont modify!
        InjectionHelper.entityManager.persist(user.getUserProfile());
        
        // The profile and any roles the user already has are persisted before the user, so that
        // the user does not point at transient entities when changes are flushed.
        if (user.getRoles()!=null)
        {
            for (Role role: user.getRoles())
            {
        		InjectionHelper.entityManager.persist(role);
            }
        }
	    InjectionHelper.entityManager.persist(user);

        //create folder for user
        Folder folderUser = EntityHelper.createFolderForBasicEntity(user, InjectionHelper.entityManager, this.logger);
        
	    // These audit fields are set after persist because the user must exist before it can be
	    // its own creator; the changes reach the database when the caller's transaction ends.
	    folderUser.setClient(clientGot);
	    folderUser.setCreationUser(user);
		folderUser.setLastModificationUser(user);
			
		user.setClient(clientGot);
		// Each new user is recorded as its own creation and last-modification user.
		user.setCreationUser(user);
		user.setLastModificationUser(user);
		
		//update profile!
		user.getUserProfile().setClient(clientGot);
		user.getUserProfile().setCreationUser(user);
		user.getUserProfile().setLastModificationUser(user);
		
	    return user;
	}	
	
	/**
	 * Returns the new admin user, or null if a client with this name already exists, in which case
	 * nothing is written.
	 */
	public User createClient(String strClientName)
			throws Exception
	{
		logger.warn("create client: "+strClientName);
		
		User userAdmin = null;
		InjectionHelper.inject(this, "admin@setup.example");
		
		//check if client exists already!
		Query query = InjectionHelper.entityManager.createQuery("select o from "+Client.class.getName()+" o where o.name = :nameGot");
		query.setParameter("nameGot", strClientName);
		List list = query.getResultList();
		// Only an exact name match counts as existing, so any result row skips the whole setup.
		if (list.size()==0)
		{
			//create first client
			Client client = EntityHelper.createBasicEntity(Client.class, strClientName, null, null, this.logger);
			client.setPriority(new Long(0));

			InjectionHelper.entityManager.persist(client);

			//folder
			Folder folderClient = EntityHelper.createFolderForBasicEntity(client, InjectionHelper.entityManager, this.logger);
			folderClient.setClient(client);
			
			//clientProfile
			ClientProfile clientProfile = EntityHelper.createBasicEntity(ClientProfile.class, "super", client, null, this.logger);
			// Unlike the surrounding calls, this persist goes through the instance's injected
			// entityManager rather than InjectionHelper.entityManager.
			entityManager.persist(clientProfile);
			//set explicitly super-theme!
			if (client.getName().equalsIgnoreCase("super"))
			{
				clientProfile.setTheme("super");
			}
			clientProfile.setClient(client);
			client.setClientProfile(clientProfile);
			
			//user
			userAdmin = this.createUser("admin", client);

			//guest user!
			User userGuest = this.createUser("guest", client);
		    
			//guest
			Role roleGuest = EntityHelper.createBasicEntity(Role.class, "guest", client, userAdmin, this.logger);
			roleGuest.setClient(client);
			InjectionHelper.entityManager.persist(roleGuest);
			
			client.setGuestUser(userGuest);
			// Replaces whatever roles createUser left on the guest, so the guest ends up with only
			// the guest role.
			userGuest.setRoles(new HashSet<Role>());
			userGuest.getRoles().add(roleGuest);
			

			//create timesheet profil!
			CalendarProfil calProfil = new CalendarProfil(CalendarProfil.iDEFAULT_PARAMETER);
			InjectionHelper.entityManager.persist(calProfil);
			calProfil.setDayFormat("dd.MM.yyyy");
			calProfil.setHourFormat("HH:mm");
			calProfil.setClient(client);
			calProfil.setCreationTimeStamp(InitDB.creationDate);
			calProfil.setCreationUser(userAdmin);
			calProfil.setLastModificationTimeStamp(InitDB.creationDate);
			calProfil.setLastModificationUser(userAdmin);
			calProfil.setName(strClientName);
			InjectionHelper.entityManager.persist(calProfil);
			clientProfile.setCreationUser(userAdmin);
			clientProfile.setLastModificationUser(userAdmin);
			// Closes the first transaction, which holds the client, folder, profile, both users,
			// the guest role and the calendar profile; the links and audit fields set below are
			// written through the merges at the end of this block.
			InjectionHelper.endTransaction();
			InjectionHelper.inject(this, userAdmin.getEmail());
			
			//set client-data!
			client.setCalendarProfil(calProfil);
			calProfil.setClient(client);
								
								
								
			folderClient.setCreationUser(userAdmin);
			folderClient.setLastModificationUser(userAdmin);
					
			client.setCreationUser(userAdmin);
			client.setLastModificationUser(userAdmin);
			// The client is set as its own owning client, the same way the other entities here
			// point at this client.
			client.setClient(client);

			//merge data.. 
			InjectionHelper.entityManager.merge(userAdmin);
			InjectionHelper.entityManager.merge(userGuest);
			InjectionHelper.entityManager.merge(client);
			InjectionHelper.endTransaction();

			logger.warn("- ready! "+strClientName);
		}
		else
		{
			logger.warn("client: "+strClientName+" already exists");
		}
		return userAdmin;
	}
	
	/**
	 * Writes one LookupGroup for each property that lookupManager reports as managed, all in a
	 * single transaction owned by the given user's client.
	 */
	@SuppressWarnings("unchecked")
	public void createLookupGroups(User userGot)
			throws Exception
	{
		InjectionHelper.inject(this, userGot.getEmail());

		Client client = userGot.getClient();
		
		for (PropertyDescriptor propertyDescriptor : this.lookupManager.getAllManagedLookupProperties())
		{
			LookupGroup lookupGroup = this.lookupManager.createLookupGroup(propertyDescriptor);
			lookupGroup.setCreationUser(userGot);
			lookupGroup.setLastModificationUser(userGot);
			lookupGroup.setClient(client);
			InjectionHelper.entityManager.persist(lookupGroup);
		}
		
		InjectionHelper.endTransaction();
		
	}
	
	/**
	 * For each managed entity class, writes label rows in a fixed order: a "superClass" row at
	 * order 0, a "name" row at order 1, then one row per property from order 2 upward. All rows
	 * are committed together at the end.
	 */
	@SuppressWarnings("unchecked")
	public void createLabelProperties(User userGot)
			throws Exception
	{
		InjectionHelper.inject(this, userGot.getEmail());
		
		for (Class<?> entityClass : EntityHelper.getAllManagedEntityClasses(this.entityManager))
		{
			LabelProperty labelPropertyClass = EntityHelper.createBasicEntity(LabelProperty.class, "superClass", this.identityManager, this.logger);
			labelPropertyClass.setCreationUser(userGot);
			labelPropertyClass.setLastModificationUser(userGot);
			labelPropertyClass.setClient(userGot.getClient());
			labelPropertyClass.setEntityName(entityClass.getSimpleName());
			labelPropertyClass.setEntityClass(entityClass);
			// The class row uses the superclass's simple name as its label in all five languages.
			labelPropertyClass.setLabelDE(entityClass.getSuperclass().getSimpleName());
			labelPropertyClass.setLabelEN(entityClass.getSuperclass().getSimpleName());
			labelPropertyClass.setLabelIT(entityClass.getSuperclass().getSimpleName());
			labelPropertyClass.setLabelFR(entityClass.getSuperclass().getSimpleName());
			labelPropertyClass.setLabelSP(entityClass.getSuperclass().getSimpleName());
			labelPropertyClass.setDataType("Class");
			labelPropertyClass.setOrderNumber(new Long(0));
			labelPropertyClass.setWritingIdentity(userGot.getClient());
			labelPropertyClass.setReadingIdentity(userGot.getClient());
			InjectionHelper.entityManager.persist(labelPropertyClass);

			LabelProperty labelPropertyName = EntityHelper.createBasicEntity(LabelProperty.class, "name", this.identityManager, this.logger);
			labelPropertyName.setCreationUser(userGot);
			labelPropertyName.setLastModificationUser(userGot);
			labelPropertyName.setClient(userGot.getClient());
			labelPropertyName.setEntityName(entityClass.getSimpleName());
			labelPropertyName.setEntityClass(entityClass);
			labelPropertyName.setLabelDE("Name");
			labelPropertyName.setLabelEN("Name");
			labelPropertyName.setLabelIT("Name");
			labelPropertyName.setLabelFR("Name");
			labelPropertyName.setLabelSP("Name");
			labelPropertyName.setExpression(".*");
			labelPropertyName.setDataType("String");
			labelPropertyName.setOrderNumber(new Long(1));
			labelPropertyName.setWritingIdentity(userGot.getClient());
			labelPropertyName.setReadingIdentity(userGot.getClient());
			InjectionHelper.entityManager.persist(labelPropertyName);

			
			// Counter starts after the two fixed rows, e.g. the first own property of an entity
			// gets order 2 and the next gets 3.
			int iOrder = 2;
			for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(entityClass))
			{
				// Keeps only properties whose getter is declared on the entity class itself, so
				// inherited getters, including getClass from Object, get no row of their own.
				if (propertyDescriptor.getReadMethod()!=null && propertyDescriptor.getReadMethod().getDeclaringClass().equals(entityClass))
				{
					String strPropertyName = propertyDescriptor.getName();
					LabelProperty labelProperty = EntityHelper.createBasicEntity(LabelProperty.class, strPropertyName, this.identityManager, this.logger);
					labelProperty.setCreationUser(userGot);
					labelProperty.setLastModificationUser(userGot);
					labelProperty.setClient(userGot.getClient());
					labelProperty.setEntityName(entityClass.getSimpleName());
					labelProperty.setEntityClass(entityClass);
					labelProperty.setOrderNumber(new Long(iOrder++));
					labelProperty.setWritingIdentity(userGot.getClient());
					labelProperty.setReadingIdentity(userGot.getClient());
					labelProperty.setDataType(propertyDescriptor.getPropertyType().getSimpleName());
					
					//searche for annotation-label!
					Label label = propertyDescriptor.getReadMethod().getAnnotation(Label.class);
					// A Label annotation on the getter supplies per-language texts and the
					// validation expression; without it every language gets the capitalized
					// property name and ".*" as the expression.
					if (label!=null)
					{
						labelProperty.setLabelDE(label.de());
						labelProperty.setLabelEN(label.en());
						labelProperty.setLabelIT(label.it());
						labelProperty.setLabelFR(label.fr());
						labelProperty.setLabelSP(label.sp());
						labelProperty.setExpression(label.expression());
					}
					else
					{
						//create label from beanName!
						strPropertyName = strPropertyName.substring(0, 1).toUpperCase()
								+ strPropertyName.substring(1);
						labelProperty.setLabelDE(strPropertyName);
						labelProperty.setLabelEN(strPropertyName);
						labelProperty.setLabelIT(strPropertyName);
						labelProperty.setLabelFR(strPropertyName);
						labelProperty.setLabelSP(strPropertyName);
						labelProperty.setExpression(".*");
					}
					InjectionHelper.entityManager.persist(labelProperty);
				}
			}
		}
		InjectionHelper.endTransaction();		
	}
	
	/**
	 * Creates eight standard roles for the user's client and assigns only administrator and member
	 * to the user, plus super when isSuperClient is true. The other roles are persisted but left
	 * unassigned.
	 */
	public void createAdministratorRoles(User userGot,boolean isSuperClient)
			throws Exception
	{
		this.logger.warn("create groups and rols for user: "+userGot);

		InjectionHelper.inject(this, userGot.getEmail());
		
		InjectionHelper.entityManager.merge(userGot);

		Role roleAdministrator = EntityHelper.createBasicEntity(Role.class, "administrator", userGot.getClient(), userGot, this.logger);
		roleAdministrator.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleAdministrator);

		Role roleEditor = EntityHelper.createBasicEntity(Role.class, "editor", userGot.getClient(), userGot, this.logger);
		roleEditor.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleEditor);

		Role roleSignaller = EntityHelper.createBasicEntity(Role.class, "signaller", userGot.getClient(), userGot, this.logger);
		roleSignaller.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleSignaller);

		Role roleStarter = EntityHelper.createBasicEntity(Role.class, "starter", userGot.getClient(), userGot, this.logger);
		roleStarter.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleStarter);

		Role roleTimer = EntityHelper.createBasicEntity(Role.class, "timer", userGot.getClient(), userGot, this.logger);
		roleTimer.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleTimer);

		Role roleViewer = EntityHelper.createBasicEntity(Role.class, "viewer", userGot.getClient(), userGot, this.logger);
		roleViewer.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleViewer);

		Role roleEmail = EntityHelper.createBasicEntity(Role.class, "email", userGot.getClient(), userGot, this.logger);
		roleEmail.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleEmail);

		Role roleMember = EntityHelper.createBasicEntity(Role.class, "member", userGot.getClient(), userGot, this.logger);
		roleMember.setClient(userGot.getClient());
		InjectionHelper.entityManager.persist(roleMember);

		// The user's existing roles are copied into a new set rather than added to in place, and a
		// null role collection is treated as empty.
		Set<Role> set = null;
		if (userGot.getRoles()==null)
		{
			set = new HashSet<Role>();
		}
		else
		{
			set = new HashSet<Role>();
			set.addAll(userGot.getRoles());
		}
		set.add(roleAdministrator);
		set.add(roleMember);
		
		if (isSuperClient)
		{
			Role roleSuper = EntityHelper.createBasicEntity(Role.class, "super", userGot.getClient(), userGot, this.logger);
			roleSuper.setClient(userGot.getClient());
			InjectionHelper.entityManager.persist(roleSuper);
			set.add(roleSuper);			
		}
		//set roles
		userGot.setRoles(set);
		// The updated role set is written with merge, then the transaction is closed.
		InjectionHelper.entityManager.merge(userGot);
		InjectionHelper.endTransaction();
	}	
}
