/*
 * Turns an arbitrary bean into a name/value record for web-service transport. The object
 * constructor records the simple class name and the id. It also adds each readable bean property
 * as a WSEntityProperty holding a string value and a type tag chosen from the value's runtime
 * class. Properties sit in a lazily created TreeSet ordered by WSEntityProperty.compareTo, which
 * compares names ignoring case, and lookups scan it for an exact name. Going the other way,
 * getPropertyType finds the getter on the bean class, merge parses the strings back into a
 * target's setter types, and toPropertiesHashTable flattens everything to a Properties object.
 */
package com.solsarel.util.webservice;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.formating.Formater;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.HibernateException;

/**
 * Clase que encapsula una clase (entidad); la misma tiene un id y un nombre de clase y un conjunto de propiedades
 * 
 */

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class WSEntity {
	private Long id;
	private String className;
	private Set<WSEntityProperty> properties;
	/**
	 * Set directly by the object constructor; otherwise resolved from className on first use.
	 */
	private Class beanClass;

	public static final String strPROCESSVARIABLES_CLASSNAME = "ProcessVariable";

	
	/**
	 * Se obtiene una coleccion de tipo WSEntity a partir de una coleccion de tipo objeto
	 * 
	 * @param listGot
	 * @return
	 */
	public static final List<WSEntity> convewrtWSDaoList(Collection listGot) {
		// Each element goes through the object constructor, so a null element throws
		// NullPointerException at getClass().
		List<WSEntity> wsDaoList = new ArrayList<WSEntity>();
		for (Object obj : listGot) {
			WSEntity wsDao = new WSEntity(obj);
			wsDaoList.add(wsDao);
		}
		return wsDaoList;
	}
	

	public WSEntity() {

	}

	public WSEntity(String strClassNameGot, Long idGot) {
		this();
		setClassName(strClassNameGot);
		setId(idGot);
	}

	public WSEntity(Object objectGot) {
		this();
		// Only the simple name is kept, so getBeanClass can resolve it through Class.forName only
		// when beanClass was set here or className was given fully qualified.
		String strClassName = objectGot.getClass().getSimpleName();
		setClassName(strClassName);
		beanClass = objectGot.getClass();

		try {
			// A bean without an id property leaves id null because the exceptions are swallowed;
			// an id that is not a Long throws ClassCastException, which is not caught.
			Long id = (Long)PropertyUtils.getSimpleProperty(objectGot, "id");
			setId(id);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
		}		
		
		// The descriptors include "class" from getClass(), so it is added as a property too;
		// properties without a readable getter, or whose getter throws, are skipped.
		for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(objectGot)) {
			String strName = propertyDescriptor.getDisplayName();
			
			try {
				Object value = PropertyUtils.getSimpleProperty(objectGot, strName);
				addPropertie(strName, value); 
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			}
		}
	}

	public final void removeProperty(String strPropertyName) {
		Set<WSEntityProperty> props = getProperties();
		// TreeSet.remove locates the element by compareTo, so the match it removes is found by
		// name ignoring case.
		if (getPropertyByName(strPropertyName) != null) {
			props.remove(getPropertyByName(strPropertyName));
			setProperties(props);
		}
	}

	/**
	 * @return the className
	 */
	public final String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            the className to set
	 */
	public final void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the id
	 */
	public final Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public final void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the properties
	 */
	public final Set<WSEntityProperty> getProperties() {
		// Created lazily so callers never get null; a Set passed to setProperties replaces it, and
		// its own ordering then applies.
		if (properties == null) {
			properties = new TreeSet<WSEntityProperty>();
		}
		return properties;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public final void setProperties(Set<WSEntityProperty> properties) {
		this.properties = properties;
	}

	public Class getBeanClass() throws ClassNotFoundException {
		if (beanClass == null) {
			beanClass = Class.forName(getClassName());
		}
		return beanClass;
	}

	public final String getPropertyStringValue(String strPropertyNameGot) {
		// A missing property yields "" while a present property with a null value yields null.
		String propertyValue = "";
		WSEntityProperty property = getPropertyByName(strPropertyNameGot);
		if (property != null) {
			propertyValue = property.getValue();
		}
		return propertyValue;
	}

	public final void setPropertyStringValue(String strPropertyNameGot, String strValueGot) {
		WSEntityProperty property = getPropertyByName(strPropertyNameGot);
		if (property != null) {
			property.setValue(strValueGot);
		} else {
			addPropertie(strPropertyNameGot, strValueGot);
		}
	}

	public final WSEntityProperty getPropertyByName(String strPropertyNameGot) {
		// A null name returns null; otherwise the first case-sensitive match in set order is
		// returned.
		if (strPropertyNameGot != null) {
			for (WSEntityProperty property : getProperties()) {
				String strName = property.getName();
				if (strPropertyNameGot.equals(strName)) {
					return property;
				}
			}
		}
		return null;
	}

	/**
	 * Determines the return type of the getter (or "is" getter) of the given property on the bean class.
	 */
	public final Class getPropertyType(String strPropertieNameGot) throws SecurityException, NoSuchMethodException, ClassNotFoundException {
		Class typeClass = null;
		Method method = null;

		// For "active" this tries getActive() and then isActive(). getDeclaredMethod sees only
		// methods declared on the bean class itself, not inherited ones. An empty name throws
		// StringIndexOutOfBoundsException, and a failed second lookup propagates
		// NoSuchMethodException.
		String strMethodName = "get" + strPropertieNameGot.substring(0, 1).toUpperCase() + strPropertieNameGot.substring(1);
		try {
			method = getBeanClass().getDeclaredMethod(strMethodName);
		} catch (NoSuchMethodException e) {
			strMethodName = "is" + strPropertieNameGot.substring(0, 1).toUpperCase() + strPropertieNameGot.substring(1);
			method = getBeanClass().getDeclaredMethod(strMethodName);
		}
		typeClass = method.getReturnType();
		return typeClass;
	}

	@Deprecated
	public final Object merge(Object objectGot) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {

		// Properties are written one at a time, so an exception part way through leaves the
		// earlier ones already set on objectGot.
		for (WSEntityProperty property : getProperties()) {
			// Bestimme setter methode
			Object value = null;
			PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(objectGot, property.getName());
			if (descriptor != null) {
				Class classType = descriptor.getPropertyType();
				if (Double.class.isAssignableFrom(classType)) {
					value = Double.valueOf(property.getValue());
				} else if (Long.class.isAssignableFrom(classType)) {
					// Parses the string directly, e.g. "42" becomes 42L; a non-numeric string
					// throws NumberFormatException.
					value = Long.valueOf(property.getValue());
				} else if (Integer.class.isAssignableFrom(classType)) {
					value = Integer.valueOf(property.getValue());
				} else if (Calendar.class.isAssignableFrom(classType) || Date.class.isAssignableFrom(classType)) {
					// date values are not merged
				} else if (Locale.class.isAssignableFrom(classType)) {
					// The whole string is taken as the language, e.g. "de".
					value = new Locale(property.getValue());
				} else {
					value = property.getValue();
				}

				// Null values, including every date property, are never written, so such fields
				// keep their current value.
				if (value != null) {
					PropertyUtils.setSimpleProperty(objectGot, property.getName(), value);
				}
			} else {
				throw new NoSuchMethodException("There is no Method '" + property.getName() + "' on '" + objectGot.getClass().getName() + "'");
			}
		}

		return objectGot;
	}

	/**
	 * The TreeSet ignores a property whose name equals an existing one ignoring case, so in every
	 * addPropertie overload the first entry under a name stays.
	 */
	public final void addPropertie(String strName, String strValue) {
		addPropertie(strName, strValue, "string");
	}

	public final void addPropertie(String strName, WSEntity strValue) {
		WSEntityProperty propertie = new WSEntityProperty(strName, strValue, "entity");
		getProperties().add(propertie);
	}

	public final void addPropertie(String strName, String strValue, String strTypeGot) {
		WSEntityProperty propertie = new WSEntityProperty(strName, strValue, strTypeGot);
		getProperties().add(propertie);
	}

	public final void addPropertie(String strName, String strValue, String strTypeGot, String strLabelGot) {
		WSEntityProperty propertie = new WSEntityProperty(strName, strValue, strTypeGot, strLabelGot);
		getProperties().add(propertie);
	}

	public final void addPropertie(String strName, Object objValue) {
		// A null value is recorded as an empty string tagged as a string.
		String strValue = "";
		String strType = WSEntityProperty.strTYPE_STRING;
		try {
			if (objValue != null) {
				strValue = Formater.getInstance().getStringValue(objValue);

				// Type tags use exact class equality, so a subclass such as java.sql.Timestamp
				// keeps the string tag.
				if (String.class.equals(objValue.getClass())) {
					strType = WSEntityProperty.strTYPE_STRING;
				} else if (Long.class.equals(objValue.getClass())) {
					strType = WSEntityProperty.strTYPE_LONG;
				} else if (Double.class.equals(objValue.getClass())) {
					strType = WSEntityProperty.strTYPE_DOUBLE;
				} else if (Date.class.equals(objValue.getClass()) || Calendar.class.equals(objValue.getClass())) {
					strType = WSEntityProperty.strTYPE_DATE;
				} else if (BasicEntity.class.isAssignableFrom(objValue.getClass())) {
					//this object is an entity
					strType = WSEntityProperty.strTYPE_ENTITY + "[" +  objValue.getClass().getSimpleName() + ";" + ((BasicEntity)objValue).getId()+ "]";
					strValue = ((BasicEntity)objValue).getName();
				}
			}
		} catch (HibernateException e) {

		}
		// A nested WSEntity is stored as the property's entity under the "entity" tag, and the
		// formatted string above is discarded.
		if (objValue != null && WSEntity.class.isAssignableFrom(objValue.getClass())){
			addPropertie(strName, (WSEntity) objValue);
		}else{
			addPropertie(strName, strValue, strType);
		}
	}

	/**
	 * @return java.util.Properties-object initialized with the values from this WSEntity.
	 */
	public Properties toPropertiesHashTable() {
		Properties properties = new Properties();
		for (WSEntityProperty property : this.getProperties()) {
			// Properties rejects null values, so a property with a null value throws
			// NullPointerException here.
			properties.put(property.getName(), property.getValue());
		}
		return properties;
	}
}
