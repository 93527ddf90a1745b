package com.microsoft.schemas.sharepoint.soap;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx enum FieldType (only the values used here).
 */
@XmlType(name = "FieldType")
@XmlEnum
public enum FieldType {

	/**
	 * A field type other than these two unmarshals to null here, unlike the generated enum, which
	 * lists them all.
	 */
	@XmlEnumValue("Text")
	TEXT,
	@XmlEnumValue("Number")
	NUMBER
}
