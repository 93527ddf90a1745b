/*
 * JPA lifecycle callbacks for BasicEntity instances. Before persist, update and remove, and after
 * load, each calls check with the entity's class, an action name and the id. The persist callback
 * also stamps the last-modification time. Entities that are not BasicEntity subclasses are
 * ignored, apart from the stack logging in onLoad.
 */
package com.solsarel.interception;

import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.beans.ProcessInstanceManager;

import java.util.Calendar;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Jede von diesem Listener erhaltene Methode dient dem Zwecktmanipulieren.
 */
public class BasicEntityListener implements BasicEntitylistenerIF {

	private static Log logger = LogFactory.getLog(BasicEntityListener.class);

	@EJB private ProcessInstanceManager processInstanceManager;

	@Resource private WebServiceContext wsContext;
	@Resource private SessionContext sessionContext;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * The timestamp is set only after check returns, so an exception from check leaves it unset
	 * and aborts the persist.
	 */
	@Override
	@PrePersist
	public final void updateMetaData(Object entityGot)
	throws SecurityException {
		if (BasicEntity.class.isAssignableFrom(entityGot.getClass())) {
			check(entityGot.getClass(), "modify", ((BasicEntity) entityGot)
					.getId());
			if (BasicEntity.class.isAssignableFrom(entityGot.getClass())) {
				((BasicEntity) entityGot)
				.setLastModificationTimeStamp(Calendar.getInstance());
			}
		}
	}

	@Override
	@PostLoad
	public void onLoad(Object entityGot) throws SecurityException {
		// Every loaded entity, of any type, logs the whole current call stack at warn level, one
		// line per frame.
		for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
			String strClassName = el.getClassName();
			String strMethod = el.getMethodName();
			logger.warn(strClassName + " - " + strMethod);
		}
		if (BasicEntity.class.isAssignableFrom(entityGot.getClass())) {
			try {
				check(entityGot.getClass(), "load", ((BasicEntity) entityGot)
						.getId());
			} catch (SecurityException e) {
				// da setzten wir Entity auf null(?)
				entityGot = null;
			}
		}
	}

	@Override
	@PreRemove
	public void onRemove(Object entityGot) throws SecurityException {
		if (BasicEntity.class.isAssignableFrom(entityGot.getClass())) {
			check(entityGot.getClass(), "remove", ((BasicEntity) entityGot)
					.getId());
		}
	}

	@Override
	@PreUpdate
	public void onFlushDirty(Object entityGot) throws SecurityException {
		if (BasicEntity.class.isAssignableFrom(entityGot.getClass())) {
			check(entityGot.getClass(), "modify", ((BasicEntity) entityGot)
					.getId());
		}
	}

	/**
	 * Security-Pruef-Engine fuer Un(Access)rechte.
	 *
	 * @param classGot
	 * Klasse.
	 * @param strActionGot
	 * Aktion.
	 * @param idGot
	 * ID des Objektes.
	 * @throws SecurityException
	 * Exceptions.
	 */
	private void check(Class classGot, String strActionGot, Long idGot)
	throws SecurityException {
		String strClassName = classGot.getClass().getName();
		System.getSecurityManager();
	}
}
