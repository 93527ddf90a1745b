package com.microsoft.schemas.sharepoint.soap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx type CopyResultCollection: a sequence of CopyResult elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CopyResultCollection", propOrder = { "copyResult" })
public class CopyResultCollection {

	@XmlElement(name = "CopyResult")
	protected List<CopyResult> copyResult;

	public List<CopyResult> getCopyResult() {
		if (copyResult == null) {
			copyResult = new ArrayList<CopyResult>();
		}
		return copyResult;
	}
}
