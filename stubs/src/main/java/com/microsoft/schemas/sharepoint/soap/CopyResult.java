/*
 * ErrorCode values that this stub's enum lacks, such as Unknown, unmarshal to null here, while the
 * generated enum has a constant for each.
 */
package com.microsoft.schemas.sharepoint.soap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Stand-in for the generated Copy.asmx type CopyResult: the outcome for one destination URL.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CopyResult")
public class CopyResult {

	@XmlAttribute(name = "ErrorCode", required = true)
	protected CopyErrorCode errorCode;
	@XmlAttribute(name = "ErrorMessage")
	protected String errorMessage;
	@XmlAttribute(name = "DestinationUrl")
	protected String destinationUrl;

	public CopyErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(CopyErrorCode value) {
		this.errorCode = value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String value) {
		this.errorMessage = value;
	}

	public String getDestinationUrl() {
		return destinationUrl;
	}

	public void setDestinationUrl(String value) {
		this.destinationUrl = value;
	}
}
