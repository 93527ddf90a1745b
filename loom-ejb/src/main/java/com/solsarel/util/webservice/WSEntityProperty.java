package com.solsarel.util.webservice;

import com.solsarel.base.BasicEntity;
import com.solsarel.util.formating.Formater;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Clase que encapsula una propiedad de un BasicEntity; la misma tiene un nombre y un valor y un tipo.
 * 
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class WSEntityProperty implements Comparable<WSEntityProperty> {
	public static final String strTYPE_ENTITY = "entity";
	public static final String strTYPE_DATE = "date";
	public static final String strTYPE_LONG = "long";
	public static final String strTYPE_DOUBLE = "double";
	public static final String strTYPE_STRING = "string";
	public static final String strTYPE_BOOLEAN = "boolean";

	private String name;
	private String value;
	private String label;
	private String type;
	private String status;
	/**
	 * Excluded from XML by the transient getter.
	 */
	private WSEntity wsDao;
	private WSEntity entity;
	private List<WSEntity> entities;

	public WSEntityProperty() {

	}

	public WSEntityProperty(String strName, String strValue) {
		this(strName, strValue, WSEntityProperty.strTYPE_STRING);
	}

	public WSEntityProperty(String strName, String strValue, String strTypeGot, String strLabelGot) {
		this();
		setName(strName);
		setValue(strValue);
		setType(strTypeGot);
		setLabel(strLabelGot);
	}

	/**
	 * @param strName
	 * @param strValue
	 * @param strTypeGot
	 *            (Datentyp und null möglich ... entityset etc.)
	 */
	public WSEntityProperty(String strName, String strValue, String strTypeGot) {
		this();
		setName(strName);
		setValue(strValue);
		setType(strTypeGot);
	}

	public WSEntityProperty(String strName, WSEntity wsEntityValueGot, String strTypeGot) {
		this();
		setName(strName);
		setEntity(wsEntityValueGot);		
		setType(strTypeGot);
	}

	public WSEntityProperty(String strName, WSEntity wsEntityValueGot, String strTypeGot, String strLabelGot) {
		this(strName, wsEntityValueGot, strTypeGot);
		setLabel(strLabelGot);
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the value
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * XML Export vermeiden
	 * 
	 * @return the wsDao
	 */
	@XmlTransient
	public final WSEntity getWSDao() {
		return wsDao;
	}

	/**
	 * @param mergeBean
	 *            the wsDao to set
	 */
	public final void setWSDao(WSEntity mergeBean) {
		wsDao = mergeBean;
	}

	/**
	 * Converts the string value into an object of the given type; date and entity types yield null.
	 * 
	 * @param propertieType
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws ClassNotFoundException
	 */
	public final Object getPropertyValue(Class propertieType) throws SecurityException, NoSuchMethodException, ClassNotFoundException {
		Object propertieValue = null;
		String strValue = getValue();
		if (String.class.equals(propertieType)) {
			propertieValue = strValue;
		} else if (Double.class.equals(propertieType)) {
			// Conversion of numbers is delegated to Formater, so its parsing rules and null
			// handling apply.
			propertieValue = Formater.getInstance().getDoubleValue(strValue);
		} else if (Long.class.equals(propertieType)) {
			propertieValue = Formater.getInstance().getLongValue(strValue);
		} else if (Integer.class.equals(propertieType)) {
			propertieValue = Formater.getInstance().getIntegerValue(strValue);
		} else if (Locale.class.equals(propertieType)) {
			// The whole string becomes the language part of the Locale.
			propertieValue = new Locale(strValue);
		} else if (Calendar.class.equals(propertieType) || Date.class.equals(propertieType) || BasicEntity.class.equals(propertieType)) {
			// no conversion for dates and entities
		} else {
			propertieValue = strValue;
		}
		return propertieValue;
	}

	/**
	 * @return the type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public final void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the entity
	 */
	public WSEntity getEntity() {
		return entity;
	}

	/**
	 * @param entity
	 *            the entity to set
	 */
	public void setEntity(WSEntity entity) {
		this.entity = entity;
	}

	/**
	 * @return the entities
	 */
	public List<WSEntity> getEntities() {
		return entities;
	}

	/**
	 * @param entities
	 *            the entities to set
	 */
	public void setEntities(List<WSEntity> entities) {
		this.entities = entities;
	}

	/**
	 * @return the label
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Orders by name ignoring case; two null-named properties both compare as less than each
	 * other, which breaks the Comparable contract in sorted sets.
	 */
	@Override
	public int compareTo(WSEntityProperty o) {		
		if (getName() != null && o.getName() != null) {
			return getName().compareToIgnoreCase(o.getName());
		}
		// Any null name sorts as less, so TreeSet never treats it as a duplicate.
		return -1;
	}

}
