/*
 * Declares only GetListItems, UpdateListItems, CheckOutFile and CheckInFile, while the generated
 * Lists.asmx port type has many more operations, such as GetList, GetListCollection and
 * UndoCheckOut, which this stub lacks.
 */
package com.microsoft.schemas.sharepoint.soap;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Stand-in for the generated port type of SharePoint's Lists.asmx (SOAP 1.1, document/literal wrapped).
 */
@WebService(name = "ListsSoap", targetNamespace = ListsSoap.NS)
public interface ListsSoap {

	String NS = "http://schemas.microsoft.com/sharepoint/soap/";

	@WebMethod(operationName = "GetListItems", action = NS + "GetListItems")
	@WebResult(name = "GetListItemsResult", targetNamespace = NS)
	@RequestWrapper(localName = "GetListItems", targetNamespace = NS, className = "com.microsoft.schemas.sharepoint.soap.GetListItems")
	@ResponseWrapper(localName = "GetListItemsResponse", targetNamespace = NS, className = "com.microsoft.schemas.sharepoint.soap.GetListItemsResponse")
	GetListItemsResponse.GetListItemsResult getListItems(@WebParam(name = "listName", targetNamespace = NS) String listName,
			@WebParam(name = "viewName", targetNamespace = NS) String viewName,
			@WebParam(name = "query", targetNamespace = NS) GetListItems.Query query,
			@WebParam(name = "viewFields", targetNamespace = NS) GetListItems.ViewFields viewFields,
			@WebParam(name = "rowLimit", targetNamespace = NS) String rowLimit,
			@WebParam(name = "queryOptions", targetNamespace = NS) GetListItems.QueryOptions queryOptions,
			@WebParam(name = "webID", targetNamespace = NS) String webID);

	@WebMethod(operationName = "UpdateListItems", action = NS + "UpdateListItems")
	@WebResult(name = "UpdateListItemsResult", targetNamespace = NS)
	@RequestWrapper(localName = "UpdateListItems", targetNamespace = NS, className = "com.microsoft.schemas.sharepoint.soap.UpdateListItems")
	@ResponseWrapper(localName = "UpdateListItemsResponse", targetNamespace = NS, className = "com.microsoft.schemas.sharepoint.soap.UpdateListItemsResponse")
	UpdateListItemsResponse.UpdateListItemsResult updateListItems(@WebParam(name = "listName", targetNamespace = NS) String listName,
			@WebParam(name = "updates", targetNamespace = NS) UpdateListItems.Updates updates);

	@WebMethod(operationName = "CheckOutFile", action = NS + "CheckOutFile")
	@WebResult(name = "CheckOutFileResult", targetNamespace = NS)
	@RequestWrapper(localName = "CheckOutFile", targetNamespace = NS)
	@ResponseWrapper(localName = "CheckOutFileResponse", targetNamespace = NS)
	boolean checkOutFile(@WebParam(name = "pageUrl", targetNamespace = NS) String pageUrl,
			@WebParam(name = "checkoutToLocal", targetNamespace = NS) String checkoutToLocal,
			@WebParam(name = "lastmodified", targetNamespace = NS) String lastmodified);

	@WebMethod(operationName = "CheckInFile", action = NS + "CheckInFile")
	@WebResult(name = "CheckInFileResult", targetNamespace = NS)
	@RequestWrapper(localName = "CheckInFile", targetNamespace = NS)
	@ResponseWrapper(localName = "CheckInFileResponse", targetNamespace = NS)
	boolean checkInFile(@WebParam(name = "pageUrl", targetNamespace = NS) String pageUrl,
			@WebParam(name = "comment", targetNamespace = NS) String comment,
			@WebParam(name = "CheckinType", targetNamespace = NS) String checkinType);
}
