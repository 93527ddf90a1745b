package com.solsarel.identity.beans;

import com.solsarel.base.BasicEntity;
import com.solsarel.identity.entities.EntityView;
import com.solsarel.identity.entities.User;

import java.util.List;

import javax.ejb.Local;

@Local
public interface EntityViewManager {

	EntityView getViewsforEntityId(Long entityId, String className, Long userId);

	EntityView getViewsforEntity(BasicEntity basicEntity, User user);

	EntityView getViewsforEntityWithCurrentUser(BasicEntity basicEntity);

	void setEntityUnread(String strClassName, Long idGot);

	void setEntitiesUnread(String strClassName, List<Long> idsGot);

	/**
	 * Loads the entity by class name and id and delegates to setEntityReadObject.
	 * @param strClassName simple class name of the entity
	 * @param idGot id of the entity
	 */
	void setEntityRead(String strClassName, Long idGot);

	void setEntitiesRead(String strClassName, List<Long> idsGot);
	
	void setEntityReadObject(Object entity);

}
