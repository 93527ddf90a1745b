package com.microsoft.schemas.sharepoint.soap;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx enum CopyErrorCode (only the values used here).
 */
@XmlType(name = "CopyErrorCode")
@XmlEnum
public enum CopyErrorCode {

	@XmlEnumValue("Success")
	SUCCESS,
	@XmlEnumValue("DestinationInvalid")
	DESTINATION_INVALID,
	@XmlEnumValue("DestinationCheckedOut")
	DESTINATION_CHECKED_OUT
}
