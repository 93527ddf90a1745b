package com.solsarel.base;

import com.solsarel.util.webservice.WSEntity;

import javax.ejb.SessionContext;

/**
 * This is the interface for a event listener. The listener will be informed about the create or merge event.
 * 
 */
public interface EntityEventListener<T> {

	/**
	 * implement this method to implement a hook for the merge event for an entity
	 * 
	 * @param entityGot
	 *            entity that will implement the interface
	 * @param wsEntityGot
	 *            wrapper for the entity that will be merged (could be NULL)
	 * @param sessionContextGot
	 *            context for requested services
	 * @throws SecurityException
	 *             if something happens
	 */
	void onMerge(T entityGot, WSEntity wsEntityGot, SessionContext sessionContextGot) throws SecurityException;

	/**
	 * Lifecycle hooks without arguments. Implementations receive no entity here.
	 */
	void onArchive();

	void onRemove();

	void onCreate();
}
