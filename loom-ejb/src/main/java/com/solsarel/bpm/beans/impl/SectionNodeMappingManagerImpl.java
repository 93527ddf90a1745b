package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.entities.SectionLock;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.query.QueryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Ejb which manages section locks on process instances.
 * 
 */
@WebService(portName = "SectionNodeMappingManagerSOAP", name = "SectionNodeMappingManager", targetNamespace = "http://www.vendor.example/SectionNodeMappingManager")
@Stateless
@SecurityDomain("loom")
public class SectionNodeMappingManagerImpl implements SectionNodeMappingManager {
	/**
	 * Logger.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Entity manager for persistence operations
	 */
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * Identity manager.
	 */
	@EJB
	IdentityManager identityManager;

	/**
	 * Self reference through the container, so that calls to getSingleLock go through the proxy
	 * and run in their own REQUIRES_NEW transaction.
	 */
	@EJB
	SectionNodeMappingManager self;

	/**
	 * Returns the existing lock for the specific process instance (by id) /
	 * section name combination or creates a new one
	 * 
	 * @param strSectionName
	 * @param lProcessInstanceId
	 * @return
	 */
	@Override
	@WebMethod
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public SectionLock getLock(String strSectionName, Long lProcessInstanceId) {
		// An expired lock is deleted and comes back as null here, so a new one is then created.
		SectionLock lock = self.getSingleLock(strSectionName, lProcessInstanceId);
		if (lock != null)
			return lock;
		lock = EntityHelper.createBasicEntity(SectionLock.class, lProcessInstanceId + strSectionName + identityManager.getCurrentUser().getName(),
				identityManager, logger);
		lock.setProcessInstance(entityManager.find(ProcessInstance.class, lProcessInstanceId));
		lock.setSectionName(strSectionName);
		try {
			entityManager.persist(lock);
			entityManager.flush();
		} catch (Exception e) {
			// race condition while trying to create a new lock
			lock = self.getSingleLock(strSectionName, lProcessInstanceId);
			if (lock != null) {
				logger.info("not able to create SectionLock - fetched the just created one " + lock.getId() + " of PI "
						+ lock.getProcessInstance().getId() + " created at "
						+ EntityHelper.simpleDateFormat.format(lock.getCreationTimeStamp().getTime()) + " by identity "
						+ lock.getCreationUser().getId());
			}
		}
		return lock;
	}

	@Override
	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public SectionLock getSingleLock(String strSectionName, Long lProcessInstanceId) {

		Session session = (Session) entityManager.getDelegate();

		SectionLock lock = (SectionLock) session.createCriteria(SectionLock.class).createAlias("processInstance", "pi")
				.add(Restrictions.eq("sectionName", strSectionName)).add(Restrictions.eq("pi.id", lProcessInstanceId))
				.setFetchMode("creationUser", FetchMode.JOIN).uniqueResult();

		if (lock != null) {
			Calendar calActive = Calendar.getInstance();
			// Locks older than "section-lock-timeout" minutes count as expired. For example, with
			// a value of 30, a lock created 31 minutes ago is removed.
			calActive.add(Calendar.MINUTE, -Integer.parseInt(DefaultConfiguration.getPropertyValue("section-lock-timeout")));
			if (calActive.before(lock.getCreationTimeStamp())) {
				return lock;
			} else {
				// delete lock without waiting
				try {
					Map<String, Object> properties = new HashMap();
					// A lock timeout of 0 makes the pessimistic lock fail at once instead of
					// waiting when another thread holds the row.
					properties.put("javax.persistence.lock.timeout", 0L);
					lock = entityManager.find(lock.getClass(), lock.getId(), LockModeType.PESSIMISTIC_WRITE, properties);
					entityManager.remove(lock);
					entityManager.flush();
					logger.info("found and deleted old SectionLock " + lock.getId() + " of PI " + lock.getProcessInstance().getId()
							+ ". Deleted SectionLock was created at "
							+ EntityHelper.simpleDateFormat.format(lock.getCreationTimeStamp().getTime()) + " by identity "
							+ lock.getCreationUser().getId());
				} catch (Exception e) {
					// we were not able to delete the outdated lock, since
					// another thread already holds the pessimistic write lock
					// on it and will delete it
					logger.info("SectionLock " + lock.getId() + " marked for deletion is already locked - will not be deleted by this thread");
				}
				// An expired lock always gives null, whether or not this thread managed to delete
				// it.
				return null;
			}
		}
		return null;
	}

	/**
	 * returns a list of all sectionLocks set by the current identity on the
	 * given process instance
	 * 
	 * @param lProcessInstanceId
	 * @return
	 */
	@Override
	@WebMethod
	public List<SectionLock> getAllMyLocksOnProcessInstance(Long lProcessInstanceId) {
		Query q = QueryHelper.createQuery("SELECT o FROM " + SectionLock.class.getName() + " o WHERE o.creationUser.id = "
				+ identityManager.getCurrentUser().getId() + " AND o.processInstance.id = '" + lProcessInstanceId + "'", this);

		return QueryHelper.getResultList(q);
	}

	/**
	 * releases all SectionLocks of the current user for the given
	 * ProcessInstance
	 */
	@Override
	public void releaseAllMyLocksOnProcessInstance(Long processInstanceId) {
		releaseAllLocksOnProcessInstanceByUser(processInstanceId, identityManager.getCurrentUser().getId());
	}

	/**
	 * releases all SectionLocks set by the requested user for the given
	 * ProcessInstance
	 */
	@SuppressWarnings("unchecked")
	@RolesAllowed("processmanager")
	@Override
	public void releaseAllLocksOnProcessInstanceByUser(Long processInstanceId, Long userId) {
		Query q = entityManager.createNamedQuery("sectionlock.by.user.and.processinstance").setParameter("processInstanceId", processInstanceId)
				.setParameter("userId", userId);
		List<SectionLock> locks = q.getResultList();
		// Logging happens only when locks exist; an empty list removes nothing.
		if (locks.size() > 0) {
			logger.info("releasing " + locks.size() + " SectionLock for identity " + userId + " and instance " + processInstanceId);
		}
		for (SectionLock lock : locks) {

			entityManager.remove(lock);
		}

	}

	/**
	 * releases all sectionlocks set by the current user
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void releaseAllMyLocks() {
		Long userId = identityManager.getCurrentUser().getId();
		Query q = entityManager.createNamedQuery("sectionlock.by.user").setParameter("userId", userId);
		List<SectionLock> locks = q.getResultList();
		if (locks.size() > 0) {
			logger.info("releasing " + locks.size() + " SectionLock for identity " + userId);
		}
		for (SectionLock lock : locks) {

			entityManager.remove(lock);
		}
	}

	/**
	 * returns a list of all current sectionLocks for the given process
	 * instance. This list can be a empty list but won't be null
	 * 
	 * @param lProcessInstanceId
	 * @return
	 */
	@Override
	@SuppressWarnings("unchecked")
	@WebMethod(exclude = true)
	public List<SectionLock> getLocksOfProcessInstance(Long lProcessInstanceId) {
		Query q = QueryHelper.createQuery("SELECT o FROM " + SectionLock.class.getName() + " o WHERE o.processInstance.id = '" + lProcessInstanceId
				+ "'", this);

		// performance sensitive ->write your own query

		List<SectionLock> tempResultList = QueryHelper.getResultList(q);
		List<SectionLock> finalResultList = new ArrayList<SectionLock>();
		for (SectionLock sectionLock : tempResultList) {
			// The creation time is cloned because Calendar.add would otherwise change the entity's
			// timestamp.
			Calendar calCreation = (Calendar) sectionLock.getCreationTimeStamp().clone();
			calCreation.add(Calendar.MINUTE, Integer.parseInt(DefaultConfiguration.getPropertyValue("section-lock-timeout")));

			// A lock created exactly timeout minutes ago still counts as active here.
			if (!calCreation.before(Calendar.getInstance())) {
				finalResultList.add(sectionLock);
			}
		}

		return finalResultList;
	}

	/**
	 * Releases a existing lock This is only possible if you are the creator of
	 * that lock
	 * 
	 * @param strSectionName
	 *            section name of the lock to release
	 * @param lProcessInstanceId
	 *            process instance id of the lock to release
	 */
	@WebMethod
	public void releaseLock(String strSectionName, Long lProcessInstanceId) {
		User currentUser = identityManager.getCurrentUser();
		SectionLock lock = getSingleLock(strSectionName, lProcessInstanceId);
		if (lock != null) {
			// Only the creator may release a lock; for other users this call does nothing.
			if (lock.getCreationUser().getId().equals(currentUser.getId())) {
				entityManager.remove(lock);
				entityManager.flush();
			}
		}
	}

	/**
	 * Delete all locks which are outdated. They are created again when they
	 * are needed
	 */
	@Override
	@WebMethod(exclude = true)
	@SuppressWarnings("unchecked")
	public void releaseAllOldLocks() {
		Query q = QueryHelper.createQuery("SELECT o FROM " + SectionLock.class.getName() + " o", this);
		List<SectionLock> tempResultList = QueryHelper.getResultList(q);
		Calendar calActive = Calendar.getInstance();
		calActive.add(Calendar.MINUTE, -Integer.parseInt(DefaultConfiguration.getPropertyValue("section-lock-timeout")));
		for (SectionLock sectionLock : tempResultList) {
			// Expiry is measured against one cutoff that is computed once for the whole pass.
			if (sectionLock.getCreationTimeStamp().before(calActive)) {
				logger.info("releasing all outdated SectionLocks: " + sectionLock.getId());
				entityManager.remove(sectionLock);
			}
		}
	}

	@Override
	@WebMethod
	@SuppressWarnings("unchecked")
	@RolesAllowed("processmanager")
	public List<?> releaseAllLocks(long processInstanceId) {
		List<?> locks = ((Session) entityManager.getDelegate()).createCriteria(SectionLock.class).createAlias("processInstance", "pi")
				.add(Restrictions.eq("pi.id", processInstanceId)).list();
		for (Object lock : locks) {
			entityManager.remove(lock);
		}
		// The returned entities have already been removed within this transaction.
		return locks;
	}

}
