/*
 * Stateless EJB that stores, serves and checks documents attached to workflow entities, published
 * as a SOAP service whose visible operations report schemata and form fields of the external
 * archives named strDMS_SYDADOR and strDMS_EASY. The methods excluded from SOAP serve HTTP
 * requests passed in by a servlet: document and thumbnail download, smart-form and
 * section-definition rendering, template generation and multipart upload. Downloads and uploads
 * pick their storage from the "dms-provider" setting: documentManager for the internal store, or
 * SharePoint folders named "<definition name>/<instance name>". An upload runs checkSecurityUpload
 * through the self proxy, then checks each file and stores it with createLoomDocument or
 * uploadSharepointDocument. All methods share only the injected managers, the entity manager and
 * the httpServlet field.
 */
package com.solsarel.dms.beans.impl;

import com.aspose.cells.License;
import com.aspose.cells.PivotTableCollection;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.LoomException;
import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.bpm.actionhandler.smartform.SFSectionHandler;
import com.solsarel.bpm.actionhandler.smartform.SmartFormHandler;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.bpm.providers.ExternalFormProvider;
import com.solsarel.dms.DMSException;
import com.solsarel.dms.DocumentHelper;
import com.solsarel.dms.SharepointHelper;
import com.solsarel.dms.beans.DMSManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.eex.EEXHelper;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.Thumbnail;
import com.solsarel.dms.larix.LarixHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.security.PermissionHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.HttpHelper;
import com.solsarel.util.formating.WordHelper;
import com.solsarel.util.jaxb.JAXBHelper;
import com.solsarel.util.webservice.WSEntity;
import com.sydador.connector.SaClassicConnector;
import com.sydador.intf.SaFieldDescription;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import de.easy.e3.comps.ejb.SecurityContextVO;
import de.easy.e3.comps.interfaces.AttributeDescription;
import de.lanlevio.sharepoint.base.SharepointTasks;
import de.lanlevio.sharepoint.dto.ItemDto;
import de.lanlevio.sharepoint.dto.UploadStatusDto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceContext;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentFamily;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.security.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.util.XmlUtil;

/**
 * Every business call, whether from SOAP or from a servlet, passes through the license,
 * request-id, web-service-exception and injection interceptors in the order listed here.
 */
@WebService(name = "DMSManager", targetNamespace = "http://www.vendor.example/DMSManager", portName = "DMSManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class, UniqueRequestIdInterceptor.class,
		WSExceptionInterceptor.class,
		LoomInjection.class })
public class DMSManagerImpl implements DMSManager {

	// Whole response body of doUpload when the request attribute strIS_MULTIPART_CONTENT is false.
	public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";
	public static final String strSESSIONPARAMETER_INITIALCONTEXT = "JNDICONTEXT";
	// Request attribute, not parameter, holding the parsed List<FileItem>; doUpload reads its
	// upload fields from attributes, so the calling servlet must have parsed the multipart body
	// into attributes first.
	public static final String strFILE_UPLOAD_LIST = "file_upload_list";
	// Boolean attribute that doUpload unboxes directly, so every request routed to doUpload must
	// carry it.
	public static final String strIS_MULTIPART_CONTENT = "is_multipart_content";
	public static final String strPARAMETER_NAME_NAME = "name";
	public static final String strPARAMETER_NAME_USER = "user";
	public static final String strPARAMETER_NAME_PASSWORD = "pw";
	public static final String strPARAMETER_NAME_ENTITY = "entity";
	public static final String strPARAMETER_NAME_ID = "id";
	public static final String strPARAMETER_NAME_COMMENT = "comment";
	public static final String strPARAMETER_FOLDER_ID = "folderId";
	public static final String strPARAMETER_PARENT_ENTITY_ID = "parentEntityId";
	public static final String strPARAMETER_PARENT_ENTITY_CLASSNAME = "parentEntityClassname";
	public static final String strPARAMETER_NAME_CLASSNAME = "entityClassName";
	public static final String strPARAMETER_NAME_NEWEST = "newest";
	public static final String strPARAMETER_NAME_JNDI_CONTEXT = "jndi_context";
	public static final String strPARAMETER_NAME_DMS = "dms";
	public static final String strPARAMETER_NAME_SCHEMA = "schema";
	public static final String strPARAMETER_NAME_EEXPOOLS = "pools";
	public static final String strPARAMETER_NAME_TAGS = "tags";
	public static final String strPARAMETER_NAME_METAXML = "metaxml";
	public static final String strPARAMETER_NAME_IS_SEARCH = "search";
	public static final String strPARAMETER_NAME_IS_PREVIEW = "preview";
	public static final String strPARAMETER_TASKINSTANCE_ID = "tiid";
	public static final String strPARAMETER_NAME_PID = "pid";
	public static final String strPARAMETER_NAME_DOCUMENTNAME = "documentName";
	// Storage key for the internal document manager; doUpload falls back to it when neither
	// configuration nor request names a provider.
	public static final String strDMS_LOOM = "TIM";
	public static final String strDMS_SYDADOR = "sydador";
	public static final String strDMS_EASY = "easy";
	public static final String strDMS_SHAREPOINT = "sharepoint";
	// When this attribute is "true" and the parent is a ProcessInstance, doUpload skips the
	// permission check and asks createLoomDocument to override user properties.
	public static final String strUPLOAD_WEBFORM = "webform";

	// Parameter names read by doGenerateTemplate; only processId is required, each other one
	// overrides its local default only when present.
	public static final String strTEMPLATE_PROCESS_ID = "processId";
	public static final String strTEMPLATE_HANDLER = "handler";
	public static final String strTEMPLATE_TEMPLATE = "template";
	public static final String strTEMPLATE_OVERWRITE = "overwrite";
	public static final String strTEMPLATE_REPEAT = "repeat";
	public static final String strTEMPLATE_PDF = "pdf";
	public static final String strTEMPLATE_ATTACH = "attach";
	public static final String strTEMPLATE_OPEN = "open";
	public static final String strTEMPLATE_PREFIX = "documentPrefix";
	public static final String strTEMPLATE_INTERPRET_NUMBERS = "interpretNumbers";
	public static final String strTEMPLATE_INTERPRET_BOOLEAN = "interpretBoolean";
	public static final String strTEMPLATE_TARGET = "target";
	public static final String strTEMPLATE_MERGE = "merge";
	public static final String strTEMPLATE_MERGE_NAME = "mergeName";
	public static final String strTEMPLATE_COUNT_DOCUMENTS ="countDocuments";
	public static final String strTEMPLATE_REPEAT_COUNTER ="repeatCounter";
	public static final String strTEMPLATE_ADD_TIMESTAMP = "addTimestamp";

	// Logger bound to the runtime class, so a subclass logs under its own name.
	private Log logger = LogFactory.getLog(getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Resource
	private WebServiceContext wsContext;

	@Resource
	private SessionContext sessionContext;

	@EJB
	private IdentityManager identityManager;

	@EJB
	private ProcessDefinitionManager processDefinitionManager;

	@EJB
	private ProcessInstanceManager processInstanceManager;

	@EJB
	private DocumentManager documentManager;

	@EJB
	private NodeManager nodeManager;

	@EJB
	private ProcessVariableManager processVariableManager;

	@EJB
	private TaskManager taskManager;

	// Handed to every ExecutionContext that doGetSmartForm builds; this class never assigns it.
	private JbpmContext jbpmContext;

	// Reference to this bean through the container proxy; calls made through it go through the
	// interceptors and role checks on the target method, which a plain this-call would bypass.
	@EJB
	private DMSManager self;

	// Servlet stored by setHttpServlet and returned by getHttpServlet; no other method reads it.
	public HttpServlet httpServlet;

	// Streams one document to the client, using the "dms-provider" setting to choose the source.
	// Any value other than strDMS_SHAREPOINT reads the numeric "id" parameter and lets
	// documentManager write the content. SharePoint reads "pid" and "documentName", checks the
	// caller's rights on the process and writes the bytes with its own headers.
	@Override
	@WebMethod(exclude = true)
	// because of it's automatically end up in SOAP
	// interface
	public void doGetDocument(final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse) throws IOException {

		String strDmsProps = DefaultConfiguration
				.getPropertyValue("dms-provider");
		// The provider comparison ignores case, and a missing setting takes the documentManager
		// path.
		if (!strDMS_SHAREPOINT.equalsIgnoreCase(strDmsProps)) {

			final String strIDDocument = httpServletRequest
					.getParameter(strPARAMETER_NAME_ID);

			try {

				// A missing id makes Long.valueOf(null) throw NumberFormatException, so both an
				// absent and a non-numeric id end up as 404.
				final Long idDocument = Long.valueOf(strIDDocument);

				// documentManager writes the headers and body itself; this method only maps its
				// failures to HTTP errors.
				documentManager.getDocumentContent(idDocument,
						httpServletRequest, httpServletResponse);
			}

			catch (final NumberFormatException e) {

				httpServletResponse.sendError(
						HttpServletResponse.SC_NOT_FOUND, "wrong document id: '"
								+ strIDDocument + "'");
			}

			catch (final java.io.FileNotFoundException e) {

				httpServletResponse.sendError(
						HttpServletResponse.SC_NOT_FOUND, "wrong document id: '"
								+ strIDDocument + "'");
			} catch (final Exception e) {

				// Joins the messages of the whole cause chain, e.g. "outer" caused by "inner"
				// gives "outer - \ninner - \n", so the root cause reaches the client.
				String strMessage = "";
				for (Throwable th = e; th != null; th = th.getCause()) {

					strMessage += th.getMessage() + " - \n";
				}

				httpServletResponse.sendError(
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						strMessage);
			}
		} else {

			// "method=display" makes the browser show the file inline; any other value, or none,
			// asks it to save the file.
			String strPid = httpServletRequest.getParameter(strPARAMETER_NAME_PID);
			String documentName = httpServletRequest.getParameter(strPARAMETER_NAME_DOCUMENTNAME);
			String method = httpServletRequest.getParameter("method");
			String contentDisposition = "attachment";
			if ("display".equalsIgnoreCase(method)) {
				contentDisposition = "inline";
			}
			// Parsed outside the try below, so a missing or non-numeric pid propagates as
			// NumberFormatException rather than becoming a LoomException.
			Long pid = Long.parseLong(strPid);
			ProcessInstance pi = entityManager.find(ProcessInstance.class, pid);
			if (pi == null) {
				throw new LoomException("Process with ID = '" + strPid + "' not found");
			}
			// Access needs either "owner" permission on the instance's definition or "participant"
			// permission on the instance itself, both counted in the current client; a zero count
			// for both denies access.
			Long clientId = identityManager.getCurrentClient().getId();
			Long userId = identityManager.getCurrentUser().getId();
			if (PermissionHelper.countPermissionsForUser(clientId, ProcessDefinition.class.getSimpleName(),
					pi.getProcessDefinition().getId(), Arrays.asList(new String[]{"owner"}), userId, entityManager) == 0
					&& PermissionHelper.countPermissionsForUser(clientId, ProcessInstance.class.getSimpleName(),
					pi.getId(), Arrays.asList(new String[]{"participant"}), userId, entityManager) == 0) {
				throw new SecurityException("Access to documents of process '" + strPid + "' denied");
			}
			// The name is checked before it becomes part of the SharePoint path.
			documentName = HttpHelper.validateFileName(documentName);
			try {

				ProcessDefinition pd = pi.getProcessDefinition();
				// Same "<definition name>/<instance name>" folder layout that
				// uploadSharepointDocument creates.
				String pdpiFolder = pd.getName() + "/" + pi.getName();
				byte[] content = SharepointHelper.downloadDocument(documentName,
						pdpiFolder);
				// Zero bytes counts as not found and is reported through the LoomException thrown
				// in the else branch.
				if (content.length > 0) {

					// set filename
					UserAgentStringParser parser = UADetectorServiceFactory
							.getResourceModuleParser();
					ReadableUserAgent agent = parser.parse(httpServletRequest
							.getHeader("User-Agent"));
					String fileName;
					// Internet Explorer gets a URL-encoded filename; other browsers get the raw
					// UTF-8 bytes, each widened to one char so the header carries them unchanged,
					// e.g. "ä" becomes the two chars 0xC3 and 0xA4.
					if (agent.getFamily().equals(UserAgentFamily.IE)) {
						// IE => disposition
						// non-ascii chars on first char are truncated !
						fileName = URLEncoder.encode(documentName, "UTF-8");
						httpServletResponse.setHeader("Content-Disposition",
								contentDisposition + "; filename=\""
										+ fileName + "\"");

					} else {
						// other browsers => disposition with raw UTF-8 bytes
						byte[] fileNameBytes = documentName.getBytes("utf-8");
						String dispositionFileName = "";
						for (byte b : fileNameBytes) {
							dispositionFileName += (char) (b & 0xff);
						}
						httpServletResponse.setHeader("Content-Disposition",
								contentDisposition + "; filename=\""
								+ dispositionFileName + "\"");
					}
					// Releases the parser built for this single request.
					parser.shutdown();

					httpServletResponse.setCharacterEncoding("UTF-8");
					// Blank cache headers plus an Expires of 0 stop the browser and proxies from
					// caching the file.
					httpServletResponse.setHeader("Cache-Control", "");
					httpServletResponse.setHeader("Pragma", "");
					httpServletResponse.setDateHeader("Expires", 0);
					httpServletResponse.setHeader("X-Powered-By",
							"TIM Document Server");
					httpServletResponse.setContentLength(content.length);
					httpServletResponse.getOutputStream().write(content);

					// set mime-type
					String ct = "text/html";
					if (documentName.toLowerCase().endsWith("pdf")) {
						ct = "application/pdf";
					} else if (documentName.toLowerCase().endsWith("zip")) {
						ct = "application/zip";
					}
					if (documentName.toLowerCase().endsWith("xml")) {
						ct = "application/xml";
					}

					if (WordHelper.isExcelRelatedExtension(documentName)) {
						ct = "application/vnd.ms-excel";
					}
					if (WordHelper.isWordRelatedExtension(documentName)) {
						ct = "application/vnd.ms-word";
					}
					httpServletResponse.setContentType(ct);
				} else {
					throw new LoomException("Document '" + documentName + "' not found");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new LoomException(ex);
			}
		}
	}

	// Resolves the process target named by "entityClassName" and the ids, builds a jBPM
	// ExecutionContext for it and hands both to prepareSmartFoam. Invalid numbers become 404; any
	// other failure, such as an unknown definition, becomes 500 with the exception message.
	@Override
	@WebMethod(exclude = true)
	// because of it's automatically end up in SOAP
	// interface
	public void doGetSmartForm(final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse)
			throws ServletException, IOException {

		final String strID = httpServletRequest.getParameter("id");
		final String strName = httpServletRequest.getParameter("name");
		final String strClassName = httpServletRequest.getParameter("entityClassName");
		// Boolean.parseBoolean maps a missing parameter to false, so "newest" and "search" are
		// opt-in.
		final Boolean newest = Boolean.parseBoolean(httpServletRequest
				.getParameter("newest"));
		final Boolean bIsSearchRequest = Boolean.parseBoolean(httpServletRequest
				.getParameter("search"));

		// tiid stays 0 unless the parameter is numeric; only the TaskInstance branch uses it.
		long taskInstanceId = 0;
		if (StringUtils.isNumeric(httpServletRequest
				.getParameter(strPARAMETER_TASKINSTANCE_ID))) {

			taskInstanceId = Long.valueOf(httpServletRequest
					.getParameter(strPARAMETER_TASKINSTANCE_ID));
		}

		try {

			ProcessDefinition processDefinition = null;
			Long id = null;
			// A blank or missing "id" leaves id null, which the definition branch reads as "look
			// up by name".
			if (strID != null && strID.trim().length() > 0) {
				id = Long.valueOf(strID);
			}
			ProcessInstance processInstance = null;
			ExecutionContext executionContext = null;
			BPMEntity processTarget = null;

			// With an id the stored definition is used, and newest=true switches to the latest
			// version with the same name; without an id the latest version for the "name"
			// parameter is used.
			if (ProcessDefinition.class.getSimpleName().equalsIgnoreCase(
					strClassName)) {

				if (id == null) {
					processDefinition = processDefinitionManager
							.findLatestProcessDefinitionByName(strName);
				} else {
					processDefinition = entityManager.find(ProcessDefinition.class, id);
					if (newest) {
						processDefinition = processDefinitionManager
								.findLatestProcessDefinitionByName(processDefinition
										.getName());
					}
				}
				// A definition that cannot be found by id or name is reported as a rights or
				// availability problem of the current client; the catch below turns it into a 500.
				if (processDefinition == null) {
					throw new SecurityException(
							"Der gew\u00fcnschte Prozess konnte nicht gefunden werden - entweder Sie haben nicht gen\u00fcgend Rechte oder der Prozess '"
							+ strName
							+ "' ist im Mandanten '"
							+ identityManager.getCurrentClient().getName()
									+ "' nicht verf\u00fcgbar");
				}
				// A definition has no running token, so an empty Token is created for the context.
				executionContext = new ExecutionContext(new Token(), jbpmContext);
				executionContext.setProcessDefinition(processDefinition);
				processTarget = processDefinition;

			} else if (TaskInstance.class.getSimpleName().equalsIgnoreCase(
					strClassName)) {

				// Task instances are looked up by the tiid parameter, not by id, and run on the
				// task's real token.
				final TaskInstance taskInstance = entityManager.find(
						TaskInstance.class, Long.valueOf(taskInstanceId));
				processDefinition = taskInstance.getProcessDefinition();
				processInstance = taskInstance.getProcessInstance();
				executionContext = new ExecutionContext(taskInstance.getToken(),
						jbpmContext);
				executionContext.setTaskInstance(taskInstance);
				processTarget = taskInstance;

			} else if ("application".equalsIgnoreCase(strClassName)) {

				// no process target for application requests
			} else {
				// Any other or missing class name treats id as a ProcessInstance id; the new token
				// carries the definition's client and the instance.
				processInstance = entityManager.find(ProcessInstance.class, id);
				processDefinition = processInstance.getProcessDefinition();
				final Token token = new Token();
				token.setClient(processDefinition.getClient());
				token.setProcessInstance(processInstance);
				executionContext = new ExecutionContext(token, jbpmContext);
				processTarget = processInstance;
			}

			String targetClassName = null;
			Long targetId = null;
			// Targets are persisted LoomSerializableImpl entities, so class name and id come from
			// the entity itself; both stay null for "application".
			if (processTarget != null) {
				// get Target and it's id if specified
				targetClassName = processTarget.getClass().getSimpleName();
				targetId = ((LoomSerializableImpl) processTarget).getId();
			}
			// Called through self so the container applies this bean's interceptors to
			// prepareSmartFoam.
			self.prepareSmartFoam(targetClassName, targetId, httpServletRequest,
					httpServletResponse, bIsSearchRequest, processDefinition,
					executionContext, processTarget);
		} catch (final NumberFormatException e) {

			// Reports the requested class and raw id, e.g. "wrong id: ProcessInstance[abc]".
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
					"wrong id: " + strClassName + "[" + strID + "]");
		} catch (final Exception e) {
			e.printStackTrace();
			logger.warn(e);
			httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	// Writes the form for a target to the response. The internal generator is used when the
	// definition is an HTML form or no "form-provider" is configured; otherwise
	// ExternalFormProvider renders it. Internally, a definition with an XML form uses its named
	// SmartFormHandler class, instantiated by reflection, or SFSectionHandler when none is named.
	// A handler class that does not implement SmartFormHandler writes nothing, and a missing form
	// writes an empty "<form></form>".
	@Override
	@WebMethod(exclude = true)
	public void prepareSmartFoam(String className, Long targetId,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, Boolean bIsSearchRequest,
			ProcessDefinition processDefinition,
			ExecutionContext executionContext, BPMEntity processTarget)
			throws Exception, ClassNotFoundException,
			InstantiationException, IllegalAccessException, IOException {

		Document<?> smartForm = null;

		if (processDefinition != null) {
			smartForm = processDefinition.getXmlForm();
		}
		// Without a definition and without a "form-provider", e.g. an "application" request, this
		// branch is taken with smartForm null, so the empty form is written.
		if ((processDefinition != null && processDefinition.isHtmlForm()) ||
				DefaultConfiguration.getPropertyValue("form-provider") == null) {
			if (smartForm != null && processDefinition.isHtmlForm()) {
				if (processDefinition.getSmartFormHandler() != null) {

					// a handler implementing interface SmartFormHandler
					// was specified to handle the writing on the
					// http-output-stream of smartfoam-declaration
					// XML

					final Class<?> classSmartFormHandler = Class
							.forName(processDefinition.getSmartFormHandler());

					if (SmartFormHandler.class
							.isAssignableFrom(classSmartFormHandler)) {

						final SmartFormHandler sfh = (SmartFormHandler) classSmartFormHandler
								.newInstance();

						sfh.writeSmartFormXML(httpServletResponse
								.getOutputStream(), executionContext,
								bIsSearchRequest);
					}
				} else {

					new SFSectionHandler().writeSmartFormXML(httpServletResponse
							.getOutputStream(), executionContext,
							bIsSearchRequest);
				}
			} else {
				httpServletResponse.getWriter().write("<form></form>");
			}
		} else {
			// handle external form generation
			ExternalFormProvider.getInstance().renderHtml(httpServletRequest,
					httpServletResponse, identityManager, executionContext, processTarget);
		}
	}

	@Override
	@WebMethod(exclude = true)
	// because of it's automatically end up in SOAP
	// interface
	public void doGetSectionDefinition(
			final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse) throws IOException {
		// pdId is required; a missing or non-numeric value throws NumberFormatException out of the
		// method.
		Long pdId = Long.parseLong(httpServletRequest.getParameter("pdId"));
		ProcessDefinition pd = entityManager.find(ProcessDefinition.class, pdId);
		// The section definition is the "section.xml" document stored in the same folder as the
		// process definition.
		Document<?> sectionDefinition = pd.getParentFolder().getDocumentByName(
				"section.xml");

		if (sectionDefinition != null) {
			String sectionDefinitionStr = documentManager.getDocumentStringContent(sectionDefinition.getId());

			// A missing or blank section document leaves the response body empty instead of
			// sending an error.
			if (StringUtils.isNotBlank(sectionDefinitionStr)) {
				new XMLSerializer(httpServletResponse.getOutputStream(), null)
						.serialize(XmlUtil.parseXmlText(sectionDefinitionStr));
			}
		}

	}

	// Stores every file of a parsed multipart request on the target entity. The target comes from
	// the entity attribute or is loaded by class name and id, with ProcessInstance as the default
	// class. After the permission check each non-form item is validated, checked for Excel row and
	// pivot limits, and stored by the chosen provider. One "[OK] name (size MB)" or "[ERROR] ..."
	// block is written per file, so the client can read each file's result.
	@Override
	@WebMethod(exclude = true)
	// because of it's automatically end up in SOAP
	// interface
	public void doUpload(final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse) throws ServletException, IOException {

		if ((Boolean) httpServletRequest.getAttribute(strIS_MULTIPART_CONTENT)) {

			httpServletResponse.setCharacterEncoding("UTF-8");

			String entityClassName = (String) httpServletRequest
					.getAttribute(strPARAMETER_NAME_CLASSNAME);
			Long entityId = 0L;
			BasicEntity entity = (BasicEntity) httpServletRequest
					.getAttribute(strPARAMETER_NAME_ENTITY);

			// A servlet may pass the entity object directly; only otherwise are the class-name and
			// id attributes needed.
			if (entity == null) {

				if (StringUtils.isEmpty(entityClassName)) {
					entityClassName = ProcessInstance.class.getSimpleName();
				}

				// get target entity
				entity = (BasicEntity) entityManager.find(EntityHelper
						.getClassForSimpleClassName(entityClassName,
								entityManager), Long
						.valueOf((String) httpServletRequest
								.getAttribute(strPARAMETER_NAME_ID)));
			}

			// get id from entity
			entityId = entity.getId();

			final String strComment = (String) httpServletRequest.getAttribute(strPARAMETER_NAME_COMMENT);
			String strDMS = (String) httpServletRequest.getAttribute(strPARAMETER_NAME_DMS);
			final String strSCHEMA = (String) httpServletRequest
					.getAttribute(strPARAMETER_NAME_SCHEMA);
			final String strPOOL = (String) httpServletRequest
					.getAttribute(strPARAMETER_NAME_EEXPOOLS);
			final String strTAGS = (String) httpServletRequest
					.getAttribute(strPARAMETER_NAME_TAGS);
			final String strMETAXML = (String) httpServletRequest
					.getAttribute(strPARAMETER_NAME_METAXML);
			final String strUploadWebForm = (String) httpServletRequest
					.getAttribute(strUPLOAD_WEBFORM);

			// get target folder, if any
			final Object targetFolderIdParam = httpServletRequest
					.getAttribute(strPARAMETER_FOLDER_ID);

			// NumberUtils.toLong gives 0 for unparsable text, e.g. "abc" becomes folder id 0
			// rather than an error.
			Long targetFolderId = null;
			if (targetFolderIdParam != null) {
				targetFolderId = NumberUtils.toLong(targetFolderIdParam
						.toString());
			}

			// get parent Entity and its class name
			String strParentEntityId = ObjectUtils
					.toString(httpServletRequest
							.getAttribute(strPARAMETER_PARENT_ENTITY_ID));

			String strParentEntityClassname = ObjectUtils
					.toString(httpServletRequest
							.getAttribute(strPARAMETER_PARENT_ENTITY_CLASSNAME));

			// Without explicit parent attributes the target entity is its own parent for both the
			// permission check and document creation.
			strParentEntityId = (!StringUtils.isBlank(strParentEntityId)) ? strParentEntityId
					: entityId.toString();

			strParentEntityClassname = (!StringUtils
					.isBlank(strParentEntityClassname)) ? strParentEntityClassname
					: entityClassName;

			// let's check, if user has permission to upload document
			boolean passed = false;
			// Any exception from the check writes one "[ERROR]" block and leaves passed false, so
			// no file of the request is stored.
			try {
				if (StringUtils.isNotBlank(strUploadWebForm) && strUploadWebForm.equalsIgnoreCase("true")
						&& strParentEntityClassname.equals(ProcessInstance.class.getSimpleName())) {
					// if survey, don't check for users tasks and permissions
					// to upload files
					passed = true;
				} else {
					// Through self so the contextual-role interceptor on checkSecurityUpload runs;
					// it either returns true or throws.
					passed = self.checkSecurityUpload(
							strParentEntityClassname, Long.parseLong(strParentEntityId));
				}
			} catch (Exception se) {
				httpServletResponse.setContentType("text/html");
				String fileReturnValue = ("[ERROR]\n" + se.getMessage());
				fileReturnValue += "\n\n";
				httpServletResponse.getWriter().write(fileReturnValue);
				logger.warn(fileReturnValue);
				logger.warn(se);
			}
			if (passed) {
				// user has rights to upload
				for (int i = 0, il = ((List<FileItem>) httpServletRequest
						.getAttribute(strFILE_UPLOAD_LIST)).size(); i < il; i++) {

					final FileItem fileItem = ((List<FileItem>) httpServletRequest
							.getAttribute(strFILE_UPLOAD_LIST)).get(i);

					if (fileItem.isFormField()) {
						// do nothing
					} else {

						String fileReturnValue = "";

						try {
							if (fileItem != null
									&& fileItem.getName() != null
									&& !fileItem.getName().equalsIgnoreCase("")) {

								// The name is validated first and then normalized, and that result
								// is used for storage and in the response text.
								final String strFileName = HttpHelper
										.normalizeFileName(HttpHelper
												.validateFileName(fileItem.getName()));
								// The %s is filled below with the size in megabytes.
								fileReturnValue += "[OK] " + strFileName + " %s";
								float filesize = fileItem.getSize();
								// Rounds to one decimal MB: 1,572,864 bytes gives 15/10 = 1.5;
								// 20,000 bytes rounds to 0 and is lifted to 0.1 so a non-empty
								// file never reads as 0 MB.
								float r = (Math.round(((filesize / 1024f) / 1024f) * 10f)) / 10f;
								if (r == 0 && (filesize > 0f)) {
									r = 0.1f;
								}
								fileReturnValue = String.format(fileReturnValue,
										" (" + r + " MB)");

								// empty uploads are rejected below
								if (fileItem.get() != null && fileItem.get().length != 0) {
									// Excel files are opened with Aspose Cells to enforce the row
									// limit and the pivot-table rule before anything is stored.
									if (WordHelper.isExcelRelatedExtension(strFileName)) {

										// check for pivot table and limit
										// number of rows
										String filePath = null;
										// Disk-backed items are read from their temporary store;
										// any other item is first written to the "iotemp"
										// directory under its file name.
										if (fileItem instanceof DiskFileItem) {
											filePath = ((DiskFileItem) fileItem).getStoreLocation().getPath();
										} else {
											// the DiskFileItem was
											// unmarshalled, so it perhaps
											// should be written into a file
											File inF = new File(DefaultConfiguration
													.getPropertyValue("iotemp")
													+ strFileName);
											fileItem.write(inF);
											filePath = inF.getPath();
										}

										// Get an instance of the License class.
										InputStream licIS = this.getClass()
												.getClassLoader()
												.getResourceAsStream(
														"Aspose.Total.Java.lic");

										// Instantiate a new License object.
										License license = new License();
										license.setLicense(licIS);

										// Load the input Excel file.
										Workbook workbook = null;
										// If the file path cannot be found, the workbook is loaded
										// from the in-memory bytes instead.
										try {
											workbook = new Workbook(filePath);
										} catch (FileNotFoundException e) {
											logger.warn("Aspose failed to locate file at " + filePath);
										}
										if (workbook == null) {
											workbook = new Workbook(
													new java.io.ByteArrayInputStream(
															fileItem.get()));
										}

										// Get worksheet collection and check
										// total as well as pivot tables
										int rowsCount = 0, rowsLimit = Integer.MAX_VALUE;
										boolean containsPivotTable = false;
										try {
											WorksheetCollection worksheets = workbook
													.getWorksheets();
											for (int i1 = 0; i1 < worksheets.getCount(); i1++) {
												@SuppressWarnings("deprecation")
												Worksheet ws = worksheets.get(i1);

												// Count rows in all worksheets
												rowsCount += (ws
														.getCells()
														.getMaxRow() + 1);
												// Check if pivot table is
												// available in any
												// worksheet

												PivotTableCollection pivotTableCollection = ws
														.getPivotTables();
												if (pivotTableCollection != null) {
													if (pivotTableCollection
															.getCount() > 0) {
														containsPivotTable = true;
													}
												}
											}
											String rowsLimitStr = DefaultConfiguration
													.getPropertyValue("aspose-xls-rows-limit");
											rowsLimit = Integer
													.parseInt(rowsLimitStr);
										} catch (Exception ex) {
											logger.warn(ex);
										}

										if (rowsCount > rowsLimit) {
											throw new GenericException(
													"msgUploadNotPossibleRowLimit "
															+ rowsCount
															+ " (max: "
															+ rowsLimit + ")");
										}

										// parseBoolean(null) is false, so pivot tables are refused
										// unless "aspose-xls-permit-pivot" is set to true.
										String permitPivotStr = DefaultConfiguration
												.getPropertyValue("aspose-xls-permit-pivot");
										boolean permitPivot = Boolean
												.parseBoolean(permitPivotStr);

										if (!permitPivot && containsPivotTable) {
											throw new GenericException(
													"msgUploadNotPossiblePivotTable");
										}
									}

									Document<?> document = null;

									// a globally configured 'dms-provider'
									// takes precedence over the request

									final String strDmsProvider = DefaultConfiguration
											.getPropertyValue("dms-provider");

									if (StringUtils.isNotBlank(strDmsProvider)) {

										strDMS = strDmsProvider;
									}

									if (strDMS == null || "".equalsIgnoreCase(strDMS)) {

										strDMS = strDMS_LOOM;
									}

									/* TIM document manager */
									if (strDMS_LOOM.equalsIgnoreCase(strDMS)) {

										// override of user properties from
										// webform, if form upload
										boolean overrideTimProperties = false;
										// Only webform uploads ask createLoomDocument to override
										// the stored user properties.
										if (StringUtils
												.isNotBlank(strUploadWebForm)
												&& strUploadWebForm
												.equalsIgnoreCase("true")) {
											overrideTimProperties = true;
										}

										document = createLoomDocument(entity,
												fileItem.get(), strFileName,
												fileItem.getContentType(), strComment,
												targetFolderId, strParentEntityId,
												strParentEntityClassname,
												strTAGS, overrideTimProperties);

										// Per client, "convert-on-upload" turns Office files into
										// an added PDF named by docNameToPdf, whose comment
										// records the original name.
										if (Boolean.parseBoolean(DefaultConfiguration
												.getPropertyValueByPath(
														"convert-on-upload",
														identityManager
														.getCurrentClient()
														.getName()))
												&& WordHelper
												.isOfficeRelatedExtension(document
														.getName())) {
											// Convert to PDF
											final BlobDocument convertedBlob = documentManager
													.convertToPDF((BlobDocument) document);
											convertedBlob
											.setName(WordHelper
													.docNameToPdf(document
															.getName()));
											convertedBlob
											.setTextComment(document
													.getTextComment()
													+ " (auto conversion of "
													+ document
													.getJAXBName() + ")");
											fileReturnValue += "\n"
													+ "msgPdfAutoCreated ";

											// Unless "convert-on-upload-keep-original" is true for
											// the client, the original is removed and only the PDF
											// remains.
											if (!Boolean.parseBoolean(DefaultConfiguration
													.getPropertyValueByPath(
															"convert-on-upload-keep-original",
															identityManager
															.getCurrentClient()
															.getName()))) {

												// Delete original document
												documentManager
														.removeDocument(document
																.getId());
												fileReturnValue += " msgOriginalUploadDeleted ";
											}
										}

										/* Sharepoint document manager */
									} else if (strDMS_SHAREPOINT
											.equalsIgnoreCase(strDMS)) {

										if (StringUtils.isEmpty(entityClassName)) {
											entityClassName = ProcessInstance.class.getSimpleName();
										}

										// we only upload to sharepoint for
										// ProcessInstance
										// because of hierarchical structure of
										// Sharepoint
										if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
											// use processinstance instead of
											// TaskInstance
											entity = ((TaskInstance) entity)
													.getProcessInstance();
										} else if (NodeInstance.class
												.isAssignableFrom(entity
														.getClass())) {
											entity = ((NodeInstance) entity)
													.getProcessInstance();
										}

										// A setting containing "write" stores the file with the
										// main process when one is found; the default "false"
										// keeps the current instance.
										if (DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("write")) {
											ProcessInstance mainProcess = processInstanceManager.findMainProcess(entity.getId());
											if (mainProcess != null) {
												entity = mainProcess;
											}
										}

										document = uploadSharepointDocument(
												(ProcessInstance) entity,
												fileItem, strFileName, strComment);

									} else {
										// no DMS selected
										httpServletResponse.sendError(
												HttpServletResponse.SC_BAD_REQUEST,
												"no DMS selected: " + strDMS);
										break;
									}

									// A store that returns no document flips this file's result to
									// "[ERROR]".
									if (document == null) {
										fileReturnValue = fileReturnValue
												.replace("[OK]", "[ERROR]");
									}
									// newline for linking between several uploads
									fileReturnValue += "\n\n";
								} else {
									throw new GenericException(
											"msgFileHasNoContent");
								}
							}
						} catch (final NumberFormatException e) {
							httpServletResponse.setContentType("text/html");
							httpServletResponse.getWriter().write(
									"given Folder id is wrong:" + entityId
									+ " \n");
							logger.warn(e);
						} catch (final Exception e) {
							httpServletResponse.setContentType("text/html");
							fileReturnValue = fileReturnValue
									.replace("[OK]", "[ERROR]")
									+ "\n"
									+ e.getMessage();
							fileReturnValue += "\n\n";
							logger.warn(fileReturnValue);
							logger.warn(e);
						} finally {

							// write to output stream to show how upload went
							// fileReturnValue is of different format , depending
							// on what happens
							httpServletResponse.getWriter().write(
									fileReturnValue);
						}

					}
				}
				httpServletResponse.setContentType("text/html");

			}

		}

		else {
			// Only the text is written; the response status stays as it was.
			httpServletResponse.getWriter().write(strMESSAGE_NO_MULTIPART_REQUEST);
			logger.warn(strMESSAGE_NO_MULTIPART_REQUEST);
		}

	}

	/**
	 * Method uploads files to Sharepoint server
	 * 
	 * @param pi
	 * @param fileItem
	 * @param strFileName
	 * @return an empty document on success; failures are thrown as LoomException
	 */
	private Document uploadSharepointDocument(ProcessInstance pi, FileItem fileItem,
			String strFileName, String strComment) {

		// Stays null only when an exception is thrown; success returns a new, empty Document so
		// doUpload's null check passes.
		Document res = null;

		if (pi != null) {
			try {
				ProcessDefinition pd = pi.getProcessDefinition();

				// first, we want to see if there is folder that matches process
				// definition name
				// if not, we need to create it

				String pdpiFolder = pd.getName() + "/" + pi.getName();

				SharepointTasks spt = SharepointTasks.getInstance();
				List<ItemDto> items = spt.getItems("", 100);
				boolean pdFolderFound = false;
				// The definition folder is matched ignoring case and must be a folder, not a file.
				for (ItemDto one : items) {
					if (one.getFileName().equalsIgnoreCase(pd.getName())
							&& one.isFolder()) {
						pdFolderFound = true;
					}
				}

				// Missing folders are created level by level: the instance folder alone if only it
				// is missing, otherwise both.
				if (pdFolderFound) {
					List<ItemDto> subItems = spt.getItems(pd.getName(), 100);
					boolean piFolderFound = false;
					for (ItemDto one : subItems) {
						if (one.getFileName().equalsIgnoreCase(pi.getName())
								&& one.isFolder()) {
							piFolderFound = true;
						}
					}

					if (!piFolderFound) {
						// create folder for ProcessInstance
						spt.createFolder(pdpiFolder);
					}

				} else {
					// Create folder for ProcessDefinition
					spt.createFolder(pd.getName());
					// and Folder for ProcessInstance
					spt.createFolder(pdpiFolder);
				}

				// Looks for an existing file with the client's original name (fileItem.getName()),
				// not the normalized strFileName; with several matches the last one wins.
				List<ItemDto> docItems = spt.getItems(pdpiFolder, 100);
				String fn = fileItem.getName();
				ItemDto spItem = null;

				// I just want SharePoint editor from file, if exists
				for (ItemDto one : docItems) {
					if (one.getFileName().equals(fn)) {
						spItem = one;
					}
				}

				// An upload may replace a file only if nobody has edited it since, i.e. its last
				// editor is the account set in "dms-provider-username"; a new file is always
				// allowed.
				if (spItem == null
						|| spItem
								.getEditor()
								.equalsIgnoreCase(
										DefaultConfiguration
												.getPropertyValue("dms-provider-username"))) {
					// either there is no existing document (spItem == null)
					// or editor matches sharepoint TIM_USERNAME

					// check in TIM user name
					User currentUser = identityManager.getCurrentUser();
					String timUsername = currentUser.getNamefirst() + " "
							+ currentUser.getNamelast();

					// Description is the comment, a newline, then the user line, e.g. comment
					// "scan" for first and last names "A" and "B" gives "scan\nTIM user: A B";
					// without a comment only the user line is sent.
					if (!StringUtils.isEmpty(strComment)) {
						strComment += "\n"; // add new line
					}
					String fileDescr = StringUtils.defaultString(strComment) + "TIM user: " + timUsername;

					// The normalized strFileName is what the document is stored under.
					UploadStatusDto uploadStatus = spt.uploadDocument(
							strFileName, pdpiFolder, fileItem.get(),
							fileDescr, currentUser.getId());

					if (!uploadStatus.isSuccess()) {
						throw new LoomException(uploadStatus
								.getErrorMessage());
					} else {
						// uploadStatus.isSuccess() == true
						res = new Document();
					}

				} else {
					// editor must be different or read-only, so we need to stop
					// up upload, show message and leave
					throw new LoomException(
							"#msgFileWasUploadedByThirdParty#"
									+ "File was modified by another SharePoint user. Upload aborted.");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new LoomException(ex);
			}
		} else {
			throw new LoomException("Process not found");
		}
		return res;
	}

	private Document createLoomDocumentFromWebForm(BasicEntity entity,
			byte[] content, String strName, String strContentType, String strComment, String strTags) {
		// Webform variant: no target folder or parent, so the entity itself is used, and user
		// properties are overridden.
		return createLoomDocument(entity, content, strName, strContentType, strComment, null, null, null, strTags, true);
	}

	// Refuses the upload with ##msgPreventDocModification when "dms-prevent-docmod" is true for
	// the definition name and current node of the process, node or task instance behind the entity
	// or parent. Otherwise documentManager creates a BlobDocument and the tags are set on it.
	// Entities of any other type skip the check.
	private Document createLoomDocument(BasicEntity entity, byte[] content,
			String strName, String strContentType, String strComment,
			Long targetFolderId, String strParentEntityId,
			String strParentEntityClassname, String strTags, boolean overrideTimProperties) {

		// check whether adding documents is prevented for the current node
		boolean uploadPrevented = false;
		String docmod = null;

		// The instance is the entity itself or, if the entity is something else, the one loaded
		// from strParentEntityId.
		if (ProcessInstance.class.isAssignableFrom(entity.getClass())
				|| ProcessInstance.class.getSimpleName().equalsIgnoreCase(strParentEntityClassname)) {
			ProcessInstance pi = null;
			if (entity instanceof ProcessInstance) {
				pi = (ProcessInstance) entity;
			} else if (ProcessInstance.class.getSimpleName().equalsIgnoreCase(strParentEntityClassname)) {
				pi = entityManager.find(ProcessInstance.class, NumberUtils.toLong(strParentEntityId));
			}

			// At a fork the root token waits while its children run, so each child's node is
			// checked and the first one set to true stops the loop. E.g. children at A (false) and
			// B (true) give docmod "true".
			if (pi.getRootToken().getNode().getClassName().equalsIgnoreCase("Fork")) {
				// check all child nodes
				for (Iterator<Map.Entry<String, Token>> iterator = pi
						.getRootToken().getChildren().entrySet().iterator(); iterator
						.hasNext();) {
					Map.Entry<String, Token> childToken = iterator
							.next();
					docmod = DefaultConfiguration
							.getPropertyValueByPath("dms-prevent-docmod",
									pi.getProcessDefinition().getName(),
									childToken.getValue().getNode().getName());
					if (Boolean.valueOf(docmod)) {
						break;
					}
				}

			} else {
				// Without a fork only the node of the root token's current node instance is
				// checked.
				docmod = DefaultConfiguration.getPropertyValueByPath(
						"dms-prevent-docmod",
						pi.getProcessDefinition().getName(), pi.getRootToken()
						.getNodeInstance().getNode().getName());
			}

		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())
				|| NodeInstance.class.getSimpleName().equalsIgnoreCase(strParentEntityClassname)) {
			NodeInstance ni = null;
			if (entity instanceof NodeInstance) {
				ni = (NodeInstance) entity;
			} else if (NodeInstance.class.getSimpleName().equalsIgnoreCase(strParentEntityClassname)) {
				ni = entityManager.find(NodeInstance.class, NumberUtils.toLong(strParentEntityId));
			}

			docmod = DefaultConfiguration.getPropertyValueByPath(
					"dms-prevent-docmod", ni.getProcessDefinition().getName(),
					ni.getNode().getName());

		} else if (TaskInstance.class.isAssignableFrom(entity.getClass())
				|| TaskInstance.class.getSimpleName().equalsIgnoreCase(strParentEntityClassname)) {

			TaskInstance ti = null;
			if (entity instanceof TaskInstance) {
				ti = (TaskInstance) entity;
			} else if (TaskInstance.class.getSimpleName().equalsIgnoreCase(strParentEntityClassname)) {
				ti = entityManager.find(TaskInstance.class, NumberUtils.toLong(strParentEntityId));
			}

			docmod = DefaultConfiguration.getPropertyValueByPath(
					"dms-prevent-docmod", ti.getProcessDefinition().getName(),
					ti.getNodeInstance().getNode().getName());
		}

		// Boolean.valueOf(null) is false, so nodes without the setting allow uploads.
		uploadPrevented = Boolean.valueOf(docmod);

		if (uploadPrevented) {
			throw new GenericException("##msgPreventDocModification");

		} else {

			// single point of creating documents

			Document document = documentManager.createDocumentForEntity(entity,
					entity.getClassName(), content, strName, strContentType,
					strComment, targetFolderId, strParentEntityId,
					strParentEntityClassname, BlobDocument.class,
					Boolean.valueOf(overrideTimProperties));

			document.setTags(strTags);
			return document;
		}
	}

	private WSEntity getFormFields(String strXML) throws JAXBException {
		WSEntity wsEntity = null;

		// getBytes() uses the platform default charset, so the XML must be readable in that
		// encoding.
		ByteArrayInputStream bais = new ByteArrayInputStream(strXML.getBytes());

		wsEntity = JAXBHelper.unmarshall(WSEntity.class, bais);

		return wsEntity;
	}

	// Lists the schema names of the archive named by strDMS after logging on with the helper's
	// default account; logoff runs in finally on both success and failure. A DMSException from
	// logon or listing is rethrown, and any other DMS name gives an empty list.
	@WebMethod()
	public List<String> getSchemata(String strDMS) {
		List<String> schemata = null;
		if (strDMS_SYDADOR.equalsIgnoreCase(strDMS)) {

			SaClassicConnector connector = null;
			try {
				connector = LarixHelper.logon(
						LarixHelper.strDEFAULT_LARIX_USER,
						LarixHelper.strDEFAULT_LARIX_PW, 3,
						LarixHelper.strDEFAULT_LARIX_CLIENT);

				schemata = java.util.Arrays.asList(LarixHelper
						.getSchemata(connector));
			} catch (DMSException e) {

				schemata = new ArrayList<String>();
				throw e;

			} finally {
				LarixHelper.logoff(connector);
			}

		} else if (strDMS_EASY.equalsIgnoreCase(strDMS)) {
			SecurityContextVO securityContext = null;
			try {
				// Logs on with a German locale.
				securityContext = EEXHelper.logon(
						EEXHelper.strDEFAULT_EEX_USER,
						EEXHelper.strDEFAULT_EEX_PW, new Locale("DE"));

				schemata = EEXHelper.getSchemata(securityContext,
						EEXHelper.strDEFAULT_EEX_POOL);

			} catch (DMSException e) {

				schemata = new ArrayList<String>();
				throw e;

			} finally {

				EEXHelper.logoff(securityContext);
			}
		} else {
			schemata = new ArrayList<String>();
		}
		return schemata;
	}

	// Ignores idDocument and always returns an empty "Larix" entity with id 0.
	@WebMethod()
	public WSEntity getFormFieldsForDocument(Long idDocument) {
		return new WSEntity("Larix", Long.valueOf(0));
	}

	// Builds a WSEntity whose properties list the fields of one schema, each with an empty value
	// and its type as text. strDMS_SYDADOR adds only non-system fields; strDMS_EASY adds only
	// attributes whose IsSystemAttribute is true and logs the names of the rest. Any other name
	// returns an empty "loom" entity.
	@WebMethod()
	public WSEntity getFormFields(String strDMS, String strSchema) {
		WSEntity wsEntity = null;
		if (strDMS_SYDADOR.equalsIgnoreCase(strDMS)) {

			wsEntity = new WSEntity("Larix", Long.valueOf(0));

			SaClassicConnector connector = null;
			try {
				connector = LarixHelper.logon(
						LarixHelper.strDEFAULT_LARIX_USER,
						LarixHelper.strDEFAULT_LARIX_PW, 3,
						LarixHelper.strDEFAULT_LARIX_CLIENT);

				for (SaFieldDescription fieldDescription : LarixHelper
						.getSchemaFieldDescriptions(connector,
								strSchema)) {

					if (fieldDescription.isNonSystemField()) {
						wsEntity.addPropertie(fieldDescription.getName(), "",
								String.valueOf(fieldDescription.getFieldType()));
					}
				}

			} catch (DMSException e) {
				throw e;
			} finally {
				LarixHelper.logoff(connector);
			}
		}

		// easy document manager
		else if (strDMS_EASY.equalsIgnoreCase(strDMS)) {

			SecurityContextVO securityContext = null;
			wsEntity = new WSEntity("EEX", Long.valueOf(0));

			try {
				securityContext = EEXHelper.logon(
						EEXHelper.strDEFAULT_EEX_USER,
						EEXHelper.strDEFAULT_EEX_PW, new Locale("DE"));

				for (AttributeDescription schemaAttribute : EEXHelper
						.getSchemaAttributes(securityContext, strSchema)) {

					String isSystem = schemaAttribute
							.getPropertyValue("IsSystemAttribute");
					if (Boolean.valueOf(isSystem)) {

						String strType = schemaAttribute
								.getPropertyValue("Type");
						// Spaces become hyphens and only the text after the first '#' is kept,
						// e.g. "Doc Type#Invoice No" gives "Invoice-No".
						String strName = schemaAttribute.getName().replace(" ",
								"-");

						if (strName.contains("#")) {

							strName = strName.substring(strName.indexOf("#") + 1);
						}

						String strLabel = schemaAttribute
								.getPropertyValue("DisplayName");

						wsEntity.addPropertie(strName, "", strType, strLabel);

					} else {
						logger.warn(schemaAttribute.getName());
					}
				}

			} catch (DMSException e) {
				throw e;
			}
		}
		
		else {
			
		     wsEntity = new WSEntity("loom", Long.valueOf(0));
		}

		return wsEntity;
	}

	@Override
	@WebMethod(exclude = true)
	public void setHttpServlet(HttpServlet httpServlet) {
		this.httpServlet = httpServlet;
	}

	@Override
	@WebMethod(exclude = true)
	public HttpServlet getHttpServlet() {
		return httpServlet;
	}

	// Streams the thumbnail of the document given by the "id" request attribute, or by the
	// parameter when no attribute is set.
	@Override
	@WebMethod(exclude = true)
	public void doGetThumbnail(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {

		String strIDDocument = (String) httpServletRequest.getAttribute("id");
		if (strIDDocument == null) {
			strIDDocument = httpServletRequest.getParameter("id");
		}
		try {
			// A missing or non-numeric id throws NumberFormatException here and is answered with
			// 404.
			final Long idDocument = Long.valueOf(strIDDocument);

			Thumbnail thumb = DocumentHelper.getThumbnail(
					entityManager.find(Document.class, idDocument),
					sessionContext, entityManager, identityManager, logger);

			// A null thumbnail from DocumentHelper also yields 404, with the same message as a bad
			// id.
			if (thumb != null) {
				httpServletResponse.setContentType("img");
				Long size = thumb.getThumbSize();
				// Content-Length is sent only when the size is known; otherwise the response
				// length is left open.
				if (size != null) {
					httpServletResponse.setContentLength(size.intValue());
				}
				httpServletResponse.setHeader("Content-Disposition",
						"attachment; filename=\"" + thumb.getName() + "\"");

				httpServletResponse.setHeader("Cache-Control", "");
				httpServletResponse.setHeader("Pragma", "");
				httpServletResponse.setDateHeader("Expires", 0);

				final OutputStream outputStream = httpServletResponse
						.getOutputStream();

				final java.io.InputStream is = thumb.getContent()
						.getBinaryStream();

				int i = 0;

				// copy the blob byte by byte
				while ((i = is.read()) != -1) {

					outputStream.write(i);
				}
			} else {
				// Thumbnail not found
				httpServletResponse
						.sendError(HttpServletResponse.SC_NOT_FOUND,
								"wrong document id: '" + strIDDocument + "'");
			}
		} catch (final NumberFormatException e) {
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND,
					"wrong document id: '" + strIDDocument + "'");
		} catch (final SQLException e) {
			httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
					e.getMessage());
		} catch (final Exception e) {
			httpServletResponse.sendError(
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage());
		}
	}

	// Generates a document from a template for a process instance through documentManager and,
	// when open is true (the default), streams it back as an attachment.
	@Override
	@WebMethod(exclude = true)
	public void doGenerateTemplate(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {

		boolean overwriteExisting = false;
		boolean repeat = false;
		boolean attach = false;
		boolean open = true;
		String documentPrefix = "";
		boolean interpretNummbersAsBoolean = false;
		boolean interpretBooleanAsHuman = false;
		String target = "";
		boolean merge = false;
		String mergeDocumentName = "";
		boolean countCreatedDocuments = false;
		String repeatCounter = "";
		boolean addTimestampToDescription = false;

		// get and evaluate parameters
		Long processInstanceId = Long.valueOf(httpServletRequest
				.getParameter(strTEMPLATE_PROCESS_ID));
		String handler = httpServletRequest.getParameter(strTEMPLATE_HANDLER);

		boolean pdf = Boolean.valueOf(httpServletRequest
				.getParameter(strTEMPLATE_PDF));
		String template = httpServletRequest.getParameter(strTEMPLATE_TEMPLATE);
		// Boolean.valueOf is true only for "true" in any case, so "open=yes" gives false. If a
		// read throws, the values read so far stay and the rest keep their defaults.
		try {
			overwriteExisting = httpServletRequest
					.getParameter(strTEMPLATE_OVERWRITE) != null ? Boolean
					.valueOf(
							httpServletRequest
									.getParameter(strTEMPLATE_OVERWRITE))
							.booleanValue() : overwriteExisting;
			repeat = httpServletRequest.getParameter(strTEMPLATE_REPEAT) != null ? Boolean
					.valueOf(httpServletRequest.getParameter(strTEMPLATE_REPEAT))
					.booleanValue() : repeat;
			attach = httpServletRequest.getParameter(strTEMPLATE_ATTACH) != null ? Boolean
					.valueOf(
							httpServletRequest
									.getParameter(strTEMPLATE_ATTACH))
							.booleanValue() : attach;
			open = httpServletRequest.getParameter(strTEMPLATE_OPEN) != null ? Boolean
					.valueOf(httpServletRequest.getParameter(strTEMPLATE_OPEN))
					.booleanValue() : open;
			documentPrefix = httpServletRequest
					.getParameter(strTEMPLATE_PREFIX) != null ? httpServletRequest
					.getParameter(strTEMPLATE_PREFIX) : documentPrefix;
			interpretNummbersAsBoolean = httpServletRequest
					.getParameter(strTEMPLATE_INTERPRET_NUMBERS) != null ? Boolean
					.valueOf(
							httpServletRequest
									.getParameter(strTEMPLATE_INTERPRET_NUMBERS))
							.booleanValue() : interpretNummbersAsBoolean;
			interpretBooleanAsHuman = httpServletRequest
					.getParameter(strTEMPLATE_INTERPRET_BOOLEAN) != null ? Boolean
					.valueOf(
							httpServletRequest
									.getParameter(strTEMPLATE_INTERPRET_BOOLEAN))
							.booleanValue() : interpretBooleanAsHuman;
			target = httpServletRequest.getParameter(strTEMPLATE_TARGET) != null ? httpServletRequest
					.getParameter(strTEMPLATE_TARGET) : target;
			merge = httpServletRequest.getParameter(strTEMPLATE_MERGE) != null ? Boolean
					.valueOf(httpServletRequest.getParameter(strTEMPLATE_MERGE))
					.booleanValue() : merge;
			mergeDocumentName = httpServletRequest
					.getParameter(strTEMPLATE_MERGE_NAME) != null ? httpServletRequest
					.getParameter(strTEMPLATE_MERGE_NAME) : mergeDocumentName;
			countCreatedDocuments = httpServletRequest
					.getParameter(strTEMPLATE_COUNT_DOCUMENTS) != null ? Boolean
					.valueOf(
							httpServletRequest
									.getParameter(strTEMPLATE_COUNT_DOCUMENTS))
							.booleanValue() : countCreatedDocuments;
			repeatCounter = httpServletRequest
					.getParameter(strTEMPLATE_REPEAT_COUNTER) != null ? httpServletRequest
					.getParameter(strTEMPLATE_REPEAT_COUNTER) : repeatCounter;
			addTimestampToDescription = httpServletRequest
					.getParameter(strTEMPLATE_ADD_TIMESTAMP) != null ? Boolean
					.valueOf(
							httpServletRequest
									.getParameter(strTEMPLATE_ADD_TIMESTAMP))
							.booleanValue() : addTimestampToDescription;
		} catch (Exception ex) {
			logger.warn("Can't read parameter. Fall back to defaults.");
		}
		BlobDocument docToOpen = documentManager.generateTemplateInSmartform(
				processInstanceId, handler, template, overwriteExisting, repeat,
				pdf, attach, open, documentPrefix,
				interpretNummbersAsBoolean, interpretBooleanAsHuman, target,
				merge, mergeDocumentName, countCreatedDocuments, repeatCounter,
				addTimestampToDescription);

		// open document that has been created
		if (open) {
			if (docToOpen == null) {
				throw new java.io.FileNotFoundException();
			}
			httpServletResponse.setContentType(docToOpen.getContentType());
			httpServletResponse.setHeader("Content-Disposition",
					"attachment; filename=\"" + docToOpen.getName() + "\"");

			httpServletResponse.setHeader("Cache-Control", "");
			httpServletResponse.setHeader("Pragma", "");
			httpServletResponse.setDateHeader("Expires", 0);
			httpServletResponse.setHeader("X-Powered-By",
					"TIM Document Server");
			Long size = docToOpen.getDocSize();
			if (size != null) {
				httpServletResponse.setContentLength(size.intValue());
			}
			
			try {

				final OutputStream os = httpServletResponse.getOutputStream();

				final java.io.InputStream is = docToOpen.getContent()
						.getBinaryStream();
				int i = 0;

				// copy the blob byte by byte
				while ((i = is.read()) != -1) {

					os.write(i);
				}
				is.close();
			} catch (Exception e) {
				throw new LoomException(e);
			}
		}
	}

	// Attaches files from a folder to instances of the named process definition, trying every file
	// against every instance. A file matches when group 1 of fileRegex on its name equals group 1
	// of variableRegex on the instance variable and both are non-empty. E.g. fileRegex "^(\d+)_"
	// on "4711_scan.pdf" and variableRegex "(\d+)" on "Order 4711" both give "4711". Both patterns
	// need a capturing group 1.
	@Override
	@WebMethod(exclude = true)
	public void addFilesToProcessInstance(String path, String fileRegex,
			String variableRegex, String definitionName, String variableName,
			Boolean deleteFiles, String moveTo) {
		logger.info("addFilesToProcessInstance started");
		// read all files from the folder
		List<File> filesInFolder = getFilesFromFolder(path);
		// process definition
		List<ProcessInstance> instanceList = processInstanceManager
				.findProcessInstancesByProcessDefinitionName(definitionName);
		logger.info(filesInFolder.size() + " Files found in Folder");
		logger.info(instanceList.size() + " instances found for name: "
				+ definitionName);

		for (File file : filesInFolder) {
			// every file with every process instance
			for (ProcessInstance instance : instanceList) {
				// variable extracted from instance
				logger.info("++++++Current Instance: " + instance.getName());
				String variable = "";
				// The special name "processinstancename" matches against the instance name; any
				// other name reads that context variable, and instances without it are skipped.
				if ("processinstancename".equals(variableName)) {
					variable = instance.getName();
				} else {
					Object objVariable = instance.getContextInstance()
							.getVariable(variableName);
					// variable does not exist
					if (objVariable == null) {
						continue;
					}
					variable = objVariable.toString();
				}

				// variable not null
				if (variable != null) {
					// regex for the file, extracting the relevant part from the
					// name
					Pattern pFile = Pattern.compile(fileRegex);
					Matcher mFile = pFile.matcher(file.getName());
					if (mFile.find()) {
						String filePart = mFile.group(1);
						logger.info("Etracted Part from File: " + filePart);

						// separate part of variable that should match the file
						Pattern pVariable = Pattern.compile(variableRegex);
						Matcher mVariable = pVariable.matcher(variable);
						// match found and group not empty
						if (mVariable.find()
								&& !mVariable.group(1).equals("")) {
							String variablePart = mVariable.group(1);
							logger.info("Etracted Part from Variable: "
									+ variablePart);

							if (filePart.equals(variablePart)
									&& !"".equals(variablePart)
									&& !"".equals(filePart)) {
								logger.info("Found matching File");
								try {
									FileInputStream fis = new FileInputStream(
											file);
									// The whole file is read into memory and stored as a
									// BlobDocument on the instance.
									documentManager.createDocumentForEntity(
											instance,
											ProcessInstance.class.getName(),
											IOUtils.toByteArray(fis),
											file.getName(), "", file.getName(),
											BlobDocument.class);

									fis.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								if (deleteFiles) {
									if (file.delete()) {
										logger.info(file.getName()
												+ " successful deleted!");
									}
								} else {
									// moveTo is joined to the file name without a separator, so it
									// needs a trailing separator; mkdir creates only the last
									// directory level.
									File newDir = new File(moveTo);
									newDir.mkdir();
									file.renameTo(new File(moveTo
											+ file.getName()));
									logger.info("Moved File to Folder");
								}
							} else {
								logger.info("No match between Variable and File");
							}
						} else {
							logger.info("No Regex " + fileRegex
									+ " match found in File " + file.getName()
									+ " !");
						}
					}
				}
			}

		}
	}

	/**
	 * Liefert eine Liste von Dateien in einem bestimmten Ordner
	 * 
	 * @param strPath
	 */
	@WebMethod(exclude = true)
	public final static List<File> getFilesFromFolder(String strPath) {

		final List<File> fileList = new ArrayList<File>();
		final File folder = new File(strPath);

		// Returns every entry of a directory, subdirectories included, and an empty list when the
		// path is a file or cannot be listed.
		if (!folder.isFile()) {

			final File[] files = folder.listFiles();

			if (files != null) {
				for (final File file : files) {
					fileList.add(file);
				}
			}
		}

		return fileList;

	}

	/**
	 * Checks given parent entity for permission or open task that has id of current user to
	 * allow or prohibit file upload.
	 * 
	 * @param parentEntityClassName
	 *            Classname of entity that already exists.
	 * @param parentEntityId
	 *            Id of provided entity.
	 */
	@Override
	@Interceptors(CommonContextualRoleInterceptor.class)
	@ContextualRolesAllowed({
			@ContextualRole(name = "owner", target = ProcessDefinition.class),
			@ContextualRole(name = "participant", target = ProcessInstance.class)
	})
	public boolean checkSecurityUpload(String parentEntityClassName,
			Long parentEntityId) throws SecurityException {
		// Returns only true or throws, so callers see a refusal only as an exception.
		boolean res = true;
		if (parentEntityClassName.equals(ProcessInstance.class.getSimpleName())) {
			ProcessInstance pi = entityManager.find(ProcessInstance.class, parentEntityId);
			Long permForPDOwner = PermissionHelper.countPermissionsForUser(identityManager.getCurrentClient().getId(), 
					ProcessDefinition.class.getSimpleName(), pi.getProcessDefinition().getId(),							
					Arrays.asList(new String[]{"owner"}), identityManager.getCurrentUser().getId(), 
					entityManager);
			// For a ProcessInstance parent, a non-owner of the definition is refused only when
			// "dms-user-has-tasks" is true for the client and the user has no tasks on that
			// instance.
			if (permForPDOwner == 0 &&
					Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-has-tasks", identityManager.getCurrentClient().getName())) &&
					taskManager.getNumberOfTasksByCurrentUserAndProcessInstanceId(pi.getId()).equals(0L)) {
				throw new GenericException("msgNoOpenTasksException");			
			}			
		}
		return res;
	}
}
