/*
 * Acts as the JAXB registry for this package: it tells a JAXBContext which global XML elements
 * exist and which bean type each one carries. The private QName constants hold the element names.
 * The no-argument create methods hand out empty beans, and the one-argument overloads wrap a
 * filled bean in a JAXBElement under its element name so it can be marshalled as a document root.
 * When reading, JAXB uses the @XmlElementDecl methods to map a root element name back to its bean
 * class. Element names come in pairs such as Login and LoginResponse, plus SaaSTecException, which
 * carries a FaultBean.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _TransactionBegin_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "TransactionBegin");
    private final static QName _Logout_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "Logout");
    private final static QName _ExecuteFunction_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ExecuteFunction");
    private final static QName _ExportDataResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ExportDataResponse");
    private final static QName _ImportDataResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ImportDataResponse");
    private final static QName _StatusSet_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "StatusSet");
    private final static QName _TransactionNumberResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "TransactionNumberResponse");
    private final static QName _Login_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "Login");
    private final static QName _ExecuteFunctionResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ExecuteFunctionResponse");
    private final static QName _TransactionEndResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "TransactionEndResponse");
    private final static QName _LogoutResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "LogoutResponse");
    private final static QName _ValueListResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ValueListResponse");
    private final static QName _TransactionNumber_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "TransactionNumber");
    private final static QName _ExportData_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ExportData");
    private final static QName _LoginResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "LoginResponse");
    /**
     * This is the one element whose local name differs from the Java type it carries: the wrapper
     * below binds SaaSTecException to FaultBean, not to a class of the same name.
     */
    private final static QName _SaaSTecException_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "SaaSTecException");
    private final static QName _TransactionBeginResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "TransactionBeginResponse");
    private final static QName _ValueGet_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ValueGet");
    private final static QName _Counter_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "Counter");
    private final static QName _CounterResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "CounterResponse");
    private final static QName _DocumentFileResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "DocumentFileResponse");
    private final static QName _StatusSetResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "StatusSetResponse");
    private final static QName _SaveResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "SaveResponse");
    private final static QName _ValueList_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ValueList");
    private final static QName _SelectResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "SelectResponse");
    private final static QName _DocumentFile_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "DocumentFile");
    private final static QName _Save_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "Save");
    private final static QName _AccessCode_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "AccessCode");
    private final static QName _ImportData_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ImportData");
    private final static QName _ValueGetResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "ValueGetResponse");
    private final static QName _Select_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "Select");
    private final static QName _TransactionEnd_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "TransactionEnd");
    private final static QName _AccessCodeResponse_QNAME = new QName("http://www.cba-facade.de/CbaFacadeManager", "AccessCodeResponse");

    /**
     * Instances keep no state, so one ObjectFactory can serve any number of callers. The public
     * no-argument constructor lets JAXB or a caller create one directly.
     */
    public ObjectFactory() {
    }

    /**
     * Returns a new, empty bean on each call; nothing is cached or shared. Fields keep Java
     * defaults (for example, a fresh StatusSet has null strings and arg2 = 0), so the caller sets
     * values before wrapping the bean with the matching one-argument overload below.
     */
    public Login createLogin() {
        return new Login();
    }

    /**
     * Each name is overloaded: createX() builds a bean and createX(X value) wraps an existing one.
     * Java picks the overload by argument count, so removing either form breaks callers that rely
     * on it.
     */
    public ExecuteFunctionResponse createExecuteFunctionResponse() {
        return new ExecuteFunctionResponse();
    }

    public TransactionEndResponse createTransactionEndResponse() {
        return new TransactionEndResponse();
    }

    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    public ValueListResponse createValueListResponse() {
        return new ValueListResponse();
    }

    public TransactionBegin createTransactionBegin() {
        return new TransactionBegin();
    }

    public Logout createLogout() {
        return new Logout();
    }

    public ExecuteFunction createExecuteFunction() {
        return new ExecuteFunction();
    }

    public ImportDataResponse createImportDataResponse() {
        return new ImportDataResponse();
    }

    public ExportDataResponse createExportDataResponse() {
        return new ExportDataResponse();
    }

    /**
     * Example: calling createStatusSet(), then setArg0("a") and setArg2(3), gives a bean whose
     * arg1, arg3 and arg4 are still null. When marshalled, those three are left out and arg2 is
     * written as 3.
     */
    public StatusSet createStatusSet() {
        return new StatusSet();
    }

    public TransactionNumberResponse createTransactionNumberResponse() {
        return new TransactionNumberResponse();
    }

    /**
     * FaultBean has no element of its own name. To send or read one as a root element, pass it to
     * createSaaSTecException instead.
     */
    public FaultBean createFaultBean() {
        return new FaultBean();
    }

    public TransactionBeginResponse createTransactionBeginResponse() {
        return new TransactionBeginResponse();
    }

    /**
     * TransactionNumber carries a single String, arg0. A bean created here and never set marshals
     * as an empty TransactionNumber element.
     */
    public TransactionNumber createTransactionNumber() {
        return new TransactionNumber();
    }

    public ExportData createExportData() {
        return new ExportData();
    }

    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    public DocumentFileResponse createDocumentFileResponse() {
        return new DocumentFileResponse();
    }

    public StatusSetResponse createStatusSetResponse() {
        return new StatusSetResponse();
    }

    public SaveResponse createSaveResponse() {
        return new SaveResponse();
    }

    public ValueGet createValueGet() {
        return new ValueGet();
    }

    public Counter createCounter() {
        return new Counter();
    }

    public CounterResponse createCounterResponse() {
        return new CounterResponse();
    }

    public ValueGetResponse createValueGetResponse() {
        return new ValueGetResponse();
    }

    public Select createSelect() {
        return new Select();
    }

    public TransactionEnd createTransactionEnd() {
        return new TransactionEnd();
    }

    public AccessCodeResponse createAccessCodeResponse() {
        return new AccessCodeResponse();
    }

    public ValueList createValueList() {
        return new ValueList();
    }

    public SelectResponse createSelectResponse() {
        return new SelectResponse();
    }

    public DocumentFile createDocumentFile() {
        return new DocumentFile();
    }

    public ImportData createImportData() {
        return new ImportData();
    }

    public AccessCode createAccessCode() {
        return new AccessCode();
    }

    public Save createSave() {
        return new Save();
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "TransactionBegin")
    public JAXBElement<TransactionBegin> createTransactionBegin(TransactionBegin value) {
        // Example: with arg0 set to "t1", marshalling this element writes a TransactionBegin root
        // in the package namespace. Its child arg0 holds t1, and that child is unqualified, as
        // package-info sets no elementFormDefault.
        return new JAXBElement<TransactionBegin>(_TransactionBegin_QNAME, TransactionBegin.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "Logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ExecuteFunction")
    public JAXBElement<ExecuteFunction> createExecuteFunction(ExecuteFunction value) {
        return new JAXBElement<ExecuteFunction>(_ExecuteFunction_QNAME, ExecuteFunction.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ExportDataResponse")
    public JAXBElement<ExportDataResponse> createExportDataResponse(ExportDataResponse value) {
        return new JAXBElement<ExportDataResponse>(_ExportDataResponse_QNAME, ExportDataResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ImportDataResponse")
    public JAXBElement<ImportDataResponse> createImportDataResponse(ImportDataResponse value) {
        return new JAXBElement<ImportDataResponse>(_ImportDataResponse_QNAME, ImportDataResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "StatusSet")
    public JAXBElement<StatusSet> createStatusSet(StatusSet value) {
        // The declared type is StatusSet.class. If an instance of a subclass is passed, the
        // marshaller adds an xsi:type attribute, because the runtime class no longer matches the
        // declaration.
        return new JAXBElement<StatusSet>(_StatusSet_QNAME, StatusSet.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "TransactionNumberResponse")
    public JAXBElement<TransactionNumberResponse> createTransactionNumberResponse(TransactionNumberResponse value) {
        return new JAXBElement<TransactionNumberResponse>(_TransactionNumberResponse_QNAME, TransactionNumberResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "Login")
    public JAXBElement<Login> createLogin(Login value) {
        return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ExecuteFunctionResponse")
    public JAXBElement<ExecuteFunctionResponse> createExecuteFunctionResponse(ExecuteFunctionResponse value) {
        return new JAXBElement<ExecuteFunctionResponse>(_ExecuteFunctionResponse_QNAME, ExecuteFunctionResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "TransactionEndResponse")
    public JAXBElement<TransactionEndResponse> createTransactionEndResponse(TransactionEndResponse value) {
        return new JAXBElement<TransactionEndResponse>(_TransactionEndResponse_QNAME, TransactionEndResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "LogoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        // Response wrappers work the same way as request wrappers. Reading a document whose root
        // is LogoutResponse returns a JAXBElement whose getValue() is a LogoutResponse and whose
        // getDeclaredType() is LogoutResponse.class.
        return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME, LogoutResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ValueListResponse")
    public JAXBElement<ValueListResponse> createValueListResponse(ValueListResponse value) {
        return new JAXBElement<ValueListResponse>(_ValueListResponse_QNAME, ValueListResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "TransactionNumber")
    public JAXBElement<TransactionNumber> createTransactionNumber(TransactionNumber value) {
        return new JAXBElement<TransactionNumber>(_TransactionNumber_QNAME, TransactionNumber.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ExportData")
    public JAXBElement<ExportData> createExportData(ExportData value) {
        return new JAXBElement<ExportData>(_ExportData_QNAME, ExportData.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "LoginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        return new JAXBElement<LoginResponse>(_LoginResponse_QNAME, LoginResponse.class, null, value);
    }

    /**
     * Unmarshalling a SaaSTecException root yields a JAXBElement<FaultBean>, not an object of a
     * SaaSTecException type. Use getName() to tell it apart and getValue() to get the FaultBean.
     */
    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "SaaSTecException")
    public JAXBElement<FaultBean> createSaaSTecException(FaultBean value) {
        return new JAXBElement<FaultBean>(_SaaSTecException_QNAME, FaultBean.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "TransactionBeginResponse")
    public JAXBElement<TransactionBeginResponse> createTransactionBeginResponse(TransactionBeginResponse value) {
        return new JAXBElement<TransactionBeginResponse>(_TransactionBeginResponse_QNAME, TransactionBeginResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ValueGet")
    public JAXBElement<ValueGet> createValueGet(ValueGet value) {
        return new JAXBElement<ValueGet>(_ValueGet_QNAME, ValueGet.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "Counter")
    public JAXBElement<Counter> createCounter(Counter value) {
        return new JAXBElement<Counter>(_Counter_QNAME, Counter.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "CounterResponse")
    public JAXBElement<CounterResponse> createCounterResponse(CounterResponse value) {
        return new JAXBElement<CounterResponse>(_CounterResponse_QNAME, CounterResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "DocumentFileResponse")
    public JAXBElement<DocumentFileResponse> createDocumentFileResponse(DocumentFileResponse value) {
        return new JAXBElement<DocumentFileResponse>(_DocumentFileResponse_QNAME, DocumentFileResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "StatusSetResponse")
    public JAXBElement<StatusSetResponse> createStatusSetResponse(StatusSetResponse value) {
        return new JAXBElement<StatusSetResponse>(_StatusSetResponse_QNAME, StatusSetResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "SaveResponse")
    public JAXBElement<SaveResponse> createSaveResponse(SaveResponse value) {
        return new JAXBElement<SaveResponse>(_SaveResponse_QNAME, SaveResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ValueList")
    public JAXBElement<ValueList> createValueList(ValueList value) {
        return new JAXBElement<ValueList>(_ValueList_QNAME, ValueList.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "SelectResponse")
    public JAXBElement<SelectResponse> createSelectResponse(SelectResponse value) {
        return new JAXBElement<SelectResponse>(_SelectResponse_QNAME, SelectResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "DocumentFile")
    public JAXBElement<DocumentFile> createDocumentFile(DocumentFile value) {
        return new JAXBElement<DocumentFile>(_DocumentFile_QNAME, DocumentFile.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "Save")
    public JAXBElement<Save> createSave(Save value) {
        // Like the other wrappers, the result reports isGlobalScope() as true, because the scope
        // argument is null.
        return new JAXBElement<Save>(_Save_QNAME, Save.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "AccessCode")
    public JAXBElement<AccessCode> createAccessCode(AccessCode value) {
        return new JAXBElement<AccessCode>(_AccessCode_QNAME, AccessCode.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ImportData")
    public JAXBElement<ImportData> createImportData(ImportData value) {
        return new JAXBElement<ImportData>(_ImportData_QNAME, ImportData.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "ValueGetResponse")
    public JAXBElement<ValueGetResponse> createValueGetResponse(ValueGetResponse value) {
        return new JAXBElement<ValueGetResponse>(_ValueGetResponse_QNAME, ValueGetResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "Select")
    public JAXBElement<Select> createSelect(Select value) {
        return new JAXBElement<Select>(_Select_QNAME, Select.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "TransactionEnd")
    public JAXBElement<TransactionEnd> createTransactionEnd(TransactionEnd value) {
        return new JAXBElement<TransactionEnd>(_TransactionEnd_QNAME, TransactionEnd.class, null, value);
    }

    /**
     * Adding an element takes three matching pieces: a QName constant, a no-argument create
     * method, and an annotated wrapper like this one with the same namespace and name. The order
     * of the methods in the class has no effect on binding.
     */
    @XmlElementDecl(namespace = "http://www.cba-facade.de/CbaFacadeManager", name = "AccessCodeResponse")
    public JAXBElement<AccessCodeResponse> createAccessCodeResponse(AccessCodeResponse value) {
        return new JAXBElement<AccessCodeResponse>(_AccessCodeResponse_QNAME, AccessCodeResponse.class, null, value);
    }

}
