/*
 * An EntityProperty that stores its value as text of up to 2000 characters, under CLASS value S.
 */
package com.solsarel.base.entities;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@DiscriminatorValue(value = "S")
@XmlRootElement
public class EntityStringProperty extends EntityProperty
{

	private static final long serialVersionUID = -5271398067524712287L;
	
	private String stringValue;

	/**
	 * Returns the stored string, so after setValue(42) this yields the String "42", not an
	 * Integer.
	 */
	@Override
	@Transient
	public Object getValue()
	{
		return getStringValue();
	}

	/**
	 * Null is stored as null; other objects are
	 * stored via toString.
	 */
	@Override
	public void setValue(Object valueGot)
	{
		setStringValue(valueGot == null ? null : String.valueOf(valueGot));
	}
	
	/**
	 * Kept protected so callers go through getValue and setValue; 2000 is the column length.
	 */
	@Column(length=2000)
	protected String getStringValue() {
		return stringValue;
	}

	protected void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

}
