package com.microsoft.schemas.sharepoint.soap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx type FieldInformationCollection: a sequence of FieldInformation elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldInformationCollection", propOrder = { "fieldInformation" })
public class FieldInformationCollection {

	@XmlElement(name = "FieldInformation")
	protected List<FieldInformation> fieldInformation;

	public List<FieldInformation> getFieldInformation() {
		if (fieldInformation == null) {
			fieldInformation = new ArrayList<FieldInformation>();
		}
		return fieldInformation;
	}
}
