/*
 * Answers licence questions for the current client. Of its public methods only isAllowedToPublish
 * is left in the SOAP interface, because the others are excluded. The new-user check is delegated
 * to IdentityManager, and the process-definition cap comes from the current client's profile. The
 * other limits are fixed values.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.base.beans.LicenceManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;

import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.SecurityDomain;

@WebService(
	    name = "LicenceManager",
	    targetNamespace = "http://www.vendor.example/LicenceManager",
	    portName = "LicenceManagerSOAP")
@Stateless
@SecurityDomain(value = "loom")
@Interceptors( { UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class LicenceManagerImpl implements LicenceManager {
	
	@EJB
	private IdentityManager identityManager;
	
	@Resource
	private SessionContext sessionContext;
	
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	
	@Override
	@WebMethod(exclude=true)
	public boolean checkLicenceForNewProcessDefinition() throws LoomException {
		return false;
	}

	@Override
	@WebMethod(exclude=true)
	public boolean checkLicenceForNewUser() throws LoomException {
		return identityManager.checkLicenceForNewUser();
	}

	@Override
	@WebMethod(exclude=true)
	public long getMaxProcessDefinitionCount() {
		return identityManager.getCurrentClientProfile().getMaxProcessCount();
	}

	@Override
	@WebMethod(exclude=true)
	public long getMaxServerCount() {
		return 0;
	}

	@Override
	@WebMethod(exclude=true)
	public long getMaxUserCount() {
		return 0;
	}

	// A limit of -1 allows everything, and 0 or any other negative value allows nothing. A
	// positive limit allows republishing a name that is already published, or a new name while
	// fewer distinct names than the limit are published. With limit 3 and {A,B,C} published, "A"
	// gives true and "D" gives false.
	@Override
	public boolean isAllowedToPublish(String pdName) {
		long maxAllowed = getMaxProcessDefinitionCount();
	
		if(maxAllowed == -1){
			return true;
		}
		
		if(maxAllowed > 0){
			
			// Counts distinct names of published definitions of the current client that are
			// neither archived nor deleted, so several versions of one name use a single slot.
			String strQuery = "select distinct pd.name from ProcessDefinition pd where pd.archive is false and pd.deleted is false and pd.published is true and pd.client = :cc";
			Query q = entityManager.createQuery(strQuery);
			q.setParameter("cc", identityManager.getCurrentClient());
			List<String> publishedPDsList = q.getResultList(); 
			
			if(publishedPDsList.contains(pdName) || publishedPDsList.size() < maxAllowed){
				return true;
			}
			
		}
		return false;
	}

}
