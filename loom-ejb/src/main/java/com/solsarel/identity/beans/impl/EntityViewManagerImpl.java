package com.solsarel.identity.beans.impl;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.Viewable;
import com.solsarel.identity.beans.EntityViewManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.EntityView;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.google.common.collect.Lists;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain(value = "loom")
@WebService(
		name = "EntityViewManager",
		targetNamespace = "http://www.vendor.example/EntityViewManager",
		portName = "EntityViewManagerSOAP"
		)
public class EntityViewManagerImpl implements EntityViewManager {
	private Log logger = LogFactory.getLog(this.getClass());

	@EJB private IdentityManager identityManager;
	@PersistenceContext(unitName="dooris-portal") private EntityManager entityManager;
	
	@Override
	@WebMethod (exclude = true)
	public EntityView getViewsforEntity(BasicEntity basicEntity, User user) {
		return getViewsforEntityId(basicEntity.getId(), basicEntity.getClass().getSimpleName(), user.getId());
	}

	@Override
	@WebMethod
	public EntityView getViewsforEntityId(Long entityIdGot, String className, Long userId) {
		Query q = entityManager.createQuery("SELECT max(o.id) FROM " + EntityView.class.getSimpleName() +
				" o WHERE o.entityId = :idGot AND o.entityClassName = :classGot AND o.user.id = :idUserGot");
		q.setParameter("idGot", entityIdGot);
		q.setParameter("classGot", className);
		q.setParameter("idUserGot", userId);

		Long id = (Long)QueryHelper.getSingleResult(q);

		if (id != null) {
			return entityManager.find(EntityView.class, id);
		} else {
			return null;
		}
	}

	@Override
	@WebMethod
	public EntityView getViewsforEntityWithCurrentUser(BasicEntity basicEntity) {
		return getViewsforEntity(basicEntity, identityManager.getCurrentUser());
	}

	@Override
	@WebMethod
	public void setEntityRead(String strClassName, Long idGot) {
		BasicEntity basicEntity = (BasicEntity) entityManager.find(EntityHelper.getClassForSimpleClassName(strClassName, entityManager), idGot);
		setEntityReadObject(basicEntity);
	}

	@Override
	public void setEntitiesRead(String strClassName, List<Long> idsGot) {
		if (idsGot != null) {
			for(Long id : idsGot) {
				setEntityRead(strClassName, id);
			}
		}
	}

	@Override
	@WebMethod
	public void setEntityUnread(String strClassName, Long idGot) {
		setEntitiesUnread(strClassName, Lists.newArrayList(idGot));
	}

	@Override
	public void setEntitiesUnread(String strClassName, List<Long> idsGot) {
		Query q = entityManager.createQuery("DELETE FROM " + EntityView.class.getName() + " WHERE entityId in :entityids AND entityClassName = :entityClass AND user = :userid");
		q.setParameter("userid", identityManager.getCurrentUser());
		q.setParameter("entityids", idsGot);
		q.setParameter("entityClass", strClassName);
		
		q.executeUpdate();
	}

	@Override
	@WebMethod (exclude = true)
	public void setEntityReadObject(Object entity) {
		Long entityId = null;
		String strSimpleClassName = null;
		Long userId = identityManager.getCurrentUser().getId();
		synchronized (entity) {
			if (Viewable.class.isAssignableFrom(entity.getClass())) {
				BasicEntity basicEntity = (BasicEntity) entity;

				entityId = basicEntity.getId();
				strSimpleClassName = basicEntity.getClass().getSimpleName();
				if (getViewsforEntityWithCurrentUser(basicEntity) != null) {
					return;
				}
			} else if (WSEntity.class.isAssignableFrom(entity.getClass())) {
				WSEntity wsEntity = (WSEntity) entity;
				
				if(Viewable.class.isAssignableFrom(
					EntityHelper.getClassForSimpleClassName(wsEntity.getClassName(),entityManager))) {
					
					entityId = wsEntity.getId();
					strSimpleClassName = wsEntity.getClassName();
	
					if (getViewsforEntityId(entityId, strSimpleClassName, userId) != null) {
						return;
					}
				}
			}

			EntityView entityView = getViewsforEntityId(entityId, strSimpleClassName, userId);

			if (entityView == null) {
				entityView = EntityHelper.createBasicEntity(
						EntityView.class,
						identityManager.getCurrentUser() + " - " + strSimpleClassName + "("+entityId+")",
						identityManager, logger);
				entityView.setUser(identityManager.getCurrentUser());
				entityView.setEntityId(entityId);
				entityView.setEntityClassName(strSimpleClassName);
				entityManager.persist(entityView);
			}
		}
	}
}
