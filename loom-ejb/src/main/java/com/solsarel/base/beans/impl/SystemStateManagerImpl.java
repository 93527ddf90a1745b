/*
 * Tracks the ids of logged-on users and buffers invocation and exception logs in memory. logon and
 * logOff maintain the id list, and getCurrentUsers turns it into User entities with one query. The
 * add methods collect log entities until persisteLogData persists them and empties the buffers. As
 * a stateful bean, all this state lives in one bean instance and is not shared with other
 * instances.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.SystemStateManager;
import com.solsarel.identity.entities.User;
import com.solsarel.profiling.entities.ExceptionLog;
import com.solsarel.profiling.entities.InvocationLog;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateful;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * 
 * this is the implementation of the SystemStateManager interface
 * used for perforance logging
 */
@Stateful
public class SystemStateManagerImpl implements SystemStateManager{
	
	@PersistenceContext(unitName="dooris-portal")
    private EntityManager entityManager;
 
	/**
	 * Ids are added by logon without a duplicate check; logOff removes one matching entry and does
	 * nothing before the first logon.
	 */
	private List<Long> currentUsers;
	private List<InvocationLog> invocationLogs;
	private List<ExceptionLog> exceptionLogs;
	
	@Override
	public List<User> getCurrentUsers() {
		List<User> users=null;
		// With no user online an empty result is returned, so no query with an empty in-list is built.
		if(currentUsers==null || currentUsers.isEmpty()){
			currentUsers=new ArrayList<Long>();
			return new ArrayList<User>();
		}
		
		// The in-list query returns each matching user once, even if an id was logged on twice,
		// and ids with no User row are left out.
		Query query=entityManager.createQuery( "select o from "+User.class.getName()+" o where o.id in (:users)");
		query.setParameter("users", currentUsers);
		users=query.getResultList();
		
		
		
		
		return users;
	}

	@Override
	public void logOff(User userGot) {
		if(currentUsers!=null){
			currentUsers.remove(userGot.getId());
		}
		
		
	}

	@Override
	public void logon(User userGot) {
		if(currentUsers==null){
			currentUsers=new ArrayList<Long>();
		}
		currentUsers.add(userGot.getId());
		
	}

	@Override
	public void persisteLogData() {
		if(invocationLogs!=null){
			for(InvocationLog invocationLog: invocationLogs){
				entityManager.persist(invocationLog);
			}
			// Cleared after persisting so that a later call does not persist the same entities
			// again.
			invocationLogs.clear();
		}
		
		if(exceptionLogs!=null){
			for(ExceptionLog exceptionLog: exceptionLogs){
				entityManager.persist(exceptionLog);
			}
			exceptionLogs.clear();
		}
		
		
	}

	@Override
	public void addMethodInvocationLog(InvocationLog invocationLogGot) {
		if(invocationLogs==null){
			invocationLogs=new ArrayList<InvocationLog>();
		}
		// Logs stay only in memory until persisteLogData is called.
		invocationLogs.add(invocationLogGot);
		
	}

	@Override
	public void addExceptionLog(ExceptionLog exceptionLogGot) {
		if(exceptionLogs==null){
			exceptionLogs=new ArrayList<ExceptionLog>();
		}
		exceptionLogs.add(exceptionLogGot);
		
	}

}
