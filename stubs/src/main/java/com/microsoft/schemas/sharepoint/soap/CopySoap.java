/*
 * Declares CopyIntoItems and GetItem, while the generated Copy.asmx port type also has
 * CopyIntoItemsLocal, which this stub lacks.
 */
package com.microsoft.schemas.sharepoint.soap;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Stand-in for the generated port type of SharePoint's Copy.asmx (SOAP 1.1, document/literal wrapped).
 */
@WebService(name = "CopySoap", targetNamespace = ListsSoap.NS)
public interface CopySoap {

	@WebMethod(operationName = "CopyIntoItems", action = ListsSoap.NS + "CopyIntoItems")
	@RequestWrapper(localName = "CopyIntoItems", targetNamespace = ListsSoap.NS)
	@ResponseWrapper(localName = "CopyIntoItemsResponse", targetNamespace = ListsSoap.NS)
	void copyIntoItems(@WebParam(name = "SourceUrl", targetNamespace = ListsSoap.NS) String sourceUrl,
			@WebParam(name = "DestinationUrls", targetNamespace = ListsSoap.NS) DestinationUrlCollection destinationUrls,
			@WebParam(name = "Fields", targetNamespace = ListsSoap.NS) FieldInformationCollection fields,
			@WebParam(name = "Stream", targetNamespace = ListsSoap.NS) byte[] stream,
			@WebParam(name = "CopyIntoItemsResult", targetNamespace = ListsSoap.NS, mode = WebParam.Mode.OUT) Holder<Long> copyIntoItemsResult,
			@WebParam(name = "Results", targetNamespace = ListsSoap.NS, mode = WebParam.Mode.OUT) Holder<CopyResultCollection> results);

	@WebMethod(operationName = "GetItem", action = ListsSoap.NS + "GetItem")
	@RequestWrapper(localName = "GetItem", targetNamespace = ListsSoap.NS)
	@ResponseWrapper(localName = "GetItemResponse", targetNamespace = ListsSoap.NS)
	void getItem(@WebParam(name = "Url", targetNamespace = ListsSoap.NS) String url,
			@WebParam(name = "GetItemResult", targetNamespace = ListsSoap.NS, mode = WebParam.Mode.OUT) Holder<Long> getItemResult,
			@WebParam(name = "Fields", targetNamespace = ListsSoap.NS, mode = WebParam.Mode.OUT) Holder<FieldInformationCollection> fields,
			@WebParam(name = "Stream", targetNamespace = ListsSoap.NS, mode = WebParam.Mode.OUT) Holder<byte[]> stream);
}
