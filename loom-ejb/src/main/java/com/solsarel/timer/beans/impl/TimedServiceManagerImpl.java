/*
 * Exposes timer administration as a stateless bean and SOAP web service, with container-managed
 * transactions. It creates, lists, starts and removes TimerInfo rows, and delegates scheduling and
 * cancelling to TimeOutBean. For each client, checkSingleTimerUser makes sure a dedicated timer
 * user exists. That user ignores LDAP, holds the timer role with system identity 2, and becomes
 * the execution user of every non-empty timer.
 */
package com.solsarel.timer.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.SystemManager;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.timer.beans.TimeOutBean;
import com.solsarel.timer.beans.TimedServiceManager;
import com.solsarel.timer.entities.TimerInfo;
import com.solsarel.util.query.QueryHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@WebService (name = "TimedServiceManager", targetNamespace = "http://www.vendor.example/TimedServiceManager", 
			 portName = "TimedServiceManagerSOAP")
@Stateless
@SecurityDomain("loom")
public class TimedServiceManagerImpl implements TimedServiceManager {
	
	private Log logger = LogFactory.getLog(getClass());

	@EJB
	private IdentityManager identityManager;
	
	@EJB
	private TimeOutBean timeOutBean;
	
	@EJB
	private TimedServiceManager self;

	@EJB
	private SystemManager systemManager;
	
	@PersistenceContext(unitName="dooris-portal")
	private EntityManager entityManager;
	
	// Cancels the timer and clears its started flag through TimeOutBean; the TimerInfo row itself
	// stays.
	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public void removeTimedService(Long timerInfoId) {
		
		timeOutBean.removeTimer(entityManager.find(TimerInfo.class, timerInfoId));
	}
	
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public List<TimerInfo> getTimers() {
		
		Query q = QueryHelper.createQuery("SELECT o FROM " + TimerInfo.class.getName() + " o", new HashMap<>(),
				this);
		
		return q.getResultList();
	}
	
	// The timer user is ensured first so the lookup below can find it; if that lookup returns
	// null, the execution user stays unset and perform falls back to the creation user. Because
	// checkSingleTimerUser is called directly on this instance, not through the container, its
	// REQUIRES_NEW attribute does not apply here.
	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public void createTimerInfo() {
		Client curClient = identityManager.getCurrentClient();
		
		checkSingleTimerUser(curClient);
		
		TimerInfo ti = new TimerInfo();
		
		ti.setName("new");
		ti.setCreationTimeStamp(Calendar.getInstance());
		ti.setClient(curClient);
		ti.setCreationUser(identityManager.getCurrentUser());
		
		// Set def timer User
		User systimer = identityManager.getUserByName(SystemManagerImpl.DEFAULT_TIMER_USER);
		if(null != systimer)
		{
			ti.setExecutionUser(systimer);
		}
		
		entityManager.persist(ti);
	}
	
	// Starts only when getTimer finds no container timer for this id. The started flag is set on
	// the managed entity before scheduling, so it is saved when this method's transaction commits.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	public void startTimer(Long timerInfoID) {
		TimerInfo ti = entityManager.find(TimerInfo.class, timerInfoID);
		
		if(ti == null) {
			logger.warn("Timer " + timerInfoID + " not found");
		}
		else if(timeOutBean.getTimer(ti.getId()) == null) {
			ti.setStarted(true);
			
			timeOutBean.createTimer(ti);
		}
		else {
			logger.warn("Timer " + ti.getTimerName() + " already running");
		}
		
	}
	
	// Each client is checked in turn, through direct calls in this method's own transaction.
	@Override
	@WebMethod
	@RolesAllowed({"super"})
	public void checkAllTimerUsers()
	{
		for(Client one : systemManager.getAllClients())
		{
			checkSingleTimerUser(one);
		}
		logger.info("Update of Timers done.");
	}
	
	// Finds the client's admin and timer users and creates the timer user with the admin when it
	// is missing. It then forces LDAP to be ignored and ensures the timer role. Finally, it
	// deletes empty TimerInfo rows of the client and points every other one at the timer user.
	@Override
	@WebMethod
	@RolesAllowed({"administrator"})
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void checkSingleTimerUser(Client client)
	{
		User clientAdmin = findUserByNameInClient("admin", client);
		User timerUser = findUserByNameInClient(SystemManagerImpl.DEFAULT_TIMER_USER, client);
		
		if(null == timerUser)
		{
			timerUser = createTimerUser(client, clientAdmin);
		}
		
		// Check LDAP
		Boolean timerLDAP = timerUser.getUserProfile().getIgnoreLDAPAuthentification();
		if(null == timerLDAP || false == timerLDAP)
		{
			logger.info(String.format("Set IgnoreLDAPAuthentification to true of user '%s' in Client '%s'",
								timerUser.getName(), client.getName()));
			timerUser.getUserProfile().setIgnoreLDAPAuthentification(true);
		}
		
		// Check Role
		boolean hasTimerRole = false;
		
		
		if(timerUser.getRoles() != null)
		{
			for(Role one : timerUser.getRoles())
			{
				// A role counts only if it is named timer and has system identity 2.
				if(one.getName().equals("timer") && one.getSystemIdentity() == 2)
				{
					hasTimerRole = true;
				}
			}
		}
		
		if(!hasTimerRole)
		{
			Set<Role> rolesTimer = timerUser.getRoles();
			if(null == rolesTimer)
			{
				rolesTimer = new HashSet<Role>();
				timerUser.setRoles(rolesTimer);
			}
			
			Role timerRole = systemManager.getRole("timer", client);
			
			// The fetched role is given system identity 2 so that the check above matches it on
			// later runs.
			if(timerRole.getSystemIdentity() != 2)
			{
				timerRole.setSystemIdentity(2);
			}
			rolesTimer.add(timerRole);
			entityManager.persist(timerUser);
		}
		
		// Set Timer User
		
		int removeCnt = 0;
		
		for(TimerInfo one : getTimersInClient(client))
		{
			if(one.isEmpty())
			{
				entityManager.remove(one);
				removeCnt++;
			}
			else if(one.getExecutionUser() == null || !one.getExecutionUser().getName().equals(timerUser.getName()))
			{
				one.setExecutionUser(timerUser);
				logger.info(String.format("Set '%s' as execution user of Timer '%s' in Client '%s'", timerUser.getName(), 
												one.getTimerName(), client.getName()));
			}
		}
		
		logger.info(String.format("Removed %s empty Timers in Client '%s'", removeCnt, client.getName()));
	}
	
	private User createTimerUser(Client client, User clientAdmin)
	{
		User userTimer = identityManager.createUser(SystemManagerImpl.DEFAULT_TIMER_USER, SystemManagerImpl.DEFAULT_TIMER_USER + "@" 
				+ client.getName() + ".mail.example", DefaultConfiguration.getPropertyValue("timer-user-password"), client.getClientProfile().getDefaultLanguage(), 
				false, client, clientAdmin);
		
		
		userTimer.setSystemIdentity(2);
		userTimer.setBlocked(false);
		userTimer.setConfirmed(true);
		userTimer.setNamelast(SystemManagerImpl.DEFAULT_TIMER_USER);
		userTimer.getUserProfile().setIgnoreLDAPAuthentification(true);
		
		Set<Role> rolesTimer = userTimer.getRoles();
		if(null == rolesTimer)
		{
			rolesTimer = new HashSet<Role>();
			userTimer.setRoles(rolesTimer);
		}
		
		rolesTimer.add(systemManager.getRole("timer", client));
		
		entityManager.persist(userTimer);
		
		logger.info(String.format("Created Timer-User in client '%s'", client.getName()));
		
		return userTimer;
	}
	
	// Returns the first user with this name in the client, or null.
	private User findUserByNameInClient(String name, Client client)
	{
		User res = null;
		
		String strQuery = "select u from " + User.class.getSimpleName() + " u where u.client = :uClient and u.name = :uName";
		List<?> uList = entityManager.createQuery(strQuery).setParameter("uClient", client)
													.setParameter("uName", name).getResultList();
		if(!uList.isEmpty())
		{
			res = (User)uList.get(0);
		}
		
		return res;
	}
	
	@SuppressWarnings("unchecked")
	private List<TimerInfo> getTimersInClient(Client client)
	{
		List<TimerInfo> res = entityManager.createQuery("select o from " + TimerInfo.class.getSimpleName() + 
												" o where o.client = :client").setParameter("client", client).getResultList();
		return res;
	}
}
