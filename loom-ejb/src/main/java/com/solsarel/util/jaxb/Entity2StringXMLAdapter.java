/*
 * Writes an entity as a short text label for XML. marshal first passes the entity through
 * HibernateHelper.initProxy and then builds "name(id)", or "label(id)" for a User. If reading it
 * still throws LazyInitializationException, getEntityID pulls the id straight from the javassist
 * proxy's handler by reflection. unmarshal returns null for any string.
 */
package com.solsarel.util.jaxb;

import com.solsarel.base.BasicEntity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.HibernateHelper;

import java.lang.reflect.Field;

import javassist.util.proxy.MethodHandler;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LazyInitializationException;
import org.hibernate.proxy.AbstractLazyInitializer;

public class Entity2StringXMLAdapter extends XmlAdapter<String, BasicEntity> {


	@Override
	public String marshal(BasicEntity entityGot) throws Exception {
		
		entityGot = (BasicEntity)HibernateHelper.initProxy(entityGot);
	
		// Entity is initialized --> proceed
		
		String strValue = "";
	
			try {
				Long id = entityGot.getId();
				
				// The test uses the runtime class, so User subclasses also use getLabel; a User
				// labelled "admin" with id 7 gives "admin(7)".
				if (User.class.isAssignableFrom(entityGot.getClass())){
					strValue = ((User)entityGot).getLabel() + "(" + id + ")";
				} else {
					strValue = entityGot.getName() + "(" + id + ")";		
				}
				
			} catch (LazyInitializationException e){
				Long id = getEntityID(entityGot);
				// When the proxy id cannot be read, the label becomes "lazy (-1)".
				if (id == null) id = new Long(-1);
				strValue = "lazy (" + id + ")";
			} 
		
		return strValue;
	}
 
	@Override
	public BasicEntity unmarshal(String v) throws Exception {
		return null;
	}

	
	/**
	 * Takes the first declared field named "handler" whose type can hold a MethodHandler and reads
	 * Hibernate's AbstractLazyInitializer "id" field from it, expecting a Long. Any reflection
	 * error is logged and null returned; the loop stops at that field whether or not reading
	 * succeeded.
	 */
	private Long getEntityID(BasicEntity entityGot){
		
		Log logger = LogFactory.getLog(Entity2StringXMLAdapter.class);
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
						logger.error(e);
					} catch (IllegalArgumentException e) {
						logger.error(e);
					} catch (IllegalAccessException e) {
						logger.error(e);
					} catch (NoSuchFieldException e) {
						logger.warn("======= THIS EXCEPTION DEPENDS ON A NEWER HIBERNATE VERSION!!!!!! ========", e);						
					}
					break;
				}
			}
		}
	
		return entityId;		
	}
}
