/*
 * Stores, reads, copies, converts and deletes documents and folders for process definitions,
 * process, task and node instances, and serves both as a SOAP web service and as a local stateless
 * bean. Document creation runs through createBlobDocument or createTextDocument, which persist the
 * document and the DocumentData built by setContent. The public overloads choose the folder, link
 * a parent entity and write DocumentLog entries on either a process root token or a per-folder
 * token. Folder trees join the entity's folder with main-process folders from
 * ProcessInstanceManager when dms-mainprocess-storage contains "read", and the entity-scoped move,
 * rename and remove methods accept only ids inside that tree. PDF conversion and merging write
 * temp files and call the configured converter, running the Aspose steps on a single-thread
 * executor with a configured timeout.
 */
package com.solsarel.dms.beans.impl;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.aspose.cells.PivotTableCollection;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.aspose.pdf.Page;
import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.LoomException;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.actionhandler.BaseWordTemplateHandler;
import com.solsarel.bpm.actionhandler.ExtendedWordTemplateHandler;
import com.solsarel.bpm.actionhandler.RepeatingWordTemplateHandler;
import com.solsarel.bpm.actionhandler.WordTemplateHandler;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.DMSException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.DocumentConnector;
import com.solsarel.dms.entities.DocumentData;
import com.solsarel.dms.entities.DocumentLog;
import com.solsarel.dms.entities.TextDocument;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LazyInitializationInterceptor;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.security.PermissionHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.annotations.ContextParameterClassName;
import com.solsarel.util.annotations.ContextParameterId;
import com.solsarel.util.formating.FormatHelper;
import com.solsarel.util.formating.PdfConverterType;
import com.solsarel.util.formating.WordHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeNode;
import com.google.common.base.CharMatcher;

import de.lanlevio.sharepoint.base.SharepointTasks;
import de.lanlevio.sharepoint.dto.ItemDto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.xml.ws.WebServiceContext;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentFamily;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.docx4j.Docx4J;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.model.fields.FieldUpdater;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.hibernate.Hibernate;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.LogAction;
import org.jbpm.taskmgmt.exe.TaskInstance;

@WebService(name = "DocumentManager", targetNamespace = "http://www.docservice.example/DocumentManager", portName = "DocumentManagerSOAP")
@SuppressWarnings({ "all" })
@Stateless
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class})
public class DocumentManagerImpl implements DocumentManager {

	private Log logger = LogFactory.getLog(this.getClass());

	// Every find, query, persist and remove here goes through this container-managed context.
	// Entities found through it stay managed for the transaction, so setter calls such as setName,
	// setLocked or setParentFolder are written at commit without an explicit merge.
	@PersistenceContext(unitName="dooris-portal")
	private EntityManager entityManager;

	// Passed to QueryHelper when building queries and when finding an entity by class name and id.
	@Resource
	private WebServiceContext wsContext;

	// Supplies the current user and client, used for creation metadata, ownership and permission
	// checks, token client assignment and the sender and recipient of error mails.
	@EJB
	private IdentityManager identityManager;

	// Counts the current user's open tasks on a process instance for the dms-user-has-tasks check
	// on create and remove.
	@EJB
	private TaskManager taskManager;

	// Given to the ExecutionContext that the Word template handlers run with in
	// generateTemplateInSmartform.
	private JbpmContext jbpmContext;
	
	// Resolves the main process of an instance, both to redirect writes and to add main-process
	// folders and documents on reads.
	@EJB
	private ProcessInstanceManager processInstanceManager;
	
	// Sends the notification mail when a conversion or merge fails and docconverter-rollback is
	// not true.
	@EJB
	private LoomEmailManager emailManager;

	@Resource
	private SessionContext sessionContext;
	
	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createBlobDocument(
			Blob blobGot,
			String strNameGot,
			String strContentTypeGot,
			String strCommentGot,
			Class<T> documentClassGot) {
		
		// Delegates with no parent entity, so the document gets no documentParent link.
		return createBlobDocument(blobGot, strNameGot, strContentTypeGot, strCommentGot, documentClassGot, null, null);
	}	

	// Creates and persists an instance of the given BlobDocument subclass, stores the content,
	// marks storage as database-held and records the blob length as size. The caller attaches it
	// to a folder; no folder link is made here.
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createBlobDocument(
			Blob blobGot,
			String strNameGot,
			String strContentTypeGot,
			String strCommentGot,
			Class<T> documentClassGot,
			String strParentEntityId, String strParentEntityClassname) {

		T document = EntityHelper.createBasicEntity(documentClassGot, strNameGot, identityManager, logger);
		document.setContentType(strContentTypeGot);
		// The document is persisted before setContent, so it is already managed when the
		// DocumentData built from it is persisted at the end of the try block.
		entityManager.persist(document);

		// Only this creation path filters the comment through the blacklist; the text-document,
		// replace and merge paths store comments as given.
		String strFormattedComment = FormatHelper.removeBlacklistCharacters(strCommentGot);
		
		try {
			DocumentData documentData = document.setContent(blobGot, this.entityManager, identityManager, logger);
			document.setTextComment(strFormattedComment);
			document.setStorage("TIM DB");
			// The size is the blob's byte count; getDocumentContent later sends it as
			// Content-Length.
			document.setDocSize(blobGot.length());
			
			// The parent link is made only when both class name and id are non-blank. The class
			// name is a simple name resolved through EntityHelper, and the id must parse as a long
			// or Long.valueOf throws NumberFormatException.
			if (!StringUtils.isBlank(strParentEntityClassname) && !StringUtils.isBlank(strParentEntityId)){
				
				document.setDocumentParent(this.entityManager.find(EntityHelper.getClassForSimpleClassName(strParentEntityClassname, entityManager), Long.valueOf(strParentEntityId)));
			}	
			
			this.entityManager.persist(documentData);
			return document;
		} catch (IOException e) {
			throw new LoomException(e);
		} catch (SQLException e) {
			throw new LoomException(e);
		}
	}

	// Text counterpart of createBlobDocument for Clob content; it records no size and makes no
	// parent-entity link.
	private <T extends TextDocument> T createTextDocument(
			Clob clobGot,
			String strNameGot,
			String strContentTypeGot,
			String strCommentGot,
			Class<T> documentClassGot) {

		T document = EntityHelper.createBasicEntity(documentClassGot, strNameGot, identityManager, logger);
		document.setContentType(strContentTypeGot);
		entityManager.persist(document);
		try {
			DocumentData documentData = document.setContent(clobGot, this.entityManager, identityManager, logger);
			document.setTextComment(strCommentGot);
			document.setStorage("TIM DB");
			this.entityManager.persist(documentData);
			
			return document;
		} catch (IOException e) {
			throw new LoomException(e);
		} catch (SQLException e) {
			throw new LoomException(e);
		}

	}	

	// Wraps the bytes in a SerialBlob, creates the document and files it under the folder, using
	// the folder itself as root parent folder, unlike createDocumentForEntity, which uses the
	// folder's root.
	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocument(Long idFolderGot, byte[] contentGot, String strNameGot, String strContentTypeGot, String strCommentGot,
			Class<? extends BlobDocument> targetDocumentClassGot) {

		Folder folder = entityManager.find(Folder.class, idFolderGot);

		SerialBlob blob = null;
		try {
			blob = new SerialBlob(contentGot);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Document document = createBlobDocument(blob, strNameGot, strContentTypeGot, strCommentGot, targetDocumentClassGot);

		document.setParentFolder(folder);
		document.setRootParentFolder(folder);
		// The document is added to the folder's list only if absent. When the folder has no list
		// yet, the new list is not set on the folder, so the link then exists only through
		// parentFolder.
		List<Document> documents = folder.getDocuments();
		if(documents == null) {
			documents = new ArrayList<>();
		}
		if (!documents.contains(document)) {
			documents.add(document);
		}
		return (T) document;
	}

	// Same as the folder overload but leaves the document with no folder at all; the caller sets
	// parent and root folder.
	private <T extends BlobDocument> T createDocument(byte[] contentGot, String strNameGot, String strContentTypeGot, String strCommentGot,
			Class<? extends BlobDocument> targetDocumentClassGot) {

		SerialBlob blob = null;
		try {
			blob = new SerialBlob(contentGot);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		BlobDocument document = createBlobDocument(blob, strNameGot, strContentTypeGot, strCommentGot, targetDocumentClassGot);

		return (T) document;

	}

	/**
	 * Replace a given document with the given content. Note that history will be preserved.
	 * @param idDocument ID of the document to replace
	 * @param contentGot
	 * @param strNameGot
	 * @param strContentTypeGot
	 * @param strCommentGot
	 * @param targetDocumentClassGot
	 * @return the replaced document
	 */
	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T replaceDocument(Long idDocument, byte[] contentGot, String strNameGot, String strContentTypeGot,
			String strCommentGot, Class<? extends BlobDocument> targetDocumentClassGot) {
		
		
		// Overwrites content, type and comment of an existing document while keeping its id and
		// name; setContent returns a new DocumentData record that is persisted. A missing id
		// raises DMSException rather than creating a document.
		Document document = entityManager.find(Document.class, idDocument);
		if(document == null) {
			throw new DMSException("Document to replace does not exist: " + Document.class.getName() + "["+idDocument+"]");
		}

		document.setContentType(strContentTypeGot);
		try {
			SerialBlob blob = new SerialBlob(contentGot);
			DocumentData documentData = document.setContent(blob, this.entityManager, identityManager, logger);
			document.setTextComment(strCommentGot);
			entityManager.persist(documentData);
		} catch (IOException e) {
			throw new LoomException(e);
		} catch (SQLException e) {
			throw new LoomException(e);
		}

		return (T) document;
	}

	@Override
	@WebMethod(exclude = true)
	public Document createOrReplaceDocument(Long processDefinitionId, byte[] contentGot, String strNameGot, String strContentTypeGot, String strCommentGot) {
		
		// Looks up a document of that name in the process definition's folder; a name starting
		// with "." is matched as an extension against the definition's archive, as described in
		// getDocumentByEntity.
		Document document = getDocumentByEntity(ProcessDefinition.class, processDefinitionId, strNameGot);
		ProcessDefinition pd = entityManager.find(ProcessDefinition.class, processDefinitionId);
		if(document == null) {
			
			// No match: a new BlobDocument is created in the definition's own folder. A match
			// keeps its id and name and only gets new content, type and comment.
			return createDocument(pd.getParentFolder().getId(), contentGot, strNameGot, strContentTypeGot, strCommentGot, BlobDocument.class);
					
		}
		 document.setContentType(strContentTypeGot);
		try {
			
			Blob blob = new SerialBlob(contentGot);
			DocumentData documentData = document.setContent(blob, this.entityManager, identityManager, logger);
			document.setTextComment(strCommentGot);
			entityManager.persist(documentData);

		} catch (IOException e) {
			throw new LoomException(e);
		} catch (SQLException e) {
			throw new LoomException(e);
		}

		return document;
	}

	@Override
	@WebMethod
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public <T extends BlobDocument> T createDocumentForEntity(Long idEntityGot, String entityClassName, byte[] contentGot, String strNameGot, String strContentTypeGot, String strCommentGot,
			Class<? extends BlobDocument> targetDocumentClassGot) {

		//TODO what if 2 entities have same id?
		BasicEntity entity = (BasicEntity) entityManager.find(EntityHelper.getClassForSimpleClassName(entityClassName, entityManager), idEntityGot);

		return createDocumentForEntity(entity, entityClassName, contentGot, strNameGot, strContentTypeGot, strCommentGot, targetDocumentClassGot, false);
	}
	
	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocumentForEntity(BasicEntity entity, String entityClassName,
															  byte[] contentGot, String strNameGot, String strContentTypeGot,
															  String strCommentGot, Class<? extends BlobDocument> targetDocumentClassGot) {

		// Local overload: isLocalCall is true, which skips the open-task check.
		return createDocumentForEntity(entity, entityClassName, contentGot, strNameGot, strContentTypeGot, strCommentGot, targetDocumentClassGot, true);
	}
	
	
	/**
	 * Creates a document that's connected with an entity.
	 * An entity can be a ProcessDefinition, ProcessInstance or a Task Instance.
	 *  
	 * @param entity the Entity the document should be connected with
	 * @param entityClassName the class name of the entity
	 * @param contentGot the binary content
	 * @param strNameGot 
	 * @param strContentTypeGot
	 * @param strCommentGot
	 * @param targetDocumentClassGot
	 * @param isLocalCall skips the open task check when true
	 * @return
	 */
	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocumentForEntity(BasicEntity entity, String entityClassName, byte[] contentGot, 
			String strNameGot, String strContentTypeGot,  String strCommentGot, Class<? extends BlobDocument> targetDocumentClassGot,
			Boolean isLocalCall) {

		// Delegates with no explicit target folder and no parent entity, so the folder is derived
		// from the entity.
		return createDocumentForEntity(entity, entityClassName, contentGot, strNameGot, strContentTypeGot, strCommentGot, null, null, null, targetDocumentClassGot, isLocalCall);
		
	}	

	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocumentForEntity(BasicEntity entity, String entityClassName, byte[] contentGot, 
			String strNameGot, String strContentTypeGot,  String strCommentGot, 
			Long targetFolderId, String strParentEntityId, String strParentEntityClassname,
			Class<? extends BlobDocument> targetDocumentClassGot,
			Boolean isLocalCall) {
	
		// a published PD must not be modified
		if(entity != null) {
			// Refuses to add documents to a published ProcessDefinition before anything is
			// created.
			checkPDPublished(entityClassName, entity.getId());
		}
		
		User currentUser =  this.identityManager.getCurrentUser();
		
		// Documents of task and node instances are stored with their process instance. The
		// branches are tried in this order: entity is a TaskInstance, parent class name is
		// TaskInstance (loaded by the parsed parent id), entity is a NodeInstance, parent class
		// name is ProcessInstance. The entity's own type therefore wins over the parent name.
		if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((TaskInstance) entity).getProcessInstance();
		} else if("TaskInstance".equalsIgnoreCase(strParentEntityClassname)) {
			entity = this.entityManager.find(TaskInstance.class, Long.parseLong(strParentEntityId)).getProcessInstance();
		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((NodeInstance) entity).getProcessInstance();
		}else if("ProcessInstance".equalsIgnoreCase(strParentEntityClassname)) {
			entity = this.entityManager.find(ProcessInstance.class, Long.parseLong(strParentEntityId));
		}
		
		if(entity instanceof ProcessInstance) {
			// When dms-mainprocess-storage contains "write" (for example "read,write"), the
			// document goes to the process returned by findMainProcess, if there is one. The
			// default "false" never matches, so documents stay with the instance.
			if(DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("write")) {
				ProcessInstance mainProcess = this.processInstanceManager.findMainProcess(entity.getId());
				if(mainProcess != null) {
					entity = mainProcess;
				}
			}
		}
		
		Folder folder = null;
		// Folder choice: a positive targetFolderId must name an existing folder or
		// msgFolderDoesNotExist is thrown; otherwise the entity's folder is used, or the entity
		// itself when it is a Folder, or a new folder is created and set on the entity.
		if (targetFolderId != null && targetFolderId > 0) {
			folder = entityManager.find(Folder.class, targetFolderId);
			if(folder == null) {
				throw new GenericException("msgFolderDoesNotExist");				
			}
		} else {
			folder = entity.getParentFolder();
			if (folder == null) {
				if(entity instanceof Folder) {
					folder = (Folder)entity;
				} else {
					folder = EntityHelper.createFolderForBasicEntity(entity, this.entityManager, logger);
					entity.setParentFolder(folder);
				}
			}			
		}


		Client client = identityManager.getCurrentClient();

		// The open-task check runs only for remote calls, only when the client's
		// dms-user-has-tasks setting is "true" and only when the target is a process instance.
		if (!isLocalCall && Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-has-tasks", client.getName())) && (entity instanceof ProcessInstance || "ProcessInstance".equalsIgnoreCase(strParentEntityClassname))) {
			ProcessInstance processInstance = null;

			if (entity instanceof ProcessInstance) {
				processInstance = (ProcessInstance) entity;
			} else if ("ProcessInstance".equalsIgnoreCase(strParentEntityClassname)) {
				processInstance = entityManager.find(ProcessInstance.class, NumberUtils.toLong(strParentEntityId));
			}

			// With neither processmanager nor processowner checking enabled, every caller needs an
			// open task. Otherwise owners of the process definition pass, and other users still
			// need one. Example: an owner with no tasks passes, a non-owner with zero open tasks
			// on this instance is refused.
			if (!Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-check-processmanager", client.getName())) && !Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-check-processowner", client.getName()))) {
				if (taskManager.getNumberOfTasksByCurrentUserAndProcessInstanceId(processInstance.getId()).equals(0L)) {
					throw new GenericException("##msgNoOpenTasksException");
				}
			} else {
				Long permForPDOwner = PermissionHelper.countPermissionsForUser(client.getId(), ProcessDefinition.class.getSimpleName(),  processInstance.getProcessDefinition().getId(), Arrays.asList("owner"), currentUser.getId(), entityManager);
				if(!(permForPDOwner > 0)) {
					// either user has no permissions or user does not rule over the processinstance
					// in any case if there are no open tasks is user to be disallowed to create/update/remove a document
					if (taskManager.getNumberOfTasksByCurrentUserAndProcessInstanceId(processInstance.getId()).equals(0L)) {
						throw new GenericException("msgNoOpenTasksException");
					}

				}

			}
		}

		Blob blob = null;
		try {
			// A SerialBlob failure is only printed, leaving blob null for createBlobDocument.
			blob = new SerialBlob(contentGot);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		BlobDocument document = createBlobDocument(blob, strNameGot, strContentTypeGot, strCommentGot, targetDocumentClassGot, strParentEntityId, strParentEntityClassname);
		document.setParentFolder(folder);
		// Root parent folder is the folder's root, unlike the plain folder overload, which uses
		// the folder itself.
		document.setRootParentFolder(folder.getRootFolder()); 
	
		// A missing list is created and set on the folder, so the new document shows in the
		// folder's list within this persistence context.
		if (folder.getDocuments() == null) {
			folder.setDocuments(new ArrayList<>());	
		}	
		folder.getDocuments().add(document);
				
		// Log entries hang off a token: the root token for process instances, otherwise a new
		// persisted Token named after the folder id and bound to the client, one per created
		// document. getDocumentLogEntries only reads root-token entries.
		Token tk = null;
		if (entity instanceof ProcessInstance) {
			tk = ((ProcessInstance) entity).getRootToken();
		} else {
			tk = new Token();
			tk.setName(document.getParentFolder().getId() + "");
			tk.setClient(client);
			entityManager.persist(tk);
		}

		entityManager.persist(new DocumentLog(tk, LogAction.CREATE, identityManager.getCurrentUser(), document));

		// Flushing writes the pending inserts now, so database errors surface inside this call
		// rather than at commit.
		entityManager.flush();

		return (T) document;
	}
	
	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocument(Long idFolderGot, InputStream contentGot, Long lengthGot,
			String strNameGot, String strContentTypeGot, String strCommentGot, Class<? extends BlobDocument> targetDocumentClassGot) {

		Folder folder = entityManager.find(Folder.class, idFolderGot);
		if(folder == null) {
			throw new DMSException("Folder does not exist: " + Folder.class.getName() + "[" + idFolderGot + "]");
		}

		// Reads exactly lengthGot bytes, looping because read may return fewer than asked. A
		// shorter stream leaves the rest zero-filled (length 10 with 6 bytes then end of stream
		// gives 4 trailing zeros) and a longer one is cut off. The stream is not closed here.
		byte[] bytes = new byte[lengthGot.intValue()];
		Blob blob = null;
		try {
			int off = 0, n;
			while (off < bytes.length && (n = contentGot.read(bytes, off, bytes.length - off)) != -1) {
				off += n;
			}
			blob = new SerialBlob(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		BlobDocument document = createBlobDocument(blob, strNameGot, strContentTypeGot, strCommentGot, targetDocumentClassGot);
		// Only parentFolder is set; root parent folder and the folder's document list are left
		// unchanged.
		document.setParentFolder(folder);

		return (T) document;
	}

	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocument(Long idFolderGot, InputStream contentGot, String strNameGot, String strContentTypeGot, String strCommentGot,
			Class<? extends BlobDocument> targetDocumentClassGot) {

		Folder folder = entityManager.find(Folder.class, idFolderGot);
		if(folder == null) {
			throw new DMSException("Folder does not exist: " + Folder.class.getName() + "[" + idFolderGot + "]");
		}
		BlobDocument document = null;
		try {
			// Buffers the whole stream and delegates to the byte-array overload, which already
			// sets parent folder, root folder and the folder list.
			document = createDocument(idFolderGot, IOUtils.toByteArray(contentGot), strNameGot, strContentTypeGot, strCommentGot,
					targetDocumentClassGot);
			document.setParentFolder(folder);
		} catch (IOException e) {
			throw new LoomException(e);
		}

		return (T) document;
	}

	@Override
	@WebMethod(exclude = true)
	public <T extends BlobDocument> T createDocument(Long idFolderGot, OutputStream contentGot, String strNameGot, String strContentTypeGot, String strCommentGot,
			Class<? extends BlobDocument> targetDocumentClassGot) {

		Folder folder = entityManager.find(Folder.class, idFolderGot);
		if(folder == null) {
			throw new DMSException("Folder does not exist: " + Folder.class.getName() + "[" + idFolderGot + "]");
		}
		BlobDocument document = null;

		return (T) document;
	}

	@Override
	@WebMethod(exclude = true)
	public <T extends TextDocument> T createDocument(Long idFolderGot, String contentGot, String strNameGot, String strContentTypeGot, String strCommentGot,
			Class<? extends TextDocument> targetDocumentClassGot) {

		Folder folder = entityManager.find(Folder.class, idFolderGot);
		if(folder == null) {
			throw new DMSException("Folder does not exist: " + Folder.class.getName() + "[" + idFolderGot + "]");
		}

		Clob clobGot = null;
		try {
			// The string becomes a SerialClob through its char array; the resulting document only
			// gets the folder as parent.
			clobGot = new SerialClob(contentGot.toCharArray());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Document<Clob> document = createTextDocument(clobGot, strNameGot, strContentTypeGot, strCommentGot,
				targetDocumentClassGot);
		document.setParentFolder(folder);

		return (T) document;
	}

	@Override
	@WebMethod(exclude = true)
	public <T extends Document> T createDocument(Long idFolderGot, String strNameGot, String strContentTypeGot, Class<? extends Document> targetDocumentClassGot) {

		Folder folder = entityManager.find(Folder.class, idFolderGot);
		if(folder == null) {
			throw new DMSException("Folder does not exist: " + Folder.class.getName() + "[" + idFolderGot + "]");
		}
		// Creates a document with metadata and no content, persisted and placed under the folder.
		Document document = (Document) EntityHelper.createBasicEntity(targetDocumentClassGot, strNameGot, identityManager, logger);
		document.setContentType(strContentTypeGot);
		entityManager.persist(document);
		document.setParentFolder(folder);

		return (T) document;
	}

	/**
	 * Returns a document
	 * @param idDocumentGot
	 * @return
	 */
	@Override
	@WebMethod
	public Document getDocument(Long idDocumentGot) {
		return entityManager.find(Document.class, idDocumentGot);
	}
	
	/**
	 * Set a Comment for the Document
	 * @param idDocumentGot
	 * @param comment
	 */
	@Override
	@WebMethod
	public void setDocumentComment(Long idDocumentGot,String comment) {
		Document doc = getDocument(idDocumentGot);
		// The document is managed, so the new comment reaches the database at commit without a
		// persist call.
		doc.setTextComment(comment);
	}

	@Override
	@WebMethod(exclude = true)
	public byte[] getDocumentByteArrayContent(Long idDocumentGot) {
		// Returns null for an unknown id and for documents that are neither blob nor text
		// documents.
		byte[] content = null;

		Document document = getDocument(idDocumentGot);

		if (document != null) {
			try {
				if (BlobDocument.class.isAssignableFrom(document.getClass())) {
					Blob blob = ((BlobDocument) document).getContent();
					// Blob positions are 1-based
					content = blob.getBytes(1L, (int) blob.length());
				} else if (TextDocument.class.isAssignableFrom(document.getClass())) {
					Clob blob = ((TextDocument) document).getContent();
					// Text content is read through the Clob's ASCII stream into bytes.
					content = IOUtils.toByteArray(blob.getAsciiStream());
				}
			} catch (SQLException e) {
				throw new LoomException(e);
			} catch (IOException e) {
				throw new LoomException(e);
			}
		}

		return content;


	}

	@Override
	@WebMethod(exclude = true)
	public void getDocumentContent(Long idDocumentGot, InputStream inputStreamGot) {



	}

	@Override
	@WebMethod(exclude = true)
	public void getDocumentContent(Long idDocumentGot, OutputStream outputStreamGot) throws IOException {

		Document document = getDocument(idDocumentGot);
		// An unknown id writes nothing and throws nothing.
		if (document != null) {
			InputStream is = null;
			try {
				int i = 0;
				// The source stream depends on the runtime type of the content: a Blob's binary
				// stream, a Clob's ASCII stream or a DocumentConnector's stream. Bytes are copied
				// one at a time; only the input is closed, the caller's output stream stays open.
				Object content = document.getContent();
				if (Blob.class.isAssignableFrom(content.getClass())) {
					is = ((Blob) content).getBinaryStream();
				} else if (Clob.class.isAssignableFrom(content.getClass())) {
					is = ((Clob) content).getAsciiStream();
				} else if (DocumentConnector.class.isAssignableFrom(content.getClass())) {
					is = ((DocumentConnector) content).getInputStream();
				}

				while ((i = is.read()) != -1) {
					outputStreamGot.write(i);
				}
				is.close();
			} catch (SQLException e) {
				throw new LoomException(e);
			}
		}
	}

	@Override
	@WebMethod(exclude = true)
	public void getDocumentContent(Long idDocumentGot, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponseGot) throws IOException {

		Document<?> document = (Document<?>) entityManager.find(Document.class, idDocumentGot);
		String method = httpServletRequest.getParameter("method");

		// method=display sends the file inline for viewing in the browser; any other value, or
		// none, forces a download.
		String contentDisposition = "attachment";
		if("display".equalsIgnoreCase(method)){
			contentDisposition = "inline";
		}

		if (document != null) {
			UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
			ReadableUserAgent agent = parser.parse(httpServletRequest.getHeader("User-Agent"));
			
			// IE-family agents get the name URL-encoded (a space becomes "+"). Others get each
			// UTF-8 byte as one char, so the header carries the raw UTF-8 bytes: "ä" is bytes C3
			// A4, masked with 0xff to 195 and 164, and sent as two chars.
			if(agent.getFamily().equals(UserAgentFamily.IE)) {
				String fileName = URLEncoder.encode(document.getName(), "UTF-8");
				httpServletResponseGot.setHeader("Content-Disposition", contentDisposition + "; filename=\"" + fileName + "\"");
			}else {
				byte[] fileNameBytes =document.getName().getBytes("utf-8");
				String dispositionFileName ="";
				for(byte b :fileNameBytes) {
					dispositionFileName += (char)(b&0xff);
				}
				httpServletResponseGot.setHeader("Content-Disposition", contentDisposition + "; filename=\"" + dispositionFileName + "\"");
			}
			// Each call fetches its own parser and shuts it down once the agent is known.
			parser.shutdown();
			httpServletResponseGot.setCharacterEncoding("UTF-8");
			httpServletResponseGot.setContentType(document.getContentType());

			httpServletResponseGot.setHeader("Cache-Control", "");
			httpServletResponseGot.setHeader("Pragma",""); // HTTP 1.0
			httpServletResponseGot.setDateHeader ("Expires", 0L); // Prevents caching at the proxy server
			
			httpServletResponseGot.setHeader("X-Powered-By", "TIM Document Server");
			// Content-Length is set only when a size was recorded; createTextDocument records
			// none, so text documents are sent without it.
			Long size = document.getDocSize();
			if (size != null) {
				httpServletResponseGot.setContentLength(size.intValue());
			}
			
			// The body is streamed by the OutputStream overload after all headers are set.
			this.getDocumentContent(idDocumentGot, httpServletResponseGot.getOutputStream());
		} else {
			// An unknown id throws FileNotFoundException without setting any header.
			throw new FileNotFoundException(String.format("Document with ID %s does not exist", idDocumentGot));
		}
	}

	@Override
	@WebMethod(exclude = true)
	public Object getDocumentContent(Long idDocumentGot) {
		// Returns byte[] for blob documents, String for text documents and null otherwise; each
		// helper loads the document again by id.
		Object content = null;

		Document document = getDocument(idDocumentGot);

		if (document != null) {
			if (BlobDocument.class.isAssignableFrom(document.getClass())) {

				content = getDocumentByteArrayContent(idDocumentGot);

			} else if (TextDocument.class.isAssignableFrom(document.getClass())) {
				content = getDocumentStringContent(idDocumentGot);

			}
		}

		return content;
	}

	@Override
	@WebMethod
	public List<DocumentData> getDocumentHistory(Long idDocumentGot) {

		return null;
	}

	@Override
	@WebMethod
	public String getDocumentStringContent(Long idDocumentGot) {
		// Returns "" for an unknown id and on read errors, which are only logged.
		String strContent = "";

		Document document = getDocument(idDocumentGot);

		if (document != null) {
			try {
				InputStream is = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int i = 0;
				Object content = document.getContent();
				if (Blob.class.isAssignableFrom(content.getClass())) {
					is = ((Blob) content).getBinaryStream();
				} else if (Clob.class.isAssignableFrom(content.getClass())) {
					is = ((Clob) content).getAsciiStream();
				} else if (DocumentConnector.class.isAssignableFrom(content.getClass())) {
					is = ((DocumentConnector) content).getInputStream();
				}

				while ((i = is.read()) != -1) {
					baos.write(i);
				}
				is.close();

				// Bytes are decoded with the platform default charset.
				strContent = baos.toString();

			} catch (SQLException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			}
		}

		return strContent;
	}

	// Replaces content through setContent and persists the returned DocumentData; id, name and
	// content type stay as they were.
	private Document mergeBlobDocument(Document documentGot, Blob contentGot, String strCommentGot) {

		try {
			DocumentData data = documentGot.setContent(contentGot, this.entityManager, identityManager, logger);
			this.entityManager.persist(data);

			documentGot.setTextComment(strCommentGot);

			return documentGot;

		} catch (IOException e) {
			throw new LoomException(e);
		} catch (SQLException e) {
			throw new LoomException(e);
		}

	}

	@Override
	@WebMethod(exclude = true)
	public Document mergeDocument(Long idDocumentGot, byte[] contentGot, String strCommentGot) {
		Document document = getDocument(idDocumentGot);

		Blob blob = null;
		try {
			blob = new SerialBlob(contentGot);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		document = mergeBlobDocument(document, blob, strCommentGot);

		return document;
	}

	@Override
	@WebMethod(exclude = true)
	public Document mergeDocument(Long idDocumentGot, InputStream contentGot, Long lengthGot, String strCommentGot) {
		Document document = getDocument(idDocumentGot);

		// Same bounded read as the length-taking createDocument: exactly lengthGot bytes,
		// zero-filled if the stream ends early.
		byte[] bytes = new byte[lengthGot.intValue()];
		Blob blob = null;
		try {
			int off = 0, n;
			while (off < bytes.length && (n = contentGot.read(bytes, off, bytes.length - off)) != -1) {
				off += n;
			}
			blob = new SerialBlob(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		document = mergeBlobDocument(document, blob, strCommentGot);

		return document;
	}

	@Override
	@WebMethod(exclude = true)
	public Document mergeDocument(Long idDocumentGot, InputStream contentGot, String strCommentGot) {
		Document document = getDocument(idDocumentGot);

		try {
			Blob blob = null;
			try {
				blob = new SerialBlob(IOUtils.toByteArray(contentGot));
			} catch (SQLException e) {
				e.printStackTrace();
			}

			document = mergeBlobDocument(document, blob, strCommentGot);
		} catch (IOException e) {
			throw new LoomException(e);

		}

		return document;
	}

	@Override
	@WebMethod(exclude = true)
	public Document mergeDocument(Long idDocumentGot, Object contentGot, String strCommentGot) {
		Document document = null;

		// Dispatches on runtime type: a String goes to the text (Clob) overload, and any other
		// type leaves the document unchanged and returns null.
		if (byte[].class.isAssignableFrom(contentGot.getClass())) {
			document = mergeDocument(idDocumentGot, (byte[]) contentGot, strCommentGot);
		} else if (InputStream.class.isAssignableFrom(contentGot.getClass())) {
			document = mergeDocument(idDocumentGot, (InputStream) contentGot, strCommentGot);
		} else if (String.class.isAssignableFrom(contentGot.getClass())) {
			document = mergeDocument(idDocumentGot, (String) contentGot, strCommentGot);
		}

		return document;
	}

	@Override
	@WebMethod(exclude = true)
	public Document mergeDocument(Long idDocumentGot, OutputStream contentGot, String strCommentGot) {
		return null;
	}

	/**
	 * Updates the content of a given document with a new text content.
	 * 
	 * @param idDocumentGot
	 * @param contentGot
	 * @param strCommentGot
	 * @return
	 */
	@Override
	@WebMethod
	public Document mergeDocument(Long idDocumentGot, String contentGot, String strCommentGot) {

		Document documentGot = getDocument(idDocumentGot);

		try {
			// The text becomes a SerialClob handed to setContent; the DocumentData it returns is
			// persisted and the comment is stored unfiltered.
			Clob clob = new SerialClob(contentGot.toCharArray());
			DocumentData data = documentGot.setContent(clob, this.entityManager, identityManager, logger);
			this.entityManager.persist(data);

			documentGot.setTextComment(strCommentGot);

			return documentGot;
		} catch (IOException e) {
			throw new LoomException(e);
		} catch (SQLException e) {
			throw new LoomException(e);
		}

	}

	@Override
	@WebMethod
	public Document copyDocument(Long idDocumentGot) {

		return null;
	}

	@Override
	@WebMethod
	public Folder copyFolder(Long idFolderGot) {

		return null;
	}

	@Override
	@WebMethod(exclude = true)
	public Folder copyFolder(Long folderId, boolean recursive) {
		Folder sourceFolder = this.entityManager.find(Folder.class, folderId);
		if (sourceFolder != null) {
			// The copy keeps the source name but gets no parent, so it becomes a new top-level
			// folder.
			Folder clonedFolder = EntityHelper.createBasicEntity(Folder.class, sourceFolder.getName(), identityManager, logger);
			this.entityManager.persist(clonedFolder);

			copyFolderRecursive(sourceFolder, clonedFolder, null, recursive);

			return clonedFolder;
		}

		return null;
	}

	@Override
	@WebMethod(exclude = true)
	public Folder copyFolder(Long folderId, Long piId, boolean recursive) {
		Folder sourceFolder = this.entityManager.find(Folder.class, folderId);
		if (sourceFolder != null) {
			// The copy gets a fixed name; a non-null piId makes copyFolderRecursive write a CREATE
			// log entry for each copied document on that instance's root token.
			Folder clonedFolder = EntityHelper.createBasicEntity(Folder.class, "null_Folder", identityManager, logger);
			this.entityManager.persist(clonedFolder);

			copyFolderRecursive(sourceFolder, clonedFolder, piId, recursive);

			return clonedFolder;
		}

		return null;
	}
	
	private void copyFolderRecursive(Folder sourceFolder, Folder targetFolder, Long piId, boolean recursive) {
		if (sourceFolder != null && targetFolder != null) {
			if (sourceFolder.getDocuments() != null && !sourceFolder.getDocuments().isEmpty()) {
				for (Document document : sourceFolder.getDocuments()) {

					// Hibernate.getClass unwraps a lazy proxy, so the clone is created as the
					// document's real subclass rather than the proxy class.
					Document clonedDocument = (Document) EntityHelper.createBasicEntity(Hibernate.getClass(document), document.getName(), identityManager, logger);
					clonedDocument.setParentFolder(targetFolder);
					// The root parent folder is the target's root, so all copies inside one copied
					// tree share one root.
					clonedDocument.setRootParentFolder(targetFolder.getRootFolder());
					clonedDocument.setContentType(document.getContentType());
					clonedDocument.setVersioned(document.isVersioned());
					clonedDocument.setTextComment(document.getTextComment());
					clonedDocument.setTitle(document.getTitle());
					clonedDocument.setStorage(document.getStorage());
					clonedDocument.setTags(document.getTags());
					clonedDocument.setWidth(document.getWidth());
					clonedDocument.setHeight(document.getHeight());
					clonedDocument.setCanDelete(document.isCanDelete());
					clonedDocument.setCanUpdate(document.isCanUpdate());
					try {
						// Content is copied through setContent, giving the clone its own
						// DocumentData; any failure aborts the whole copy as LoomException.
						clonedDocument.setContent(document.getContent(), this.entityManager, identityManager, logger);
					} catch (Exception e) {
						logger.error(e);
						throw new LoomException(e);
					}
					this.entityManager.persist(clonedDocument);

					if (targetFolder.getDocuments() == null) {
						targetFolder.setDocuments(new ArrayList<>());
					}
					targetFolder.getDocuments().add(clonedDocument);
					
					if (piId != null) {						
						// Write create entries into the documentlog for each copied document
						Token tk = entityManager.find(ProcessInstance.class, piId).getRootToken();
						this.entityManager.persist(new DocumentLog(tk, LogAction.CREATE, identityManager.getCurrentUser(), clonedDocument));
					}
					
				}
			}

			// Subfolders are cloned depth-first with their names and linked to the new target; the
			// documents of each level are copied before its subfolders.
			if (recursive) {
				if (sourceFolder.getFolders() != null && !sourceFolder.getFolders().isEmpty()) {
					for (Folder child : sourceFolder.getFolders()) {
						Folder clonedFolder = EntityHelper.createBasicEntity(Folder.class, child.getName(), identityManager, logger);
						clonedFolder.setParentFolder(targetFolder);
						this.entityManager.persist(clonedFolder);

						if (targetFolder.getFolders() == null) {
							targetFolder.setFolders(new ArrayList<>());
						}
						targetFolder.getFolders().add(clonedFolder);

						copyFolderRecursive(child, clonedFolder, piId, recursive);
					}

				}
			}
		}
	}

	@Override
	@WebMethod(exclude = true)
	public void lockFolder(Long folderId, boolean lockDocuments, boolean recursive) {
		Folder rootFolder = this.entityManager.find(Folder.class, folderId);
		if (rootFolder != null) {			
			lockFolderRecursive(rootFolder, lockDocuments, recursive);
		}
	}
	
	@Override
	public void lockFolder(Folder folder, boolean lockDocuments, boolean recursive) {
		if (folder != null) {			
			lockFolderRecursive(folder, lockDocuments, recursive);
		}
	}

	// Sets the persistent locked flag on the folder and, on request, on its direct documents and
	// on its whole subtree. Locked folders are refused by move, rename and remove, locked
	// documents by remove, rename and move.
	private void lockFolderRecursive(Folder folder, boolean lockDocuments, boolean recursive) {
		if (folder != null) {			
			folder.setLocked(true);

			if (lockDocuments) {
				if (folder.getDocuments() != null && folder.getDocuments().size() > 0) {					
					for (Document document : folder.getDocuments()) {
						document.setLocked(true);
					}
				}
			}

			if (recursive) {
				if (folder.getFolders() != null && folder.getFolders().size() > 0) {
					for (Folder f : folder.getFolders()) {
						lockFolderRecursive(f, lockDocuments, recursive);
					}
				}
			}
		}
	}
	
	// Same walk as lockFolderRecursive but sets tempLocked. It is applied to main-process folders
	// after they are detached, so the flag marks the returned tree without reaching the database.
	private void tempLockFolderRecursive(Folder folder, boolean lockDocuments, boolean recursive) {
		if (folder != null) {			
			folder.setTempLocked(true);

			if (lockDocuments) {
				if (folder.getDocuments() != null && folder.getDocuments().size() > 0) {					
					for (Document document : folder.getDocuments()) {
						document.setTempLocked(true);
					}
				}
			}

			if (recursive) {
				if (folder.getFolders() != null && folder.getFolders().size() > 0) {
					for (Folder f : folder.getFolders()) {
						tempLockFolderRecursive(f, lockDocuments, recursive);
					}
				}
			}
		}
	}
	
	
	@Override
	@WebMethod(exclude = true)
	public Folder createFolder(Class<? extends BasicEntityImpl> entityClassGot, Long idEntityGot) {

		Folder folder = null;

		// Gives an entity without a folder a new one named after the entity plus "_Folder"; an
		// entity that already has a folder raises DMSException, a missing entity
		// NullPointerException.
		BasicEntityImpl entity = (BasicEntityImpl) entityManager.find(entityClassGot, idEntityGot);
		if (entity != null) {
			if (entity.getParentFolder() == null) {
				folder = EntityHelper.createBasicEntity(Folder.class, entity.getName() + "_Folder", identityManager, logger);
				this.entityManager.persist(folder);
				entity.setParentFolder(folder);
			} else {
				throw new DMSException("Folder already exists for entity: " + entityClassGot + "[" + idEntityGot + "] (" + entity.getName() + ")");
			}

		} else {
			throw new NullPointerException("Given entity is null!");
		}

		return folder;
	}

	
	
	@Override
	@WebMethod(exclude = false)
	public Folder createSubFolder(Long idParentFolderGot) {
		return createSubFolder(idParentFolderGot, null);
	} 

	@Override
	@WebMethod(exclude = true)
	public Folder createSubFolder(Long idParentFolderGot, String name) {
		Folder parentFolder = this.entityManager.find(Folder.class, idParentFolderGot);
		if (parentFolder != null) {
			// Without a name the child is named after the parent plus "_sub", e.g. "Docs" gives
			// "Docs_sub"; an unknown parent id returns null.
			String subfolderName = name != null ? name : parentFolder.getName() + "_sub";
			Folder subFolder = EntityHelper.createBasicEntity(Folder.class, subfolderName, identityManager, logger);
			subFolder.setParentFolder(parentFolder);

			this.entityManager.persist(subFolder);

			if (parentFolder.getFolders() == null) {
				parentFolder.setFolders(new ArrayList<>());
			}
			parentFolder.getFolders().add(subFolder);
			return subFolder;
		}
		return null;
	}
	
	/**
	 * Create a sub folder of an existing folder of a given entity 
	 * 
	 * @param parentFolderId
	 * @param name
	 * @param className
	 * @param entityId
	 * @return
	 */
	@Override
	@WebMethod
	public Folder createSubFolderByEntity(Long parentFolderId, String name, String className, Long entityId) {
		// "Root" is reserved because getFolderTreeByEntity gives that name to the synthetic top
		// folder of the tree it returns.
		if("Root".equals(name)) {
			throw new GenericException("msgFolderNameIsLocked");
		}
		
		checkPDPublished(className, entityId);
		
		// The parent must lie in the entity's folder tree, which includes main-process folders
		// when main-process reading is configured.
		List<Long> folderIds = getFolderIdsByEntityRecursive(className, entityId);
		
		if (folderIds == null || !folderIds.contains(parentFolderId)) {
			throw new GenericException("msgFolderDoesNotBelongToEntity");				
		}
		
		Folder parentFolder = entityManager.find(Folder.class, parentFolderId);
		
		// Names must be unique among direct children, compared case-sensitively. The new folder is
		// linked only through its parentFolder field, not added to the parent's list.
		List<Folder> children = parentFolder.getFolders();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getName().equals(name)) {
					throw new GenericException("msgFolderNameAlreadyExists");
				}
			}
		}
		
		Folder folder = EntityHelper.createBasicEntity(Folder.class, name, identityManager, logger);
		folder.setParentFolder(parentFolder);
		entityManager.persist(folder);
		
		return folder;
	}
	
	private void checkPDPublished(String className, Long entityId) {
		// Throws only when className names ProcessDefinition (case-insensitive) and that
		// definition exists and is published; other classes and unknown ids pass.
		if(className != null && className.equalsIgnoreCase(ProcessDefinition.class.getSimpleName())) {
			ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class, entityId);
			if(processDefinition != null && processDefinition.isPublished()) {
				throw new GenericException("msgpdfcannotmodifypublishedstructure");
			}
		}		
	}

	@Override
	@WebMethod(exclude = true)
	public Folder createFolderReference(Long idFolderGot, Class<? extends BasicEntityImpl> entityClassGot, Long idEntityGot) {
		// Shares an existing folder with an entity that has none; nothing is copied, so both point
		// at the same folder and documents.
		Folder folder = entityManager.find(Folder.class, idFolderGot);
		BasicEntityImpl entity = (BasicEntityImpl) entityManager.find(entityClassGot, idEntityGot);
		if (entity != null && folder != null) {
			if (entity.getParentFolder() == null) {
				entity.setParentFolder(folder);
			} else {
				throw new DMSException("Folder already exists for entity: " + entityClassGot + "[" + idEntityGot + "] (" + entity.getName() + ")");
			}

		} else {
			throw new NullPointerException("Given Folder or Entity is null!");
		}

		return folder;
	}

	@Override
	@WebMethod
	public List<Document> getDocumentsByFolder(Long idFolderGot) {
		// Unlike the exclusion overload, this query has no archive condition.
		String strQuery = "select d from " + Document.class.getName() + " d where d.parentFolder.id = :folder";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("folder", idFolderGot);
		Query query = QueryHelper.createQuery(strQuery, paramMap, this, true, false, false, false, false, true, false);

		return query.getResultList();
	}
	
	@WebMethod(exclude = true)
	public List<Document> getDocumentsByFolder(Long idFolderGot, String exclusion) {
		if(exclusion == null) {
			return getDocumentsByFolder(idFolderGot);
		}
		
		// The exclusion is a LIKE pattern: "%.tmp" keeps every non-archived document except names
		// ending in ".tmp". A null exclusion falls back to the unfiltered overload.
		String strQuery = "select d from " + Document.class.getName() + " d where d.parentFolder.id = :folder AND d.archive = false and d.name not like :name";
		Query query = entityManager.createQuery(strQuery);

		query.setParameter("folder", idFolderGot);
		query.setParameter("name", exclusion);

		return query.getResultList();
		
	}

	/**
	 * Returns the full name of a process definition file with the given ending
	 * @param idEntityGot is the id of pd
	 * @param strFileName is the partial filename for wiki files eg ".wiki"
	 * @return
	 */
	private String getPDFIleNameByExtension(Long idEntityGot, String strFileName) {
		// Returns the first archive file name ending with the suffix, e.g. ".wiki" matches
		// "help.wiki"; when several match, key order of the bytes map decides, and null means no
		// match.
		ProcessDefinition pd = entityManager.find(ProcessDefinition.class, idEntityGot);
		FileDefinition filedefinition = (FileDefinition) pd.getDefinition(FileDefinition.class);
		for(Object nameObj : filedefinition.getBytesMap().keySet()){
			if(nameObj.toString().endsWith(strFileName)){
				return nameObj.toString();
			}
		}
		return null;
	}
	
	
	@Override
	@WebMethod(exclude = true)
	public Document getDocumentByEntity(Class<? extends BasicEntity> entityClassGot, Long idEntityGot, String strFileName) {
		
		String fileName = strFileName;
		// A name starting with "." is treated as an extension only for process definitions, and a
		// missing archive match returns null with a warning.
		if(strFileName.startsWith(".") && entityClassGot.equals(ProcessDefinition.class)){
			fileName = getPDFIleNameByExtension(idEntityGot, strFileName);
			if(fileName == null){
				logger.warn(String.format("There is no files in archive for pd %s with extension %s",
						idEntityGot, strFileName));
				return null;
			}
		}
		BasicEntity entity = (BasicEntity) entityManager.find(entityClassGot, idEntityGot);
		// Task and node instances are looked up in their process instance's folder, matched there
		// by getDocumentByName.
		if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((TaskInstance) entity).getProcessInstance();
		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((NodeInstance) entity).getProcessInstance();
		}
		return entity.getParentFolder().getDocumentByName(fileName);
	}

	
	@Override
	@WebMethod(exclude = true)
	public List<Document> getDocumentsByEntity(Class<? extends BasicEntity> entityClassGot, Long idEntityGot) {
		// Results are concatenated in this order: main-process documents (non-folder entities with
		// "read" configured, filtered by dms-mainprocess-storage-filter), then the entity's own
		// folder, then a Folder's own documents. Duplicates are not removed.
		List<Document> documents = new ArrayList<>();
		
		BasicEntity entity = (BasicEntity) entityManager.find(entityClassGot, idEntityGot);
		if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((TaskInstance) entity).getProcessInstance();
		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((NodeInstance) entity).getProcessInstance();
		}
		
		if(!(entity instanceof Folder)) {
			if(DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("read")) {
				ProcessInstance mainProcess = this.processInstanceManager.findMainProcess(entity.getId());
				if(mainProcess != null && mainProcess.getParentFolder() != null) {
					List<Document> docs = getDocumentsByFolder(mainProcess.getParentFolder().getId(), DefaultConfiguration.getPropertyValue("dms-mainprocess-storage-filter"));
					documents.addAll(docs);
				}
			}
		}
		

		// Process files directly attached to a ProcessInstance
		if (entity.getParentFolder() != null) {
			documents.addAll(getDocumentsByFolder(entity.getParentFolder().getId()));
		}

		if (entity instanceof Folder) {
			documents.addAll(((Folder) entity).getDocuments());	
		}				

		return documents;
	}

	
	@Override
	@WebMethod
	@Interceptors(LazyInitializationInterceptor.class)
	public List<Document> getDocumentsByEntity(String entityClassNameGot, Long idEntityGot) {
		
		List res = new ArrayList();
		
		String strDmsProps = DefaultConfiguration.getPropertyValue("dms-provider");
		BasicEntity entity = QueryHelper.findEntityById(entityClassNameGot, idEntityGot, identityManager, wsContext, entityManager);

		// Any dms-provider other than "sharepoint" (case-insensitive), including none, reads from
		// the database.
		if (! "sharepoint".equalsIgnoreCase(strDmsProps)) {
			res.addAll(getDocumentsByEntity(entity.getClass(), idEntityGot));			
		} else {
	
			if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
				entity = ((TaskInstance) entity).getProcessInstance();
			} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
				entity = ((NodeInstance) entity).getProcessInstance();
			}
			// This branch expects a process instance after the task and node redirect;
			// main-process items come first, with a "Main / " storage prefix.
			ProcessInstance pi = (ProcessInstance) entity;
			
			if(DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("read")) {
				ProcessInstance mainProcess = this.processInstanceManager.findMainProcess(pi.getId());
				if(mainProcess != null) {
					res.addAll(getSharepointItemsAsDocumentList(mainProcess, "Main"));
				}
			}

			if (pi != null) {
				res.addAll(getSharepointItemsAsDocumentList(pi, null));
			}
		}	
		
		// create the final list, containing all initialized entities
		List<Document> fList = new ArrayList<Document>();
		// Creation users are initialized while the session is open, so they can still be read once
		// the transaction has ended.
		for (Object obj : res){
			Document doc = (Document)obj;
			if (!Hibernate.isInitialized(doc.getCreationUser())) {
				Hibernate.initialize(doc.getCreationUser());
			}			
			fList.add(doc);
		}
		return fList;
	}

	private List<Document> getSharepointItemsAsDocumentList(ProcessInstance pi, String storagePrefix) {
		// The prefix gets a " / " separator, so "Main" shows as "Main / <definition>/<instance>"
		// in the storage field.
		if(storagePrefix == null) {
			storagePrefix = "";
		} else {
			storagePrefix = storagePrefix + " / ";
		}
		
		User currentUser = identityManager.getCurrentUser();
		
		List<Document> res = new ArrayList();

		ProcessDefinition pd = pi.getProcessDefinition();
		// Items are read from the folder path "<definition name>/<instance name>"; folders are
		// skipped and each file becomes a transient Document that is never persisted.
		String pdpiFolder = pd.getName() + "/" + pi.getName();
		SharepointTasks spt = SharepointTasks.getInstance();
		try {
			List<ItemDto> items = spt.getItems(pdpiFolder, 100);

			for (ItemDto one : items) {
				if (!one.isFolder()) {
					Document doc = new Document();
					// The item id becomes the document id and the process instance id is carried
					// in the width field.
					doc.setId(one.getId());
					doc.setWidth(pi.getId());
					doc.setName(one.getFileName());
					doc.setDocSize(one.getFileSize());
					Calendar cal = Calendar.getInstance();
					cal.setTime(one.getModified());
					doc.setLastModificationTimeStamp(cal);
					doc.setCreationTimeStamp(cal);
					// The editor is an unsaved User with id 0, so getDocumentsByEntity finds it
					// already initialized.
					User usr = new User();
					usr.setName(one.getEditor());
					usr.setId(0l);
					doc.setLastModificationUser(usr);
					doc.setCreationUser(usr);
					doc.setStorage(storagePrefix + pdpiFolder);
					doc.setClassName("Document");
					doc.setContentType(one.getDocIcon());
					doc.setObjectVersion(one.getVersion());
					doc.setTextComment(one.getCheckinComment());
					// Update and delete are allowed only when the item's uid equals the current
					// user's id.
					doc.setCanUpdate(currentUser.getId().equals(one.getUid()));
					doc.setCanDelete(currentUser.getId().equals(one.getUid()));
					
					res.add(doc);
				}

			}
		} catch (Exception e) {
			// Any failure is printed and the items gathered so far are returned, possibly none.
			e.printStackTrace();
		}
		return res;
	}

	
	@Override
	@WebMethod
	public Folder getFolder(Long idFolderGot) {

		return entityManager.find(Folder.class, idFolderGot);
	}

	/**
	 * Builds a tree node for the given folder with its direct sub folders and documents of the current client.
	 *
	 * @param strClassName
	 * @param idFolderGot
	 * @return
	 */
	@Override
	@WebMethod
	@SuppressWarnings("unchecked")
	public TreeNode getDMSTree(String strClassName, Long idFolderGot) {

		// Lists only the direct subfolders and documents of the folder that belong to the current
		// client; deeper levels are not loaded.
		Folder folder = entityManager.find(Folder.class, idFolderGot);

		com.solsarel.util.tree.TreeNode node = new com.solsarel.util.tree.TreeNode(folder);

		node.setDescription("");

		node.setContextmenu("properties," + "create" + Folder.class.getSimpleName() + "," + "upload");

		Query query = QueryHelper.createQuery("select o from " + Folder.class.getName() + " o where o.parentFolder.id = :idGot and o.client = :clientGot", this.wsContext,
				this.entityManager);

		query.setParameter("idGot", idFolderGot);
		Client client = this.identityManager.getCurrentClient();
		query.setParameter("clientGot", client);
		for (Folder subFolder : (List<Folder>) query.getResultList()) {
			TreeNode nodeSubFolder = new TreeNode(subFolder);
			nodeSubFolder.setDescription("");
			nodeSubFolder.setContextmenu("properties" + "open" + Document.class.getSimpleName());
			node.addChild(nodeSubFolder);

		}

		query = QueryHelper.createQuery("select o from " + Document.class.getName() + " o where o.parentFolder.id = :idGot and o.client = :clientGot", this.wsContext,
				this.entityManager);
		query.setParameter("idGot", idFolderGot);
		query.setParameter("clientGot", client);

		for (Document document : (List<Document>) query.getResultList()) {
			TreeNode nodeDocument = new TreeNode(document);
			nodeDocument.setDescription("");
			nodeDocument.setContextmenu("properties" + "open" + Document.class.getSimpleName());
			node.addChild(nodeDocument);

		}

		return node;
	}

	/**
	 * Get the complete file tree for a given entity and the entity's parent process.
	 *
	 * @param strClassName
	 * @param entityId
	 * @return
	 */
	@Override
	@WebMethod
	@Interceptors(CommonContextualRoleInterceptor.class)
	@ContextualRolesAllowed({ @ContextualRole(name = "participant", target = ProcessInstance.class), @ContextualRole(name = "starter", target = ProcessInstance.class),
			@ContextualRole(name = "team-manager", target = ProcessInstance.class), @ContextualRole(name = "owner", target = ProcessDefinition.class) })
	public Folder getFolderTreeByEntity(String strClassName, Long entityId) {
		BasicEntity entity = null;

		try {
			// Any lookup failure, such as an unknown class name, is logged and reported as
			// msgEntityNotFound below.
			entity = (BasicEntity) entityManager.find(EntityHelper.getClassForSimpleClassName(strClassName, entityManager), entityId);
		} catch (Exception e) {
			logger.error("Error while finding the process entity that triggers the remove action.");
		}

		if (entity == null) {
			throw new GenericException("msgEntityNotFound");
		}
		
		if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((TaskInstance) entity).getProcessInstance();
		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((NodeInstance) entity).getProcessInstance();
		}

		// The synthetic root is never persisted; it only groups main-process folders and the
		// entity's folder for the caller.
		Folder rootFolder = new Folder();
		rootFolder.setName("Root");

		List<Folder> folders = new ArrayList<>();

		// Main-process folders come first in the list, renamed after their process and hung under
		// the root.
		if(!(entity instanceof Folder)) {
			if(DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("read")) {
				folders.addAll(getMainProcessFoldersRecursive(entity, rootFolder, true));
			}
		}
		
		// ProcessDefinition ProcessInstance
		Folder subProcessFolder = null;
		// A Folder entity is returned directly, detached, without a synthetic root and without
		// pd_template handling.
		if(entity instanceof Folder) {
			subProcessFolder = (Folder)entity;
			detachFolderRecursive(subProcessFolder);
			subProcessFolder.setName(entity.getName());
			
			return subProcessFolder;
		} else if (entity.getParentFolder() != null) {
			subProcessFolder = entity.getParentFolder();
		}
		
		// Detaching first keeps the following rename and re-parenting out of the database; the
		// returned folders are no longer managed.
		detachFolderRecursive(subProcessFolder);
		
		subProcessFolder.setName(entity.getName());
		subProcessFolder.setParentFolder(rootFolder);

		folders.add(subProcessFolder);
		rootFolder.setFolders(folders);
		
		// A process definition always gets a pd_template child, matched case-insensitively. When
		// missing it is created and locked, and the tree is built again by recursion, whose second
		// pass finds the folder and returns.
		if (entity instanceof ProcessDefinition) {
			
			Folder pdTemplateFolder = null;
			if (subProcessFolder.getFolders() != null && !subProcessFolder.getFolders().isEmpty()) {
				for (Folder child : subProcessFolder.getFolders()) {
					if (child.getName().equalsIgnoreCase("pd_template")) {
						pdTemplateFolder = child;
						break;
					}
				}
			}

			if (pdTemplateFolder == null) {
				pdTemplateFolder = createSubFolder(subProcessFolder.getId(), "pd_template");
				// lock the newly created folder
				lockFolderRecursive(pdTemplateFolder, false, false);
				rootFolder = getFolderTreeByEntity(strClassName, entityId);
			}
		}
		
		
		return rootFolder;
	}
	
	/**
	 * Get the complete file tree for a given entity and the entity's parent process without detaching it.
	 *
	 * @param strClassName
	 * @param entityId
	 * @return
	 */
	@Override
	@WebMethod
	public Folder getFolderTreeByEntityNoDetach(String strClassName, Long entityId) {
		BasicEntity entity = null;
		
		try {
			// Builds the same grouping as getFolderTreeByEntity but keeps every folder managed and
			// unrenamed; the belongs-to-entity checks of the move, rename and remove methods rely
			// on it.
			entity = (BasicEntity) entityManager.find(EntityHelper.getClassForSimpleClassName(strClassName, entityManager), entityId);
		} catch (Exception e) {
			logger.error("Error while finding the process entity that triggers the remove action.");
		}
		
		if (entity == null) {
			throw new GenericException("msgEntityNotFound");
		}
		
		if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((TaskInstance) entity).getProcessInstance();
		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			entity = ((NodeInstance) entity).getProcessInstance();
		}

		Folder rootFolder = new Folder();

		List<Folder> folders = new ArrayList<>();

		if(!(entity instanceof Folder)) {
			if(DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("read")) {
				folders.addAll(getMainProcessFoldersRecursive(entity, rootFolder, false));
			}
		}
		
		// ProcessDefinition ProcessInstance
		Folder subProcessFolder = null;
		if(entity instanceof Folder) {
			subProcessFolder = (Folder)entity;
		} else if (entity.getParentFolder() != null) {
			subProcessFolder = entity.getParentFolder();
		}
		
		initFolderTreeRecursive(subProcessFolder);

		folders.add(subProcessFolder);
		rootFolder.setFolders(folders);
		
		return rootFolder;
	}
	
	private void detachFolderRecursive(Folder folder) {
		// Lazy collections are loaded before detaching, because a detached entity can no longer
		// load them.
		initFolderTreeRecursive(folder);
		
		// The lists are captured before detach, then each document and each subfolder tree is
		// detached in turn.
		List<Document> documents = folder.getDocuments();
		List<Folder> folders = folder.getFolders();
		
		if(folder != null) {
			this.entityManager.detach(folder);
			if(documents != null && documents.size() > 0) {
				for(Document doc : documents) {
					this.entityManager.detach(doc);
				}
			}
			if(folders != null && folders.size() > 0) {
				for(Folder fd : folders) {
					detachFolderRecursive(fd);
				}
			}
		}
	}
	
	private void initFolderTreeRecursive(Folder folder) {
		if(folder != null) {
			// Document parents are initialized only when the document list was still lazy;
			// subfolder lists are always initialized and walked.
			if(!Hibernate.isInitialized(folder.getDocuments())) {
				Hibernate.initialize(folder.getDocuments());
				if(folder.getDocuments() != null && folder.getDocuments().size() > 0) {
					for(Document document : folder.getDocuments()) {
						if(!Hibernate.isInitialized(document.getDocumentParent())) {
							Hibernate.initialize(document.getDocumentParent());
						}
					}
				}
			}
			Hibernate.initialize(folder.getFolders());
			
			if(folder.getFolders() != null && folder.getFolders().size() > 0) {
				for(Folder f : folder.getFolders()) {
					initFolderTreeRecursive(f);
				}
			}
		}
	}
	
	private List<Folder> getMainProcessFoldersRecursive(BasicEntity entity, Folder root, boolean detach) {
		List<Folder> folders = new ArrayList<>();
		if(entity != null) {
			// Each level asks findMainProcess for the current entity's main process, adds its
			// folder if it has one and repeats with that process, stopping when the result is
			// null. Example: if C's main process is B and B's is A, the list holds B's folder,
			// then A's.
			ProcessInstance mainProcess = this.processInstanceManager.findMainProcess(entity.getId());
			if(mainProcess != null && mainProcess.getParentFolder() != null) {
				
				Folder mainProcessFolder = null;
				mainProcessFolder = mainProcess.getParentFolder();
				initFolderTreeRecursive(mainProcessFolder);
				// Detached folders are renamed after their process, re-parented under the
				// synthetic root and, unless writes go to the main process ("write" in the
				// setting), temp-locked with all documents and subfolders.
				if(detach) {
					detachFolderRecursive(mainProcessFolder);
					mainProcessFolder.setName(mainProcess.getName());
					// disable editing of the process folder
					if(! DefaultConfiguration.getPropertyValue("dms-mainprocess-storage", "false").contains("write")) {
						tempLockFolderRecursive(mainProcessFolder, true, true);
					}
					
					mainProcessFolder.setParentFolder(root);
					
				} else {
					initFolderTreeRecursive(mainProcessFolder);
				}
				
				folders.add(mainProcessFolder);
			}
			folders.addAll(getMainProcessFoldersRecursive(mainProcess, root, detach));
		}
		
		return folders;
	}
	
	// Collects the id of every folder in the no-detach tree, main-process folders included, for
	// the belongs-to-entity checks.
	private List<Long> getFolderIdsByEntityRecursive(String strClassName, Long entityId) {
		List<Long> ids = new ArrayList<>();
		
		Folder rootFolder = getFolderTreeByEntityNoDetach(strClassName, entityId);
		if (rootFolder != null) {
			addFolderIdsRecursive(rootFolder, ids);
		}
		
		return ids;		
	}
	
	private void addFolderIdsRecursive(Folder folder, List<Long> ids) {
		if (folder != null && ids != null) {
			ids.add(folder.getId());

			if(folder.getFolders() != null && folder.getFolders().size() > 0) {
				for(Folder f : folder.getFolders()) {
					addFolderIdsRecursive(f, ids);
				}
			}
		}
	}
	
	// Same walk for document ids, so rename and move also accept documents stored in main-process
	// folders.
	private List<Long> getDocumentIdsByEntityRecursive(String strClassName, Long entityId) {
		List<Long> ids = new ArrayList<>();
		
		Folder rootFolder = getFolderTreeByEntityNoDetach(strClassName, entityId);
		if (rootFolder != null) {
			addDocumentIdsRecursive(rootFolder, ids);
		}
		
		return ids;		
	}
	
	private void addDocumentIdsRecursive(Folder folder, List<Long> ids) {
		if (folder != null && ids != null) {
			if(folder.getDocuments() != null && folder.getDocuments().size() > 0) {
				for(Document document : folder.getDocuments()) {
					ids.add(document.getId());
				}
			}
			
			if(folder.getFolders() != null && folder.getFolders().size() > 0) {
				for(Folder f : folder.getFolders()) {
					addDocumentIdsRecursive(f, ids);
				}
			}
		}
	}
	
	@WebMethod(exclude = true)
	@Override
	public Folder moveFolderTo(Class<? extends BasicEntityImpl> entityClassGot, Long idEntityGot) {


		return null;
	}


	@Override
	@WebMethod
	public Folder moveFolderByEntity(Long folderId, Long targetParentFolderId, String className, Long entityId) {
		// Both the folder and its new parent must belong to the entity's tree, and a locked folder
		// cannot move; only the folder's parentFolder is changed.
		List<Long> folderIds = getFolderIdsByEntityRecursive(className, entityId);
		
		if (folderIds == null || !folderIds.contains(folderId) || !folderIds.contains(targetParentFolderId)) {
			throw new GenericException("msgFolderDoesNotBelongToEntity");				
		}
		
		Folder folder = entityManager.find(Folder.class, folderId);
		if (folder.isLocked()) {
			throw new GenericException("msgFolderIsLocked");
		}
		
		Folder targetParentFolder = entityManager.find(Folder.class, targetParentFolderId);
		folder.setParentFolder(targetParentFolder);
		
		return folder;
	}


	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void removeDocument(Long idDocumentGot) {

		// Picks the context for the checked removal: the process instance whose folder is the
		// document's parent folder, or, when none matches, that parent folder as a Folder entity.
		Document<?> document = (Document<?>) entityManager.find(Document.class, idDocumentGot);
		
		if (document != null) {
			try {
				ProcessInstance processInstance = (ProcessInstance) entityManager.createQuery("select pi from " + ProcessInstance.class.getName() + " pi where pi.parentFolder.id = " + document.getParentFolder().getId())
						.getSingleResult();
				if (processInstance != null) {
					removeDocumentByEntity(idDocumentGot, ProcessInstance.class.getSimpleName(), processInstance.getId());
				}
			} catch (NoResultException e) {
				removeDocumentByEntity(idDocumentGot, Folder.class.getSimpleName(), document.getParentFolder().getId());
			}
		}
	}
	
	/**
	 * Removes the given document by id from the archive.
	 * 
	 * @param idDocumentGot
	 * @param entityClassName
	 * @param entityId
	 */
	@Override
	@WebMethod
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@Interceptors(CommonContextualRoleInterceptor.class)
	public void removeDocumentByEntity(Long idDocumentGot, String entityClassName, Long entityId) {
	
		BasicEntity entity = null;
		
		try {
			entity = (BasicEntity) entityManager.find(EntityHelper.getClassForSimpleClassName(entityClassName, entityManager), entityId);
		} catch (Exception e) {
			logger.error("Error while finding the process entity that triggers the remove action.");
		}
		
		if (entity == null) {
			throw new GenericException();
		}
		// The id is taken from the loaded entity.
		entityId = entity.getId();
		
	
		// dms-prevent-docmod is read by definition name and node name, or by definition name alone
		// for a ProcessDefinition. Boolean.valueOf is true only for "true" ignoring case, so a
		// missing value allows the change.
		boolean removalPrevented = false;
		String docmod = null;
		if(ProcessInstance.class.isAssignableFrom(entity.getClass())){
			ProcessInstance pi = (ProcessInstance) entity;

			// check, if the root token's node is a fork
			if (pi.getRootToken().getNode().getClassName().equalsIgnoreCase("Fork")) {
				// check, if at least one child node is prevented
				for (Map.Entry<String, Token> childToken : pi.getRootToken().getChildren().entrySet()) {
					// The value of the last checked child stays in docmod: children at nodes X
					// (unset) and Y ("true") stop at Y and block removal. A fork without children
					// leaves docmod null, so removal is allowed.
					docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", pi.getProcessDefinition().getName(), childToken.getValue().getNode().getName());
					if (Boolean.valueOf(docmod)) {
						break;
					}
				}
			} else {
				// prevention on the root token's current node is checked 
				docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", pi.getProcessDefinition().getName(), pi.getRootToken().getNodeInstance().getNode().getName());				
			}

		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			NodeInstance ni = (NodeInstance) entity;
			docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", ni.getProcessDefinition().getName(), ni.getNode().getName());
		} else if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			TaskInstance ti = (TaskInstance) entity;
			docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", ti.getProcessDefinition().getName(), ti.getNodeInstance().getNode().getName());
		} else if (ProcessDefinition.class.isAssignableFrom(entity.getClass())) {
			ProcessDefinition pd = (ProcessDefinition) entity;
			docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", pd.getName());
		}

		removalPrevented = Boolean.valueOf(docmod);
		
		if(removalPrevented) {
			throw new GenericException("msgPreventDocModification");
		}
		
		// Ownership, lock and open-task checks follow in removeDocument with isHandlerCall false.
		removeDocument(idDocumentGot, false);
	}
	
	@Override
	@WebMethod
	@Interceptors(CommonContextualRoleInterceptor.class)
	@ContextualRolesAllowed(@ContextualRole(name = "owner", target = ProcessDefinition.class))
	public Document renameDocumentByEntity(Long documentId, String newName, @ContextParameterClassName String className, @ContextParameterId Long entityId) {
		// Membership is checked before the entity lookup below, so an unknown entity already fails
		// in the tree builder with msgEntityNotFound.
		List<Long> documentIds = getDocumentIdsByEntityRecursive(className, entityId);
		
		if (documentIds == null || !documentIds.contains(documentId)) {
			throw new GenericException("msgDocumentDoesNotBelongToEntity");				
		}
		
		Document<?> document = (Document<?>) entityManager.find(Document.class, documentId);
		
		BasicEntity entity = null;
		
		try {
			entity = (BasicEntity) entityManager.find(EntityHelper.getClassForSimpleClassName(className, entityManager), entityId);
		} catch (Exception e) {
			logger.error("Error while finding the process entity that triggers the remove action.");
		}
		
		if (entity == null) {
			throw new GenericException();
		}
		
	
		// Same dms-prevent-docmod evaluation as removeDocumentByEntity; a rename is also refused
		// for a locked document.
		boolean renamePrevented = false;
		String docmod = null;
		if(ProcessInstance.class.isAssignableFrom(entity.getClass())){
			ProcessInstance pi = (ProcessInstance) entity;

			// check, if the root token's node is a fork
			if (pi.getRootToken().getNode().getClassName().equalsIgnoreCase("Fork")) {
				// check, if at least one child node is prevented
				for (Map.Entry<String, Token> childToken : pi.getRootToken().getChildren().entrySet()) {
					docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", pi.getProcessDefinition().getName(), childToken.getValue().getNode().getName());
					if (Boolean.valueOf(docmod)) {
						break;
					}
				}
			} else {
				// prevention on the root token's current node is checked 
				docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", pi.getProcessDefinition().getName(), pi.getRootToken().getNodeInstance().getNode().getName());				
			}

		} else if (NodeInstance.class.isAssignableFrom(entity.getClass())) {
			NodeInstance ni = (NodeInstance) entity;
			docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", ni.getProcessDefinition().getName(), ni.getNode().getName());
		} else if (TaskInstance.class.isAssignableFrom(entity.getClass())) {
			TaskInstance ti = (TaskInstance) entity;
			docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", ti.getProcessDefinition().getName(), ti.getNodeInstance().getNode().getName());
		} else if (ProcessDefinition.class.isAssignableFrom(entity.getClass())) {
			ProcessDefinition pd = (ProcessDefinition) entity;
			docmod = DefaultConfiguration.getPropertyValueByPath("dms-prevent-docmod", pd.getName());
		}

		renamePrevented = Boolean.valueOf(docmod);
		
		if(renamePrevented) {
			throw new GenericException("msgPreventDocModification");
		}
		
		if (document.isLocked()) {
			throw new GenericException("msgDocumentIsLocked");
		}
		
		document.setName(newName);
		
		return document;
	}
	
	/**
	 * Removes the given document by id from the archive.
	 * 
	 * @param idDocumentGot
	 * @param isHandlerCall skips the open task check when true
	 * 
	 */
	@Override
	@WebMethod(exclude = true)
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void removeDocument(Long idDocumentGot, boolean isHandlerCall) {
		Document<?> document = (Document<?>) entityManager.find(Document.class, idDocumentGot);
		
		// An unknown id is only logged, so removing the same document twice does not fail.
		if (document == null) {
			this.logger.info("Cannot remove document with id: " + idDocumentGot + " because it does not exist in database.");
			return;
		}
		if (document.isLocked()) {
			throw new GenericException("msgDocumentIsLocked");
		}

		User currentUser = identityManager.getCurrentUser();

		Client client = this.identityManager.getCurrentClient();

		ProcessInstance processInstance = null;
		
		// The owning instance is found through the root of the document's folder tree, so
		// documents in subfolders still map to their instance; two instances on that folder raise
		// msgFolderMappingException with both listed.
		String strQuery = "select pi from " + ProcessInstance.class.getName() + " pi where pi.parentFolder.id = " + document.getParentFolder().getRootFolder().getId();

		try {
			processInstance = (ProcessInstance) entityManager.createQuery(strQuery).getSingleResult();
		} catch (NoResultException e) {
			logger.info("Removing detached document! Attachment log entry will be generated!");
		} catch (NonUniqueResultException e) {
			List<Long> setReturn = entityManager.createQuery(strQuery).getResultList();
			GenericException ge = new GenericException("msgFolderMappingException");
			ge.addParameter("pis", StringUtils.join(setReturn.iterator(), ", "));
			throw ge;
		}
		Token tk = null;

		logger.info("Removing Document with id: " + idDocumentGot);

		if (processInstance != null) {
			
			boolean allowedToRemove = false;
			// if user has created the document or he is PD-Owner, allow removal
			if (currentUser.equals(document.getCreationUser())) {
				allowedToRemove = true;
			} else if (Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-check-processmanager", client.getName())) || Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-check-processowner", client.getName()))) {
				Long permForPDOwner = PermissionHelper.countPermissionsForUser(client.getId(), ProcessDefinition.class.getSimpleName(),  processInstance.getProcessDefinition().getId(), Arrays.asList("owner"), currentUser.getId(), entityManager);
				if (permForPDOwner > 0) {
					allowedToRemove = true;
				}
			}
			if (!allowedToRemove) {
				throw new GenericException("msgUnownedDocumentDeleteException");
			}

			// A handler call or a client without dms-user-has-tasks skips the task check;
			// otherwise the user needs at least one open task on the instance.
			if (isHandlerCall || !Boolean.valueOf(DefaultConfiguration.getPropertyValueByPath("dms-user-has-tasks", client.getName())) ||  this.taskManager.getNumberOfTasksByCurrentUserAndProcessInstanceId(processInstance.getId()).intValue() > 0) {
				tk = processInstance.getRootToken();
			} else {

				throw new GenericException("msgNoOpenTasksException");
			}
		} else {
			// Documents outside process instances are logged on a new token named after the parent
			// folder id, as in createDocumentForEntity.
			tk = new Token();
			tk.setName(document.getParentFolder().getId() + "");
			tk.setClient(client);
			entityManager.persist(tk);
		}
		// Write a delete entry into the documentlog
		this.entityManager.persist(new DocumentLog(tk, LogAction.DELETE, identityManager.getCurrentUser(), document));
		entityManager.remove(document);
	}

	@Override
	@WebMethod
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void removeSharepointDocument(Long sharepointDocId, Long pid) {
		ProcessInstance pi = entityManager.find(ProcessInstance.class, pid);
		if (pi != null) {
			try {
				ProcessDefinition pd = pi.getProcessDefinition();
				String pdpiFolder = pd.getName() + "/" + pi.getName();
				SharepointTasks spt = SharepointTasks.getInstance();
				List<ItemDto> items = spt.getItems(pdpiFolder, 100);
				ItemDto doc = null;
				// Items are matched by id and the last match wins; a missing id or any client
				// failure is rethrown as LoomException.
				for (ItemDto one : items) {
					if (one.getId().compareTo(sharepointDocId) == 0) {
						doc = one;
					}
				}
				if (doc == null) {
					throw new LoomException("Document ID = " + sharepointDocId + " not found");
				} 
				
				spt.deleteDocument(sharepointDocId, doc.getFileName(), pdpiFolder);

			} catch (Exception ex) {
				ex.printStackTrace();
				throw new LoomException(ex);
			}

		} else {
			throw new LoomException("Process with ID = " + pid + " not found");
		}
	}

	
	/**
	 * Removes the given document by id from the archive.
	 * 
	 * @param idDocumentGot
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@WebMethod(exclude = true)
	public void removeDocumentWithoutPermissionCheck(Long idDocumentGot) {


		// Removes without lock, ownership, task or docmod checks and writes no DocumentLog entry.
		Document document = entityManager.find(Document.class, idDocumentGot);

		if (document != null) {
			logger.info("Removing Document with id: " + idDocumentGot);
			entityManager.remove(document);
		} else {
			logger.warn("Document " + idDocumentGot + " not found");
		}
	}

	@Override
	@WebMethod
	public void removeFolder(Long idFolderGot) {
	}
	
	/**
	 * Removes an empty folder specified by it's id
	 * 
	 * @param folderId
	 * @param className
	 * @param entityId
	 */
	@Override
	@WebMethod
	public void removeFolderByEntity(Long folderId, String className, Long entityId) {
		// Only an unlocked, empty folder inside the entity's tree is removed; documents or
		// subfolders cause msgFolderIsNotEmpty.
		List<Long> folderIds = getFolderIdsByEntityRecursive(className, entityId);
		
		if (folderIds == null || !folderIds.contains(folderId)) {
			throw new GenericException("msgFolderDoesNotBelongToEntity");				
		}
		
		Folder folder = entityManager.find(Folder.class, folderId);
		if (folder.isLocked()) {
			throw new GenericException("msgFolderIsLocked");
		}
		
		boolean hasSubFolders = (folder.getFolders() != null) && !folder.getFolders().isEmpty();
		boolean hasDocuments = (folder.getDocuments() != null) && !folder.getDocuments().isEmpty();
		
		if (hasSubFolders || hasDocuments) {
			throw new GenericException("msgFolderIsNotEmpty");
		}
		entityManager.remove(folder);
	}

	/**
	 * Renames a folder
	 * 
	 * @param folderId
	 * @param newName
	 * @param className
	 * @param entityId
	 * @return
	 */
	@Override
	@WebMethod
	public Folder renameFolderByEntity(Long folderId, String newName, String className, Long entityId) {
		List<Long> folderIds = getFolderIdsByEntityRecursive(className, entityId);
		
		if (folderIds == null || !folderIds.contains(folderId)) {
			throw new GenericException("msgFolderDoesNotBelongToEntity");				
		}
		
		Folder folder = entityManager.find(Folder.class, folderId);
		Folder parentFolder = folder.getParentFolder();
		if (folder.isLocked()) {
			throw new GenericException("msgFolderIsLocked");
		}
		// The new name must differ from every sibling's name; the folder itself is among its
		// parent's children, so renaming it to its current name is also refused. Folders without a
		// parent skip this check.
		if (parentFolder != null) {
			List<Folder> children = parentFolder.getFolders();
			if (children != null) {
				children.forEach(childFolder -> {
					if (StringUtils.equals(childFolder.getName(), newName)) {
						throw new GenericException("msgFolderNameAlreadyExists");
					}
				});
			}
		}
		folder.setName(newName);
		
		return folder;
	}

	
	@Override
	@WebMethod
	public Document moveDocumentByEntity(Long documentId, Long targetFolderId, String className, Long entityId) {
		// The document and the target folder must both lie in the entity's tree, which is built
		// once for each check, and a locked document cannot move.
		List<Long> documentIds = getDocumentIdsByEntityRecursive(className, entityId);
		
		if (documentIds == null || !documentIds.contains(documentId)) {
			throw new GenericException("msgDocumentDoesNotBelongToEntity");				
		}
		
		Document<?> document = (Document<?>) entityManager.find(Document.class, documentId);
		
		if (document.isLocked()) {
			throw new GenericException("msgDocumentIsLocked");
		}
		
		List<Long> folderIds = getFolderIdsByEntityRecursive(className, entityId);
		
		if (folderIds == null || !folderIds.contains(targetFolderId)) {
			throw new GenericException("msgFolderDoesNotBelongToEntity");				
		}
		
		Folder targetFolder = entityManager.find(Folder.class, targetFolderId);
		
		document.setParentFolder(targetFolder);
		
		return document;
	}
	
	@Override
	@WebMethod(exclude = true)
	@ContextualRolesAllowed({
			@ContextualRole(name = "participant", target = ProcessInstance.class),
			@ContextualRole(name = "starter", target = ProcessInstance.class),
			@ContextualRole(name = "team-manager", target = ProcessInstance.class),
			@ContextualRole(name = "owner", target = ProcessDefinition.class)})
	@Interceptors(CommonContextualRoleInterceptor.class)
	public void getDocumentContentByEntity(
			@ContextParameter(Class=ProcessInstance.class)
			Long piId, String classNameGot, Long entityIdGot, String strFileNameGot, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponseGot) throws IOException {


		Document<?> document = getDocumentByEntity(EntityHelper.getClassForSimpleClassName(classNameGot, entityManager), entityIdGot, strFileNameGot);


		// A missing document only logs a warning and leaves the response untouched.
		if(document == null){
			
			logger.warn("There is no document for file name " + 
					strFileNameGot);
			if(strFileNameGot.equals("processdefinition.xml") && document == null){
			}
		}else{
			this.getDocumentContent(document.getId(),httpServletRequest, httpServletResponseGot);
		}
		



	}

	private Document<?> convertDocxStreamToPdfStream(InputStream in, ByteArrayOutputStream out, Document<?> doc) throws Exception {

		// iotemp is joined to the file name without a separator, so it must end with one.
		// FilenameUtils.getName strips directories, e.g. "../x/a.docx" becomes "a.docx".
		String filePath = DefaultConfiguration.getPropertyValue("iotemp");
		logger.info("Using TempDir: " + filePath);
		
		BlobDocument docNew = null;
		
		try {

			String safeName = FilenameUtils.getName(doc.getName());
			OutputStream outTemp = new FileOutputStream(new File(filePath + safeName));

			int read = 0;
			byte[] bytes = new byte[1024];
			
			// The source is copied to the temp file in 1024-byte chunks, and the input stream is
			// closed here.
			while ((read = in.read(bytes)) != -1) {
				outTemp.write(bytes, 0, read);
			}
			
			in.close();
			outTemp.flush();
			outTemp.close();
			logger.info("New file created " + filePath + doc.getName());

			File inF = new File(filePath + safeName);
			File outF = new File(filePath + WordHelper.docNameToPdf(safeName));
			
			logger.info("Try to convert " + inF + " to " + outF);
			// timPdfConverter picks docx4j, OpenOffice or Aspose; any other value throws, and that
			// error is handled by the outer catch like any failed conversion.
			PdfConverterType converterType = PdfConverterType.fromString(DefaultConfiguration.getPropertyValue("timPdfConverter"));
			
			if (converterType == PdfConverterType.DOCX4J) {				
				WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(inF);
				
				FieldUpdater updater = new FieldUpdater(wordMLPackage);
				updater.update(true);
				FOSettings foSettings = Docx4J.createFOSettings();
				foSettings.setWmlPackage(wordMLPackage);
				OutputStream os = new java.io.FileOutputStream(outF);

				Docx4J.toFO(foSettings, os, 1); 
				
			} else if (converterType == PdfConverterType.OO) {				
				// Defaults hold only while ooPort fails to parse: the host is read after the port,
				// so an unparseable port keeps localhost:8100.
				int port = 8100;
				String host = "localhost";
				try {
					port = Integer.parseInt(DefaultConfiguration.getPropertyValue("ooPort"));					
					host = DefaultConfiguration.getPropertyValue("ooHost");

				} catch (NumberFormatException ex) {
					logger.warn(ex.getMessage());
					logger.warn("Fall back to default port for OO");
				}

				OpenOfficeConnection connection = new SocketOpenOfficeConnection(host, port);
				connection.connect();
				logger.info("Got connection to OpenOffice");
				DocumentConverter ooConverter = new OpenOfficeDocumentConverter(connection);
				
				ooConverter.convert(inF, outF);				
			} else if (converterType == PdfConverterType.ASPOSE) {			
				// Each Aspose branch loads the licence and the file before submitting, so only the
				// save runs under the timeout.
				InputStream licIS = this.getClass().getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");
				ExecutorService service = Executors.newSingleThreadExecutor();
				PathHoldingCallable saveAsTask = null;
				
				if (WordHelper.isWordRelatedExtension(doc.getName())) {
					final com.aspose.words.License license = new com.aspose.words.License();
					license.setLicense(licIS);

					com.aspose.words.Document asposeDoc = new com.aspose.words.Document(inF.getPath());
					saveAsTask = new PathHoldingCallable(inF.getPath(), outF.getPath()) {
						@Override
						public Object call() throws Exception {
							asposeDoc.save(outF.getPath(), com.aspose.words.SaveFormat.PDF);
							return null;
						}
					};
				} else if (WordHelper.isExcelRelatedExtension(doc.getName())) {
					final com.aspose.cells.License license = new com.aspose.cells.License();
					license.setLicense(licIS);
					
					com.aspose.cells.Workbook workbook = new com.aspose.cells.Workbook(inF.getPath());
				        
					// rowsCount sums getMaxRow()+1 per sheet: sheets whose last row indexes are 9
					// and 19 give 10 + 20 = 30. A failure while counting or parsing
					// aspose-xls-rows-limit leaves the limit at Integer.MAX_VALUE.
					int rowsCount = 0;
					int rowsLimit = Integer.MAX_VALUE;
					boolean containsPivotTable = false;
					
					try {
						WorksheetCollection worksheets = workbook.getWorksheets();
						for (int i = 0; i < worksheets.getCount(); i++) {
							Worksheet ws = worksheets.get(i);
							rowsCount += ws.getCells().getMaxRow() + 1;
							
							PivotTableCollection pivotTableCollection = ws.getPivotTables();
							if (pivotTableCollection != null && pivotTableCollection.getCount() > 0) {
								containsPivotTable = true;
							}
						}
						
						String rowsLimitStr = DefaultConfiguration.getPropertyValue("aspose-xls-rows-limit");
						rowsLimit = Integer.parseInt(rowsLimitStr);
					} catch (Exception ex) {
						logger.warn(ex);
					}
					
					// Pivot tables are refused unless aspose-xls-permit-pivot is "true";
					// Boolean.parseBoolean treats a missing value as false.
					String permitPivotStr = DefaultConfiguration.getPropertyValue("aspose-xls-permit-pivot");
					boolean permitPivot = Boolean.parseBoolean(permitPivotStr);
					
					if (!permitPivot && containsPivotTable) {
						logger.error(String.format("Excel File '%s' contains a pivot table. Client: '%s'. User: '%s'", inF.getName(), identityManager.getCurrentClient().getName(), identityManager.getCurrentUser().getName()));
						throw new GenericException("msgUploadNotPossiblePivotTable");
					}
					
					// Reaching the limit is already refused: 30 rows against a limit of 30 fails.
					if (rowsCount >= rowsLimit) {
						logger.error(String.format("Excel File '%s' contains too much rows (sum over all worksheets is %s). Rows allowed: %s. Client: '%s'. User: '%s'", inF.getName(), (rowsCount + ""), (rowsLimit + ""), identityManager.getCurrentClient().getName(), identityManager.getCurrentUser().getName()));
						GenericException ge = new GenericException("msgUploadNotPossibleRowLimit", "rowLimit=" + DefaultConfiguration.getPropertyValue("aspose-txt-rows-limit"));
						throw ge;
					}
					
					saveAsTask = new PathHoldingCallable(inF.getPath(), outF.getPath()) {
						@Override
						public Object call() throws Exception {
							workbook.save(outF.getPath(), com.aspose.cells.SaveFormat.PDF);
							return null;
						}
					};
				} else if (WordHelper.isPowerPointRelatedExtension(doc.getName())) {
					final com.aspose.slides.License license = new com.aspose.slides.License();
					license.setLicense(licIS);

					com.aspose.slides.Presentation ppt = new com.aspose.slides.Presentation(inF.getPath());
					saveAsTask = new PathHoldingCallable(inF.getPath(), outF.getPath()) {
						@Override
						public Object call() throws Exception {
							ppt.save(outF.getPath(), com.aspose.slides.SaveFormat.Pdf);
							return null;
						}
					};
				} else if (WordHelper.isCsvRelatedExtension(doc.getName()) || WordHelper.isTxtRelatedExtension(doc.getName())) {
					
					// Text and CSV files are converted only when aspose-txt-rows-limit is set;
					// otherwise no task is created and no PDF results.
					String rowsLimitStr = DefaultConfiguration.getPropertyValue("aspose-txt-rows-limit");
					if (!StringUtils.isBlank(rowsLimitStr)) {
						int rowsLimit = Integer.parseInt(rowsLimitStr);
						
						LineNumberReader lineNumberReader = new LineNumberReader(new FileReader(inF));
						// Skipping to the end counts line terminators, so "a\nb\nc" counts 2: a
						// last line without terminator is not counted.
						lineNumberReader.skip(Long.MAX_VALUE);
						int lines = lineNumberReader.getLineNumber();
						lineNumberReader.close();
						
						if (lines >= rowsLimit) {
							logger.error(String.format("File '%s' contains too much rows. Rows allowed: %s. Client: '%s'. User: '%s'", inF.getName(), (rowsLimit + ""), identityManager.getCurrentClient().getName(), identityManager.getCurrentUser().getName()));
							GenericException ge = new GenericException("msgUploadNotPossibleRowLimit", "rowLimit=" + DefaultConfiguration.getPropertyValue("aspose-txt-rows-limit"));
							ge.addParameter("details", (rowsLimit + ""));
							throw ge;
						}
						
						final com.aspose.pdf.License license = new com.aspose.pdf.License();
						license.setLicense(licIS);
						// CSV and plain text are both rendered line by line through
						// prepareTxtConvertTask.
						saveAsTask = prepareTxtConvertTask(inF, outF);
					}
				} else {
					logger.warn("Format not supported. Conversion aborted");
					
				}
				
				if (saveAsTask != null) {
					try {
						// The timeout in milliseconds comes from aspose-pdf-conversion-timeout-ms;
						// a missing or non-numeric value lands in the general catch, so nothing is
						// converted.
						String timeoutStr = DefaultConfiguration.getPropertyValue("aspose-pdf-conversion-timeout-ms");
						Integer timeout = Integer.parseInt(timeoutStr.trim());
						Future<Object> f = service.submit(saveAsTask);				
						f.get(timeout, TimeUnit.MILLISECONDS);
						logger.info("Conversion done");
					} catch (TimeoutException e) {
						// On timeout the temp files are removed and the error reaches the outer
						// catch. shutdown only stops new submissions, so a save still running is
						// not interrupted.
						logger.warn("Too long... Conversion aborted");
						removeTempFiles(saveAsTask);
						GenericException ge = new GenericException("msgAsposePdfConvertionTimeout");
						throw ge;
					} catch (Exception e) {
						// Other conversion errors are only logged; with no output file, no PDF
						// document is created.
						logger.warn(e.getMessage());
						removeTempFiles(saveAsTask);
					} finally {
						service.shutdown();
					}
				}
			} else {
				throw new LoomException("PDF Converter not defined");
			}

			// The PDF is stored as a new blob document in the source document's folder, named by
			// docNameToPdf with type application/pdf, and the temp output is deleted.
			if (outF.exists()) {
				Folder parentFolder =  doc.getParentFolder();
				docNew = createDocument(parentFolder.getId(), FileUtils.readFileToByteArray(outF) , WordHelper.docNameToPdf(doc.getName()), "application/pdf", "", BlobDocument.class);
				outF.delete();
			}
			Files.deleteIfExists(inF.toPath());
		} catch (Exception e) {
			
			// With docconverter-rollback "true" the error propagates to the caller; otherwise it
			// is logged and mailed to the client's notification group, if that group has an
			// address.
			String rollback = DefaultConfiguration.getPropertyValue("docconverter-rollback");
			if (Boolean.valueOf(rollback)) {
				throw e;
			} else {
				logger.error(e);
				Group errGroup = this.identityManager.getCurrentClient().getClientProfile().getNotifyOnMailException();
				if (errGroup != null && StringUtils.isNotBlank(errGroup.getEmail())) {	
					
					EMailMessageDto dto = new EMailMessageDto();
					dto.addContactTo(errGroup.getEmail());

					// set the sender from the client profile
					dto.setFrom(this.identityManager.getCurrentClient().getClientProfile().getDefaultEmail());

					// set the subject
					// check, if content in the user's language exists
					Locale loc = identityManager.getCurrentUser().getLocale();
					// Subject and text fall back from the user's language to English and then to a
					// built-in text; ${FILENAME} is replaced by the document name.
					String subject = DefaultConfiguration.getPropertyValueByPath("conversion-error-subject", loc.getLanguage());
					if (StringUtils.isBlank(subject)) {					
						subject = DefaultConfiguration.getPropertyValueByPath("conversion-error-subject", Locale.ENGLISH.getLanguage());
						if (StringUtils.isBlank(subject)) {
							subject = "Converting Error in Instance ${SYS.PROCESSINSTANCE_NAME}";						
						}						
					}
					dto.setSubject(subject);

					// set the text  for the msg
					String text = DefaultConfiguration.getPropertyValueByPath("conversion-timeout-msg", loc.getLanguage());
					if (StringUtils.isBlank(text)) {
						text = DefaultConfiguration.getPropertyValueByPath("conversion-timeout-msg" , Locale.ENGLISH.getLanguage());	
						if (StringUtils.isBlank(text)) {
							text = "The attached files (${FILENAME}) have not been converted. Please remove the files.";							
						}						
					}
					text = text.replace("${FILENAME}", doc.getName());					
					dto.setContent(text);

					// send the group error msg
					emailManager.sendEMail(dto);
				} else {
					logger.warn("Error notification address was not found. Error E-Mail skipped.");
				}				
			}
		}

		return docNew;
	}

	private void removeTempFiles(PathHoldingCallable saveAsTask) {
		// Deletes whichever of the task's input and output paths are set.
		if (saveAsTask.getInputFilePath() != null) {
			removeByPath(saveAsTask.getInputFilePath());
		}
		
		if (saveAsTask.getOutputFilePath() != null) {
			removeByPath(saveAsTask.getOutputFilePath());
		}
	}

	private void removeByPath(String strPath) {
		Path path = Paths.get(strPath);
		try {
			// IO errors on delete are ignored, and a missing file only logs that nothing was
			// removed.
			boolean deleted = Files.deleteIfExists(path);
			if (deleted) {
				logger.info("Temp file was removed");				
			} else {
				logger.info("Temp file was not removed");
			}
		} catch (IOException e) {}
	}

	private PathHoldingCallable prepareCsvConvertTask(File inF, File outF) {
		// Loads the file as comma-separated CSV into a workbook and saves that workbook as PDF
		// when the task runs.
		PathHoldingCallable task = new PathHoldingCallable(inF.getPath(), outF.getPath()) {
			@Override
			public Object call() throws Exception {

				com.aspose.cells.TxtLoadOptions options = new com.aspose.cells.TxtLoadOptions(com.aspose.cells.LoadFormat.CSV);
				options.setSeparator(',');
				
				Workbook workbook = new Workbook(inF.getPath(), options);
				workbook.save(outF.getPath(), com.aspose.cells.SaveFormat.PDF);
				
				return null;
			}
		};
		
		return task;
	}

	private PathHoldingCallable prepareTxtConvertTask(File inF, File outF) {
		PathHoldingCallable task = new PathHoldingCallable(inF.getPath(), outF.getPath()) {
					@Override
					public Object call() throws Exception {

						com.aspose.pdf.Document doc = new com.aspose.pdf.Document();
						
						// All lines are added as paragraphs of one new page.
						Page page = doc.getPages().add();
							        
						// The font is loaded from the classpath as /fonts/<name>.ttf, DejaVuSans
						// by default, and embedded in the PDF.
						String fName = DefaultConfiguration.getPropertyValue("aspose-pdf-font-name", "DejaVuSans");
				        URL fontResource = this.getClass().getResource("/fonts/" + fName + ".ttf");
				        com.aspose.pdf.Font font = com.aspose.pdf.FontRepository.openFont(fontResource.openStream(), 0);
				        font.setEmbedded(true);
				        
				        String enc = EncodingDetector.detect(new FileInputStream(inF));
				        InputStream fis = new FileInputStream(inF);
				        
						BufferedReader br = new BufferedReader(new InputStreamReader(fis, enc));
					    String line = null;
						while ((line = br.readLine()) != null) {
					    	com.aspose.pdf.TextFragment text = null;
					    	// Lines with non-ASCII characters are filtered per char: ASCII,
					    	// letters and digits stay, anything else becomes "?". Example: "€ 5"
					    	// gives "? 5", "Größe" is kept, and a character outside the BMP
					    	// becomes "??" since each surrogate half is checked alone.
					    	if (!CharMatcher.ascii().matchesAllOf(line)) {
					    		StringBuilder sb = new StringBuilder();
					    		for (int i = 0; i < line.length(); i++) {
					    			String ch = line.substring(i, i + 1);
					    			if (CharMatcher.ascii().matchesAllOf(ch) || CharMatcher.javaLetterOrDigit().matchesAllOf(ch)) {
					    				sb.append(ch);
					    			} else {
						        		sb.append("?");
					    			}
					    		}
				        		text = new com.aspose.pdf.TextFragment(sb.toString());
					        } else {
					        	text = new com.aspose.pdf.TextFragment(line);
					        }
				        	text.getTextState().setFont(font);						        
					        // Font size and line spacing come from configuration, both defaulting
					        // to 10, and are parsed again for each line.
					        text.getTextState().setFontSize (Float.parseFloat(DefaultConfiguration.getPropertyValue("aspose-pdf-font-size", "10")));
					        text.getTextState().setLineSpacing(Float.parseFloat(DefaultConfiguration.getPropertyValue("aspose-pdf-line-space", "10")));
					        page.getParagraphs().add (text);
					    }
					    fis.close();
					    
				        doc.save(outF.getPath());
						
						return null;
					}
				};
		
		return task;
	}
	
	
	/**
	 * Sets the creation time stamp as text comment of each document of the given instance
	 * @param idInstanceGot, Id of the process instance
	 *
	 *
	 */
	@Override
	@WebMethod(exclude = true)
	public  void addTimeStamp2Document(Long idInstanceGot) {
		
		// Pending changes are flushed first; then every document in the instance's folder gets its
		// creation time as comment in the form day.month.year hours:minutes:seconds, replacing the
		// old comment.
		ProcessInstance instance = this.entityManager.find(ProcessInstance.class, idInstanceGot);
		entityManager.flush();
		List<Document> lDoc = instance.getParentFolder().getDocuments();
		
		for (Document doc: lDoc) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			doc.setTextComment(formatter.format(doc.getCreationTimeStamp().getTime()));
		}
	}
	
	
	/**
	 * Merges all pdfs with a defined prefix to one pdf document 
	 * @param idInstanceGot id of the process instance
	 * @param strNameGot
	 * @param fileNamePrefix
	 * @param strDocumentPrefix
	 * @param strDocumentMergeName
	 *
	 *
	 */
	@Override
	@WebMethod
    public void mergeInstancePdfById (Long idInstanceGot, String strNameGot, String fileNamePrefix, String strDocumentPrefix, String strDocumentMergeName) throws Exception {
		 // Looks up the instance by id and delegates with the merge name.
		 mergeInstancePdf(entityManager.find(ProcessInstance.class, idInstanceGot), strNameGot, fileNamePrefix, strDocumentMergeName);
	}

	/**
	 * Merges all pdfs with a defined prefix to one pdf document 
	 * @param pi the process instance
	 * @param strNameGot 
	 * @param fileNamePrefix
	 * @param strDocumentMergeName
	 * @return the resulting Pdf
	 *
	 *
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public BlobDocument mergeInstancePdf(ProcessInstance pi,
			String strNameGot, String fileNamePrefix, String strDocumentMergeName) throws Exception {

		logger.info("Beginne Merge");
		BlobDocument mergedPdf = null;
		// docsTemp and docsTempNames are filled by the merge task on the executor thread and read
		// afterwards; the names go into the error mail.
		List<Long> docsTemp = new ArrayList<Long>();
		List<String> docsTempNames = new ArrayList<String>();
		// baos receives the merged PDF and stays empty when the task never reaches save.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		com.aspose.pdf.Document asposeDoc = new com.aspose.pdf.Document();

		// Without a prefix no merge runs.
		if (fileNamePrefix != null) {
			InputStream licIS = this.getClass().getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");
			final com.aspose.pdf.License license = new com.aspose.pdf.License();
			license.setLicense(licIS);
			ExecutorService service = Executors.newSingleThreadExecutor();
			PathHoldingCallable mergeAllTask = new PathHoldingCallable(){				

				@Override
				public Object call() throws Exception {
					for (Document timDoc : pi.getParentFolder().getDocuments()) {

						// Candidates end in ".pdf" in any letter case and start with the prefix;
						// pages are appended in folder-list order and each document id is taken
						// once.
						if(timDoc.getName().toLowerCase().endsWith(".pdf") && 
								!docsTemp.contains(timDoc.getId()) && 
								timDoc.getName().startsWith(fileNamePrefix)){
							logger.info(String.format("Merge %s", timDoc.getName()));
							docsTempNames.add(timDoc.getName());
							//get byte array

							Blob blob = (Blob)timDoc.getContent();
							InputStream in = blob.getBinaryStream();

							// Open input pdf
							com.aspose.pdf.Document aDocOne = new com.aspose.pdf.Document(in);

							// Add pages from firstDocument to the pdf
							asposeDoc.getPages().add( aDocOne.getPages() );					 
							docsTemp.add(timDoc.getId());
						}
					}
					// Save updated document
					asposeDoc.save(baos);
					return null;
				}
			};
			if (mergeAllTask != null) {
				try {
					String timeoutStr = DefaultConfiguration.getPropertyValue("aspose-pdf-merge-timeout-ms");
					Integer timeout = Integer.parseInt(timeoutStr.trim());
					Future<Object> f = service.submit(mergeAllTask);				
					f.get(timeout, TimeUnit.MILLISECONDS);
					logger.info("Merge done");
				} catch (Exception e) {
					String rollback = DefaultConfiguration.getPropertyValue("docconverter-rollback");
					if (Boolean.valueOf(rollback)) {
						if (e instanceof TimeoutException) {
							logger.warn("Too long... Merge aborted");
							GenericException ge = new GenericException("msgAsposePdfMergeTimeout");
							throw ge;
						} else {
							throw e;
						}
					} else {
						logger.error(e);
						Group errGroup = this.identityManager.getCurrentClient().getClientProfile().getNotifyOnMailException();
						if (errGroup != null && StringUtils.isNotBlank(errGroup.getEmail())) {	
							
							EMailMessageDto dto = new EMailMessageDto();
							dto.addContactTo(errGroup.getEmail());
							
							// set the sender from the client profile
							dto.setFrom(this.identityManager.getCurrentClient().getClientProfile().getDefaultEmail());
							
							// set the subject
							// check, if content in the user's language exists
							Locale loc = identityManager.getCurrentUser().getLocale();
							String subject = DefaultConfiguration.getPropertyValueByPath("merge-error-subject", loc.getLanguage());
							if (StringUtils.isBlank(subject)) {					
								subject = DefaultConfiguration.getPropertyValueByPath("merge-error-subject", Locale.ENGLISH.getLanguage());
								if (StringUtils.isBlank(subject)) {
									subject = "Merge Error in Instance ${SYS.PROCESSINSTANCE_NAME}";						
								}						
							}
							dto.setSubject(subject);
							
							// set the text  for the msg
							String text = DefaultConfiguration.getPropertyValueByPath("merge-timeout-msg", loc.getLanguage());
							if (StringUtils.isBlank(text)) {
								text = DefaultConfiguration.getPropertyValueByPath("merge-timeout-msg", Locale.ENGLISH.getLanguage());	
								if (StringUtils.isBlank(text)) {
									text = "The attached files (${FILENAME}) have not been merged. Please remove the files.";							
								}						
							}
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < docsTempNames.size(); i++) {
								sb.append(docsTempNames.get(i));
								if (i < docsTempNames.size() - 1) {
									sb.append(", ");
								}
							}							
							text = text.replace("${FILENAME}", sb.toString());
							dto.setContent(text);

							// send the group error msg
							emailManager.sendEMail(dto);
						} else {
							logger.warn("Error notification address was not found. Error E-Mail skipped.");
						}										
					}
				
				} finally {
					service.shutdown();
				}
			}				

		}

		String outputName = "";
		// An explicit merge name wins unless it is null, empty or the text "null"; otherwise the
		// name is prefix + "_" + the part of strNameGot before its first dot, e.g. prefix "A" and
		// "report.v2.docx" give "A_report".
		if(strDocumentMergeName!=null && !"null".equals(strDocumentMergeName) && !"".equals(strDocumentMergeName) ){
			outputName = strDocumentMergeName;
		}
		else{
			outputName = fileNamePrefix + "_" + strNameGot.split("\\.")[0];
		}
		
		mergedPdf = createDocument(pi.getParentFolder().getId(), baos.toByteArray(), outputName + ".pdf", "application/pdf", "", BlobDocument.class);
			
		// After the merge the prefix is cut from matching PDF names, e.g. prefix "A_" turns
		// "A_offer.pdf" into "offer.pdf". This check is case-sensitive, so a name ending in ".PDF"
		// keeps its prefix.
		for (Document doc : pi.getParentFolder().getDocuments()) {
			
			if (doc.getName().endsWith(".pdf") && doc.getName().startsWith(fileNamePrefix)) {
				doc.setName(doc.getName().substring(fileNamePrefix.length(), doc.getName().length()));
			}
		}

		
		logger.info("Beende Merge");
		
		return mergedPdf;
	}

	@Override
	@WebMethod
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void convertProcessDocumentsToPDFById(Long piId, String strNodeName) throws Exception {
		// Looks up the instance by id and converts its matching documents.
		convertProcessDocumentsToPDF(entityManager.find(ProcessInstance.class, piId), strNodeName);
	}
	
	/**
	 * Converts the word-related documents whose names start with the given node name to pdf and deletes the word documents
	 * 
	 * @param pi
	 * @param strNodeName
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	@WebMethod(exclude = true)
	public void convertProcessDocumentsToPDF(ProcessInstance pi, String strNodeName) throws Exception {
	
		List<Document> documentsOrig = pi.getParentFolder().getDocuments();
		// The loop walks a copy because the folder's own list is changed inside it.
		List<Document> documentsIter = new ArrayList<>(documentsOrig);
		
		for (int i = 0; i < documentsIter.size(); i++) {
			Document doc = documentsIter.get(i);
			Document pdfDoc = null;
			// Only Word-type documents whose names start with the node name are converted, e.g.
			// node "Review" matches "Review_offer.docx" but not "Offer.docx".
			if (WordHelper.isWordRelatedExtension(doc.getName()) && doc.getName().startsWith(strNodeName)) {


				Blob blob = (Blob)doc.getContent();
				try {
					InputStream in = blob.getBinaryStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					try {
						pdfDoc = convertDocxStreamToPdfStream(in, out, doc);
					} finally {
						try {
							out.close();
						} catch (IOException e) {
							logger.error(e);
						}
						try {
							in.close();
						} catch (IOException e) {
							logger.error(e);
						}	        
					}
				} catch (SQLException e) {
					logger.error(e);
				}


				// The source is taken out of the list and deleted only when a PDF was produced; on
				// failure it stays.
				if (pdfDoc != null) {
					documentsOrig.remove(doc);
					documentsOrig.add(pdfDoc);
					entityManager.remove(doc);
				}
			}				
		}
	}
	
	@Override
	@WebMethod
	public BlobDocument generateTemplateInSmartform(Long processInstanceId, String handler, 
			String template,
			boolean overwriteExisting,
			boolean repeat,
			boolean pdf,
			boolean attach,
			boolean open,
			String documentPrefix,
			boolean interpretNummbersAsBoolean,
			boolean interpretBooleanAsHuman,
			String target, // contains the target file name e.g. ${Order_ID}.pdf			
			boolean merge,
			String mergeDocumentName,
			boolean countCreatedDocuments,
			String repeatCounter,
			boolean addTimestampToDescription) {

		BlobDocument result = null;
		ProcessInstance pi = entityManager.find(ProcessInstance.class, processInstanceId);		
		if (pi == null) {
			throw new LoomException("Can't get process instance");
		}
		// Handlers run on an ExecutionContext over the instance's root token.
		ExecutionContext executionContext = new ExecutionContext(pi.getRootToken(), jbpmContext);

		BaseWordTemplateHandler handl = null;
		// The handler name is matched case-insensitively; only RepeatingWordTemplateHandler takes
		// the merge, counter and timestamp settings, and an unknown name raises LoomException.
		if (handler.equalsIgnoreCase("WordTemplateHandler")) {
			handl = new WordTemplateHandler();
		} else if (handler.equalsIgnoreCase("RepeatingWordTemplateHandler")) {
			handl = new RepeatingWordTemplateHandler();
			((RepeatingWordTemplateHandler)handl).setMerge(merge);
			((RepeatingWordTemplateHandler)handl).setMergeDocumentName(mergeDocumentName);
			((RepeatingWordTemplateHandler)handl).setRepeatCounter(repeatCounter);
			((RepeatingWordTemplateHandler)handl).setCountCreatedDocuments(countCreatedDocuments);
			((RepeatingWordTemplateHandler)handl).setAddTimestampToDescription(addTimestampToDescription);
		} else if (handler.equalsIgnoreCase("ExtendedWordTemplateHandler")) {
			handl = new ExtendedWordTemplateHandler();			
		}
		
		if (handl != null) {
			handl.setTemplate(template);
			handl.setOverwriteExisting(overwriteExisting);
			handl.setRepeat(repeat);
			handl.setPdf(pdf);
			handl.setOpen(open);
			handl.setAttach(attach);
			handl.setDocumentPrefix(documentPrefix);
			handl.setInterpretNummbersAsBoolean(interpretNummbersAsBoolean);
			handl.setInterpretBooleanAsHuman(interpretBooleanAsHuman);
			handl.setTarget(target);
			
			try {
				handl.execute(executionContext);
			} catch (Exception e) {
			    throw new LoomException("Can't execute handler", e);
			}
			
			// The result is the document the handler marked to open, which can be null.
			result = handl.getDocToOpen();
		} else {
			throw new LoomException("Can't determine the handler");
		}
		
		return result;
	}

	@Override
	@WebMethod(exclude = true)
	public BlobDocument convertToPDF(BlobDocument docx) throws Exception {

		// Returns the new PDF document from the converter, or null when none was produced or the
		// blob could not be read.
		Document pdfDoc = null;
		Blob blob = docx.getContent();
		try {
			InputStream in = blob.getBinaryStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {
				pdfDoc = convertDocxStreamToPdfStream(in, out, docx);
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}	        
			}
		} catch (SQLException e) {
			logger.error(e);
		}

		if(pdfDoc != null){
			return (BlobDocument)pdfDoc;
		}
		return null;
	}

	@Override
	@WebMethod(exclude = true)
	public Document cloneDocument(Document document) throws CloneNotSupportedException {
		
		// Creates an unfiled copy: metadata and content are copied but no parent or root folder is
		// set.
		Document clonedDocument = (Document) EntityHelper.createBasicEntity(Hibernate.getClass(document), document.getName(), identityManager, logger);
		clonedDocument.setContentType(document.getContentType());
		clonedDocument.setVersioned(document.isVersioned());
		clonedDocument.setTextComment(document.getTextComment());
		clonedDocument.setTitle(document.getTitle());
		clonedDocument.setStorage(document.getStorage());
		clonedDocument.setTags(document.getTags());
		clonedDocument.setWidth(document.getWidth());
		clonedDocument.setHeight(document.getHeight());
		clonedDocument.setCanDelete(document.isCanDelete());
		clonedDocument.setCanUpdate(document.isCanUpdate());
		
		this.entityManager.persist(clonedDocument);

		// A failure while copying content is printed and the clone is returned without content.
		try {
			clonedDocument.setContent(document.getContent(), this.entityManager, identityManager, logger);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return clonedDocument;
	}
	
	@Override
	@WebMethod
	public List<DocumentLog.DocLog> getDocumentLogEntries(Long piId, Long docId) {
		List<DocumentLog.DocLog> result = new ArrayList<>();
		
		ProcessInstance processInstance = entityManager.find(ProcessInstance.class, piId);
		
		
		// Only entries on the instance's root token are read, oldest first; entries written on
		// per-folder tokens are not included.
		String queryStr = "select d from " + DocumentLog.class.getName() + " d where d.token = :token order by d.date asc";
		Query query = this.entityManager.createQuery(queryStr);
		query.setParameter("token", processInstance.getRootToken());

		for (Object logObj : query.getResultList()) {
			DocumentLog.DocLog log = ((DocumentLog)logObj).deserialize();
			// A null or -1 docId returns all entries; any other value keeps only that document's
			// entries.
			if (docId != null && docId != -1 && log.getDocId() != docId) {
				continue;
			}
			
			result.add(log);
		}
		
		return result;
	}	
	

}
