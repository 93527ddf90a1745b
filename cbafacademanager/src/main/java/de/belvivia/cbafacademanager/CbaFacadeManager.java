package de.belvivia.cbafacademanager;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * 
 * SOAP port interface of the CbaFacadeManager web service.
 * 
 */
@WebService(targetNamespace = "http://www.cba-facade.de/CbaFacadeManager", name = "CbaFacadeManager")
@XmlSeeAlso({ ObjectFactory.class })
public interface CbaFacadeManager {

    /**
     * 
     * Documents a starting transaction for the Integrated Engineering Entity service calls. The returned
     * TransactionNumber is used for any following method calls.
     * 
     * 
     * @param sessionId
     * @return returns int
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "TransactionBegin")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "TransactionBegin", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
            className = "de.belvivia.cbafacademanager.TransactionBegin")
    @ResponseWrapper(localName = "TransactionBeginResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
            className = "de.belvivia.cbafacademanager.TransactionBeginResponse")
    public int transactionBegin(@WebParam(name = "arg0", targetNamespace = "") String sessionId) throws SaaSTecException
    ;

    /**
     * 
     * End a transaction for the Integrated Engineering Entity service calls by means of the TransactionNumber
     * retrieved with a former TransactionBegin() method call.
     * 
     * 
     * @param sessionId
     * @param commit
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "TransactionEnd")
    @RequestWrapper(localName = "TransactionEnd", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
            className = "de.belvivia.cbafacademanager.TransactionEnd")
    @ResponseWrapper(localName = "TransactionEndResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.TransactionEndResponse")
    public void transactionEnd(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
        @WebParam(name = "arg1", targetNamespace = "") String commit) throws SaaSTecException;

    /**
     * 
     * Retrieve information about the applications access code needed for the facades WebServices
     * 
     * 
     * @param arg0
     * 
     * @return returns java.lang.String
     */
    @WebMethod(operationName = "AccessCode")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "AccessCode", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.AccessCode")
    @ResponseWrapper(localName = "AccessCodeResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.AccessCodeResponse")
    public String accessCode(@WebParam(name = "arg0", targetNamespace = "") String arg0) throws SaaSTecException;

    /**
     * 
     * Set a new Status with a transaction for the Integrated Engineering Entity service calls by means of the
     * TransactionNumber retrieved with a former TransactionBegin() method call.
     * 
     * 
     * @param workerID
     * @param arg1
     * @param transactionNumber
     * @param status
     * @param nextStep
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "StatusSet")
    @RequestWrapper(localName = "StatusSet", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.StatusSet")
    @ResponseWrapper(localName = "StatusSetResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.StatusSetResponse")
    public void statusSet(@WebParam(name = "arg0", targetNamespace = "") String workerID,
        @WebParam(name = "arg1", targetNamespace = "") String arg1,
        @WebParam(name = "arg2", targetNamespace = "") int transactionNumber,
        @WebParam(name = "arg3", targetNamespace = "") String status,
        @WebParam(name = "arg4", targetNamespace = "") String nextStep) throws SaaSTecException;

    /**
     * 
     * Retrieve the TransactionNumber for the given MethodName in a session
     * 
     * 
     * @param sessionId
     * 
     * @return returns int
     */
    @WebMethod(operationName = "TransactionNumber")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "TransactionNumber", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.TransactionNumber")
    @ResponseWrapper(localName = "TransactionNumberResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.TransactionNumberResponse")
    public int transactionNumber(@WebParam(name = "arg0", targetNamespace = "") String sessionId) throws SaaSTecException
    ;

    /**
     * 
     * Save the specified MultiDataTable
     * 
     * 
     * @param sessionId
     * @param table
     * @param data
     * @param flag
     * 
     * @return returns java.lang.String
     */
    @WebMethod(operationName = "Save")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "Save", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.Save")
    @ResponseWrapper(localName = "SaveResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.SaveResponse")
    public String save(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
        @WebParam(name = "arg1", targetNamespace = "") String table,
        @WebParam(name = "arg2", targetNamespace = "") String data,
        @WebParam(name = "arg3", targetNamespace = "") String flag) throws SaaSTecException;

    /**
     * 
     * Return a specified collection of data from the server.
     * 
     * 
     * @param sessionId
     * @param table
     * @param filter
     * @param sort
     * @param attributes
     * @param startLine
     * @param lineCount
     * @return returns java.lang.String
     */
    @WebMethod(operationName = "Select")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "Select", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.Select")
    @ResponseWrapper(localName = "SelectResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.SelectResponse")
    public String select(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String table,
            @WebParam(name = "arg2", targetNamespace = "") String filter,
            @WebParam(name = "arg3", targetNamespace = "") String sort,
            @WebParam(name = "arg4", targetNamespace = "") String attributes,
            @WebParam(name = "arg5", targetNamespace = "") int startLine,
            @WebParam(name = "arg6", targetNamespace = "") int lineCount) throws SaaSTecException;

    /**
     * 
     * Exports a specified collection of data from the server, for example in a CSV file.
     * 
     * @param sessionId
     * @param transactionNumber
     * @param iID
     * @param collection
     * @param filter
     * @param cSVTemplate
     * 
     * @return returns java.lang.String
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "ExportData")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "ExportData", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ExportData")
    @ResponseWrapper(localName = "ExportDataResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ExportDataResponse")
    public String exportData(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String transactionNumber,
            @WebParam(name = "arg2", targetNamespace = "") String iID,
            @WebParam(name = "arg3", targetNamespace = "") String collection,
            @WebParam(name = "arg4", targetNamespace = "") String filter,
            @WebParam(name = "arg5", targetNamespace = "") String cSVTemplate) throws SaaSTecException;

    /**
     * 
     * Writes data for a specified collection to the given table.
     * 
     * 
     * @param sessionId
     * @param transactionNumber
     * @param collection
     * @param filename
     * @throws SaaSTecException
     * @param iID
     */
    @WebMethod(operationName = "ImportData")
    @RequestWrapper(localName = "ImportData", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager", className = "de" +
            ".belvivia.cbafacademanager.ImportData")
    @ResponseWrapper(localName = "ImportDataResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ImportDataResponse")
    public void importData(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String transactionNumber,
            @WebParam(name = "arg2", targetNamespace = "") String iID,
            @WebParam(name = "arg3", targetNamespace = "") String collection,
            @WebParam(name = "arg4", targetNamespace = "") String filename) throws SaaSTecException;

    /**
     * 
     * Executes a Function
     * 
     * 
     * @param sessionId
     * @param scope
     * @param recid
     * @param function
     * @param parameter
     * @param flag
     * 
     * @return returns java.lang.String
     */
    @WebMethod(operationName = "ExecuteFunction")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "ExecuteFunction", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ExecuteFunction")
    @ResponseWrapper(localName = "ExecuteFunctionResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ExecuteFunctionResponse")
    public String executeFunction(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String scope,
            @WebParam(name = "arg2", targetNamespace = "") int recid,
            @WebParam(name = "arg3", targetNamespace = "") String function,
            @WebParam(name = "arg4", targetNamespace = "") String parameter,
            @WebParam(name = "arg5", targetNamespace = "") String flag) throws SaaSTecException;

    /**
     * 
     * Retrieve information about the count of stored values of a the given TableDefinition
     * 
     * If you need information on how many rows will be returned, for example, for pagination of your screen, retrieve
     * information about the count of stored values.
     * 
     * 
     * @param arg0
     * @param arg1
     * 
     * @return returns int
     */
    @WebMethod(operationName = "Counter")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "Counter", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.Counter")
    @ResponseWrapper(localName = "CounterResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.CounterResponse")
    public int counter(@WebParam(name = "arg0", targetNamespace = "") String arg0,
            @WebParam(name = "arg1", targetNamespace = "") String arg1) throws SaaSTecException;

    /**
     * 
     * @param options
     * 
     * @return returns java.lang.String
     */
    @WebMethod(operationName = "Login")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "Login", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager", className = "de" +
            ".belvivia.cbafacademanager.Login")
    @ResponseWrapper(localName = "LoginResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.LoginResponse")
    public String login(@WebParam(name = "arg0", targetNamespace = "") String options) throws SaaSTecException;

    /**
     * 
     * @param sessionId
     */
    @WebMethod(operationName = "Logout")
    @RequestWrapper(localName = "Logout", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager", className = "de" +
            ".belvivia.cbafacademanager.Logout")
    @ResponseWrapper(localName = "LogoutResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.LogoutResponse")
    public void logout(@WebParam(name = "arg0", targetNamespace = "") String sessionId) throws SaaSTecException;

    /**
     * 
     * Retrieves one or more database values.
     * 
     * @param sessionId
     * @param transactionNumber
     * @param iID
     * @param tDef
     * @param columnList
     * @param primaryKeyColumn
     * @return returns java.lang.String
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "ValueGet")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "ValueGet", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ValueGet")
    @ResponseWrapper(localName = "ValueGetResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ValueGetResponse")
    public String valueGet(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String transactionNumber,
            @WebParam(name = "arg2", targetNamespace = "") String iID,
            @WebParam(name = "arg3", targetNamespace = "") String tDef,
            @WebParam(name = "arg4", targetNamespace = "") String columnList,
            @WebParam(name = "arg5", targetNamespace = "") String primaryKeyColumn)
            throws SaaSTecException;

    /**
     * 
     * Retrieves one or more database values.
     * 
     * 
     * @param sessionId
     * @param table
     * @param filter
     * @param sort
     * @param attributes
     * @param flags
     * @return returns java.lang.String
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "ValueList")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "ValueList", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ValueList")
    @ResponseWrapper(localName = "ValueListResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.ValueListResponse")
    public String valueList(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String table,
            @WebParam(name = "arg2", targetNamespace = "") String filter,
            @WebParam(name = "arg3", targetNamespace = "") String sort,
            @WebParam(name = "arg4", targetNamespace = "") String attributes,
            @WebParam(name = "arg5", targetNamespace = "") String flags) throws SaaSTecException;

    /**
     * 
     * @param sessionId
     * @param transactionNumber
     * @param iID
     * @param filename
     * @param arg4
     * @return returns java.lang.String
     * @throws SaaSTecException
     */
    @WebMethod(operationName = "DocumentFile")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "DocumentFile", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.DocumentFile")
    @ResponseWrapper(localName = "DocumentFileResponse", targetNamespace = "http://www.cba-facade.de/CbaFacadeManager",
        className = "de.belvivia.cbafacademanager.DocumentFileResponse")
    public String documentFile(@WebParam(name = "arg0", targetNamespace = "") String sessionId,
            @WebParam(name = "arg1", targetNamespace = "") String transactionNumber,
            @WebParam(name = "arg2", targetNamespace = "") int iID,
            @WebParam(name = "arg3", targetNamespace = "") String filename,
            @WebParam(name = "arg4", targetNamespace = "") String arg4) throws SaaSTecException;

}
