/*
 * Serves as EntityEventRule's default listener; every hook body is empty, so merge, create,
 * archive and remove do nothing.
 */
package com.solsarel.base;

import com.solsarel.util.webservice.WSEntity;

import javax.ejb.SessionContext;

public class BasicEntityEventListener implements EntityEventListener<BasicEntity> {

	public void onArchive() {

	}

	public void onCreate() {

	}

	public void onMerge(BasicEntity entityGot, WSEntity wsEntityGot, SessionContext sessionContextGot) throws SecurityException {

	}

	public void onRemove() {

	}

}
