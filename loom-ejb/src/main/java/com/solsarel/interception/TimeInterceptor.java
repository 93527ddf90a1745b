/*
 * Runs after the intercepted call and acts on its result only if the configuration path
 * enable-time-interceptor / current client name parses to true. A returned List is handled element
 * by element, and any other result as a single object. A task instance is reduced to its node
 * instance. A node instance is recalculated only when refreshTimesNeeded says so for the client,
 * and only under a pessimistic write lock requested without waiting; if that lock cannot be had,
 * the recalculation is skipped.
 */
package com.solsarel.interception;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Recalculates the times of returned node instances and task instances
 * when enabled in the configuration of the current client.
 */

public class TimeInterceptor {
	private Log logger = LogFactory.getLog(this.getClass());
	
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@EJB
	private IdentityManager identityManager;
	
	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		Object obj = context.proceed();
		
		boolean enabled = false;

		String strEnableTimeInterceptor = DefaultConfiguration.getPropertyValueByPath(new String[]{"enable-time-interceptor",identityManager.getCurrentClient().getName()});
		try{ 
			// Boolean.parseBoolean yields false for null or any text other than "true" in any
			// case, so a missing setting means disabled.
			enabled = Boolean.parseBoolean(strEnableTimeInterceptor);
		} catch (Exception e) {
			logger.warn(e);
		}

		if(enabled){
			logger.debug("Intercepted after " + context.getMethod().getName());
				
			long startInMillis = System.currentTimeMillis();

			// Only a List is unpacked, and elements that are neither TaskInstance nor NodeInstance
			// are ignored.
			if (obj instanceof List) {
				List<?> listObj = (List)obj;
				for(Object one : listObj) {
					doTimeGeneric(one);
				}
			} else {
				doTimeGeneric(obj);
			}
			
			Long millis = System.currentTimeMillis() - startInMillis;
			// The duration is logged only when the recalculation took over 100 ms.
			if (millis > 100)
				logger.info("Times for " + context.getMethod().getName() + " calculated in " + millis + "ms");
		}

		return obj;
	}

	private void doTimeGeneric(Object obj) {
		if (obj instanceof TaskInstance) {
			doTimeForTaskInstance((TaskInstance) obj);
		} else if (obj instanceof NodeInstance) {
			doTimeForNodeInstance((NodeInstance) obj);
		}
	}
	
	private void doTimeForNodeInstance(NodeInstance ni) {

		if (ni.refreshTimesNeeded(identityManager.getCurrentClient().getName())) {
			logger.debug("TIME REFRESH NEEDED " + ni.getId());
			try {
				Map<String, Object> properties = new HashMap();
				//our timeout for immediate locking (ZERO!)
				properties.put("javax.persistence.lock.timeout", (long)0);
				// The lock is taken on the managed copy looked up by id, not on the instance the
				// method returned.
				ni = entityManager.find(NodeInstance.class, ni.getId(), LockModeType.PESSIMISTIC_WRITE, properties);

				// Refresh reloads the row, so the calculation starts from stored values rather
				// than stale ones in memory.
				entityManager.refresh(ni);
				ni = entityManager.find(NodeInstance.class, ni.getId(), LockModeType.PESSIMISTIC_WRITE, properties);
				logger.debug("got write lock for " + ni.getJAXBName());
				
				// The times are calculated on the managed, locked instance, so its changes belong
				// to this persistence context.
				ni.calculateTimesForThis();
			} catch (LockTimeoutException le) {
				// A lock held elsewhere only skips the calculation; the method's result is still
				// returned unchanged.
				logger.info("nodeinstance " + ni.getJAXBName() + " is already locked - time calculation skipped");
			}
		} else {
			logger.debug("no refresh of " + ni.getJAXBName() + " needed");
		}
	}
	
	private void doTimeForTaskInstance(TaskInstance ti) {
		doTimeForNodeInstance(ti.getNodeInstance());
	}
}
