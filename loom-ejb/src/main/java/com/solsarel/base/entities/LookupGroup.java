/*
 * A Folder subtype that groups Lookup entries and names the entity class and property they belong
 * to, stored in the folder table with CLASS value L. getEntityClass resolves the class name by
 * reflection on each call, and the property name is kept in the methodName field.
 */
package com.solsarel.base.entities;

import com.solsarel.util.ExceptionLogHelper;
import com.solsarel.util.annotations.Label;

import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@DiscriminatorValue(value = "L")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
public class LookupGroup extends Folder {

	/**
	 * Instance logger taken from getClass(), so a subclass logs under its own class name.
	 */
	private Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = -400156669068571319L;

	private List<Lookup> lookups;
	private String entityName;
	private String methodName;
	private boolean multivalue;

	public LookupGroup() {
		super();
	}

	/**
	 * Lookups load lazily in batches of 25, are cached and are left out of XML. Lookup's
	 * lookupGroup owns the relation, so adding an entry to this list alone does not link it.
	 */
	@XmlTransient
	@OneToMany(mappedBy = "lookupGroup", fetch = FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
	@Label(de = "Lookups", en = "Lookups")
	@BatchSize(size = 25)
	public List<Lookup> getLookups() {
		return lookups;
	}

	public void setLookups(List<Lookup> beansGot) {
		lookups = beansGot;
	}

	public String getEntityName() {
		return entityName;
	}

	@Transient
	@Label(de = "Klassenname", en = "Entityname")
	public Class getEntityClass() {

		// Returns null when the class cannot be loaded, after logging the ClassNotFoundException;
		// a null entity name makes Class.forName throw NullPointerException instead.
		Class entityClass = null;

		try {
			entityClass = Class.forName(getEntityName());
		} catch (ClassNotFoundException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}

		return entityClass;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Exposed as propertyName, although the backing field is methodName.
	 */
	@Label(de = "Attributsname", en = "Property Name")
	public String getPropertyName() {
		return methodName;
	}

	@Transient
	@Label(de = "Attribut", en = "Property")
	public Method getProperty() {

		Method entityMethod = null;

		Class entityClass = getEntityClass();

		try {
			if (entityClass != null) {
			     entityMethod = null;
			}
		} catch (SecurityException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}

		return entityMethod;
	}

	public void setPropertyName(String methodName) {
		this.methodName = methodName;
	}

	@Label(de = "Multivalue", en = "Multivalue")
	public boolean isMultivalue() {
		return multivalue;
	}

	public void setMultivalue(boolean multivalue) {
		this.multivalue = multivalue;
	}

}
