package com.solsarel.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.internal.SessionImpl;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.proxy.HibernateProxy;

public class HibernateHelper {
	
	static Log logger = LogFactory.getLog(HibernateHelper.class);
	
	/**
	 * Get the hibernate ORM session out of the EntityManager
	 * 
	 * @return
	 */
	public static final Session getHibernateSession( EntityManager entityManagerGot ) {
		return (Session)entityManagerGot.getDelegate();
	}

	/**
	 * Initialize a bean or a proxy instance to get the real object
	 * 
	 * @param obj
	 */
	@SuppressWarnings("unchecked")
	public static final <E> E initProxy( Object obj ) {
		// Returns the unwrapped entity when obj is a proxy, else obj itself; on any failure obj is
		// returned unchanged.
		try {
			if( !Hibernate.isInitialized(obj) ) {
				Hibernate.initialize(obj);
			}

			if (!(obj instanceof HibernateProxy)) {
				return (E) obj;
			}

			return (E) ((HibernateProxy) obj).getHibernateLazyInitializer().getImplementation();
			
		} catch ( Exception e) {			
			
			return (E) obj;
		}
		
	}
	
	/**
	 * Get the real DB column name from an entity and a property/field name
	 * 
	 * @param entityManager
	 * @param clazz
	 * @param field
	 * @return
	 */
	public static final <E> String getRealColumnName( EntityManager entityManager, Class<E> clazz, String field ){
		Session session = (Session) entityManager.getDelegate();
		SessionFactory sessionFactory = session.getSessionFactory();
		AbstractEntityPersister aep = (AbstractEntityPersister) sessionFactory.getClassMetadata(clazz);
		// Only the first column is returned, so properties mapped to several columns lose the
		// rest.
		return aep.getPropertyColumnNames( field )[0];
	}
	
	/**
	 * Returns null, not OTHER, when the connection or its metadata cannot be read.
	 */
	public static EDatabaseType getDBType( EntityManager entityManager ){

		EDatabaseType res = null;
		
		
		try {
			// Requires the entity manager to be backed by a Hibernate SessionImpl.
			Connection connection = entityManager.unwrap( SessionImpl.class).connection();
			DatabaseMetaData metaData = connection.getMetaData();
			res = EDatabaseType.detect(metaData.getDatabaseProductName());
	        
	    } catch ( Exception e){
	    	logger.error("DB type not detected");
	    }
		
		return res;
	}
}
