/*
 * Lets the target run, then marks returned entities as read for the current user, but only when
 * the call came through a web-service request. Task instances in a returned collection are
 * resolved with one native query over the entity-view table. A single Viewable result is checked
 * through the view manager. Results are changed in place and returned, and the timings are logged
 * at debug level.
 */
package com.solsarel.interception;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.Viewable;
import com.solsarel.identity.beans.EntityViewManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.EntityView;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Markiert zurueckgegebene Entities als gelesen, wenn der aktuelle Benutzer
 * sie bereits angesehen hat.
 */
public class EntityViewInterceptor {

	private Log logger = LogFactory.getLog(this.getClass());

	@EJB private EntityViewManager entityViewManager;
	@EJB private IdentityManager identityManager;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Resource private WebServiceContext wsContext;

	@SuppressWarnings("unchecked")
	@AroundInvoke
	public final Object intercept(InvocationContext contextGot)
	throws Exception {
		Object obj = null;

		Calendar cal = Calendar.getInstance();
		// The target runs first, and its exceptions propagate before any read marking.
		obj = contextGot.proceed();
		this.logger.debug("Bearbeitung "
				+ (Calendar.getInstance().getTimeInMillis() - cal
						.getTimeInMillis()));

		// JAX-WS throws IllegalStateException from getMessageContext outside a request. Swallowing
		// it leaves jndiCall true, so such calls get no read flags.
		boolean jndiCall = true;
		try {
			this.wsContext.getMessageContext();
			// call from webservice servlet
			jndiCall = false;
		} catch (Exception e) {
		}

		if (jndiCall == false) {
			cal = Calendar.getInstance();
			EntityView entityView = null;

			User curUser = this.identityManager.getCurrentUser();

			// Only TaskInstance elements of a returned collection are considered; other elements
			// are ignored.
			if (obj != null && Collection.class.isAssignableFrom(obj.getClass())) {
				Map<Long, TaskInstance> tiMap = new HashMap<Long, TaskInstance>();
				List<Long> idsList = new ArrayList<Long>();
				for (Object objGot : (Collection<Object>) obj) {
					if (objGot instanceof TaskInstance) {
						TaskInstance ti = (TaskInstance) objGot;
						tiMap.put(ti.getId(), ti);
						idsList.add(ti.getId());
					}
				}

				List<Object> tis = new ArrayList<Object>();
				// The query is skipped when the collection holds no task instances, so an empty IN
				// list is never sent.
				if (!idsList.isEmpty()) {

					// Grouping by entityId yields each viewed task-instance id once. With ids [5,
					// 7, 9] and views by this user on 5 and 9, rows 5 and 9 come back; 7 is left
					// unchanged.
					Query query = entityManager
					.createNativeQuery("select sub.sid from (select ev.entityId as sid, max(ev.ID_) as eid FROM loom_entityview ev where ev.entityClassName = 'TaskInstance' AND ev.user_ID_ = :userId AND ev.entityId in (:tiIds) group by ev.entityId) sub");

					query.setParameter("userId", curUser.getId());
					query.setParameter("tiIds", idsList);

					tis = query.getResultList();
				}

				for (Object tiId : tis) {
					// The native query's numeric type depends on the driver, so it is converted
					// through Number to match the Long map keys.
					TaskInstance ti = tiMap.get(((Number) tiId).longValue());
					ti.setRead(true);
				}

			} else if (obj != null
					&& Viewable.class.isAssignableFrom(obj.getClass())) {

				// A single Viewable is marked read if the current user has any view of it;
				// otherwise its read flag is left as loaded, not set to false.
				entityView = this.entityViewManager
				.getViewsforEntityWithCurrentUser((BasicEntity) obj);

				if (entityView != null) {
					((Viewable) obj).setRead(true);
				}
			}
			this.logger
			.debug("EntityViewInterceptor: "
					+ (Calendar.getInstance().getTimeInMillis() - cal
							.getTimeInMillis()));
		}
		return obj;
	}
}
