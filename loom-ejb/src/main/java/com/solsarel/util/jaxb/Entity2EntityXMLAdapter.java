/*
 * Passes BasicEntity objects through JAXB unchanged in both directions, with marshal first
 * touching getId so that a lazy-loading failure gets logged.
 */
package com.solsarel.util.jaxb;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.lang.reflect.Field;

import javassist.util.proxy.MethodHandler;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LazyInitializationException;
import org.hibernate.proxy.AbstractLazyInitializer;

/**
 * Adapter to marshall a Base Entity for XML parsing
 *
 */
public class Entity2EntityXMLAdapter extends XmlAdapter<BasicEntity, BasicEntity> {

	/**
	 * Receives the formatted LazyInitializationException that marshal catches.
	 */
	static Log logger = LogFactory.getLog(Entity2EntityXMLAdapter.class);
	
		@Override
		public BasicEntity marshal(BasicEntity entityGot) throws Exception {
				// accessing the id reveals an uninitialized hibernate lazy proxy;
				// the failure is only logged, the entity is returned anyway
				try {
					 entityGot.getId();					
				} catch (LazyInitializationException e){
					logger.error(ExceptionLogHelper.formatException(e), e);
				} 
			
			return entityGot;
		}
	 
		@Override
		public BasicEntity unmarshal(BasicEntity entityGot) throws Exception {
			return entityGot;
		}

		private static  Long getEntityID(BasicEntity entityGot) {
			Long entityId = null;

			Class clazz = entityGot.getClass();
			Field[] declaredFields = clazz.getDeclaredFields();
			for (Field fieldHandler : declaredFields) {
				if (fieldHandler.getType().isAssignableFrom(MethodHandler.class)){
					if (fieldHandler.getName().equals("handler")){
						try {
							fieldHandler.setAccessible(true);
							MethodHandler methodHandler = (javassist.util.proxy.MethodHandler)fieldHandler.get(entityGot);
							Field fieldID = AbstractLazyInitializer.class.getDeclaredField("id");
							fieldID.setAccessible(true);
							entityId = (Long)fieldID.get(methodHandler);
						} catch (SecurityException e) {
							logger.error(ExceptionLogHelper.formatException(e), e);
						} catch (IllegalArgumentException e) {
							logger.error(ExceptionLogHelper.formatException(e), e);
						} catch (IllegalAccessException e) {
							logger.error(ExceptionLogHelper.formatException(e), e);
						} catch (NoSuchFieldException e) {
							logger.warn("======= THIS EXCEPTION DEPENDS ON A NEWER HIBERNATE VERSION!!!!!! ========");
							logger.warn(ExceptionLogHelper.formatException(e), e);
						}
						break;
					}
				}
			}
			return entityId;
		}

}
