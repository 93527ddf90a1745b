/*
 * The generated type also has InternalName and Id attributes, which this stub drops on
 * unmarshalling and never sends.
 */
package com.microsoft.schemas.sharepoint.soap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx type FieldInformation: one field value of a copied item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldInformation")
public class FieldInformation {

	@XmlAttribute(name = "Type", required = true)
	protected FieldType type;
	@XmlAttribute(name = "DisplayName")
	protected String displayName;
	@XmlAttribute(name = "Value")
	protected String value;

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType value) {
		this.type = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
