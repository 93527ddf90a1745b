/*
 * Forces lazily loaded Hibernate data in a call's result to load once the target method has run.
 * intercept hands each element of a returned collection, each value of a returned map, or a
 * returned BasicEntity to readObject. readObject reads every readable property through Commons
 * BeanUtils, except those whose getter carries @XmlTransient. For referenced entities it touches
 * the @XmlID properties, then initializes uninitialized proxies and lazy collections and recurses
 * into the entities they hold.
 */
package com.solsarel.interception;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.HibernateHelper;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;

public class LazyInitializationInterceptor {

	private Log logger = LogFactory.getLog(this.getClass());

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		Object object = context.proceed();
		
		long lTime = System.currentTimeMillis();
		// A null result, or one that is none of these three kinds, is returned without any
		// loading.
		if (object != null) {
			if (Collection.class.isAssignableFrom(object.getClass())) {
				for (Object objCol : (Collection) object) {
					readObject(objCol);
				}
			} else if (Map.class.isAssignableFrom(object.getClass())) {
				for (Object key : ((Map) object).keySet()) {
					readObject(((Map) object).get(key));
				}
			} else if (BasicEntity.class.isAssignableFrom(object.getClass())) {
				readObject(object);
			}
		}
		// The logged duration covers only the loading walk, in milliseconds, not the target
		// method.
		logger.info("Duration for LazyInitializationInterceptor : "
				+ (System.currentTimeMillis() - lTime));
		return object;
	}

	private void readObject(Object obj) {

		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(obj)) {
			// Write-only properties have no getter, so they are logged and skipped.
			if (pd.getReadMethod() == null) {
				logger.info("read Method was null");
				logger.info(pd.getName() + " # " + pd.getDisplayName() + " # "
						+ pd.getPropertyType());
			} else {
				Annotation anTransient = pd.getReadMethod().getAnnotation(
						XmlTransient.class);
				// Properties whose getter is marked @XmlTransient are never read, so their lazy
				// data stays unloaded.
				if (anTransient == null) {

					try {
						Object returnValue = PropertyUtils.getProperty(obj, pd
								.getName());
						if (returnValue != null) {
							// initialize all values in property within
							
							Annotation anIDREF = pd.getReadMethod().getAnnotation(XmlIDREF.class);
							
							// For an entity reference not marked @XmlIDREF, each getter annotated
							// @XmlID on the referenced object is called, so its identifier gets
							// loaded even if the entity is not walked further.
							if (anIDREF == null && BasicEntity.class.isAssignableFrom(returnValue.getClass())) {
								for (PropertyDescriptor referencedPd : PropertyUtils.getPropertyDescriptors(returnValue)) {
									Method readMethod = referencedPd.getReadMethod();
									if (readMethod != null) {
										Annotation anId = readMethod.getAnnotation(XmlID.class);										
										if (anId != null) {
											PropertyUtils.getProperty(returnValue, referencedPd.getName());
										}
									}
								}
								
							}
							
							if (returnValue instanceof BasicEntity) {
								// Only uninitialized proxies are unwrapped and walked. An entity
								// that is already loaded is not descended into, so once a proxy is
								// loaded, meeting it again does not recurse again.
								if (!Hibernate.isInitialized(returnValue)) {
									returnValue = HibernateHelper.initProxy(returnValue);
									// iterate through values in property
									readObject(returnValue);
								}
							} else if (returnValue instanceof Collection || returnValue instanceof Map) {
								// Lazy collections are loaded once and their entities walked.
								if (!Hibernate.isInitialized(returnValue)) {
									// Collections and maps that are already initialized are not
									// walked. For a map, only the values are visited and the keys
									// are not.
									Hibernate.initialize(returnValue);
									Collection<?> elements = returnValue instanceof Map
											? ((Map<?, ?>) returnValue).values()
											: (Collection<?>) returnValue;
									for (Object element : elements) {
										if (element instanceof BasicEntity) {
											readObject(element);
										}
									}
								}
							}
						}
					} catch (IllegalAccessException e) {
						// Reflection failures are logged, and the walk goes on with the next
						// property.
						logger.warn(e);
					} catch (InvocationTargetException e) {
						logger.warn(e);
					} catch (NoSuchMethodException e) {
						logger.warn(e);
					}
				}
			}
		}
	}
}
