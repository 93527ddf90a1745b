package com.microsoft.schemas.sharepoint.soap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx type DestinationUrlCollection: a sequence of string elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DestinationUrlCollection", propOrder = { "string" })
public class DestinationUrlCollection {

	@XmlElement(name = "string")
	protected List<String> string;

	public List<String> getString() {
		if (string == null) {
			string = new ArrayList<String>();
		}
		return string;
	}
}
