/*
 * Declares the local EJB contract for folder and document storage. Folders are tied to an entity,
 * and documents are created from byte arrays, streams, a Blob or a String, then merged, copied,
 * moved, renamed, locked, removed, read back, and converted or merged into PDF for process
 * instances. Methods named with ByEntity take an entity type, either as a class name or as a
 * Class, plus an entity id. Most creation methods are generic in the returned document type, and
 * that type is chosen at the call site. The constants supply content-type strings and a name
 * prefix.
 */
package com.solsarel.dms.beans;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.entities.Folder;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.DocumentData;
import com.solsarel.dms.entities.DocumentLog;
import com.solsarel.dms.entities.TextDocument;
import com.solsarel.util.tree.TreeNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.util.List;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jbpm.graph.exe.ProcessInstance;

@Local
public interface DocumentManager {

	/**
	 * Interface fields are implicitly public static final, and string constants like these are
	 * inlined into compiled callers, so changing a value needs those callers recompiled; this one
	 * is a bare "text" prefix, not a full MIME type like the others.
	 */
	public static final String strCONTENT_TYPE_TEXT = "text";
	public static final String strCONTENT_TYPE_XML  = "text/xml";
	public static final String strCONTENT_TYPE_PDF  = "application/pdf";
	public static final String strCONTENT_TYPE_XLS  = "application/xls";
	public static final String strMERGE_PREFIX 		= "Merge_";

	/**
	 * The entity type here is bounded by BasicEntityImpl, while the document lookups below accept
	 * any BasicEntity.
	 */
	public Folder createFolder(Class<? extends BasicEntityImpl> entityTypeClass, Long entityId);
												

	public Folder createSubFolder(Long parentId);

	public Folder createSubFolder(Long parentId, String strFolderName);

	public Folder createSubFolderByEntity(Long parentId, String strFolderName, String entityClassName, Long entityId);

	public Folder createFolderReference(Long parentId, Class<? extends BasicEntityImpl> entityTypeClass, Long entityId);

	public Folder moveFolderTo(Class<? extends BasicEntityImpl> entityTypeClass, Long entityId);

	public Folder moveFolderByEntity(Long folderId, Long parentId, String entityClassName, Long entityId);

	public void removeDocument(Long documentId);

	public void removeDocument(Long documentId, boolean force);

	public void removeDocumentByEntity(Long documentId, String entityClassName, Long entityId);

	public Document renameDocumentByEntity(Long documentId, String newName, String entityClassName, Long entityId);

	public void removeSharepointDocument(Long sharepointDocumentId, Long processInstanceId);

	public void removeDocumentWithoutPermissionCheck(Long documentId);

	public void removeFolder(Long folderId);

	public void removeFolderByEntity(Long folderId, String entityClassName, Long entityId);

	public Folder renameFolderByEntity(Long folderId, String newName, String entityClassName, Long entityId);

	public Document moveDocumentByEntity(Long documentId, Long folderId, String entityClassName, Long entityId);

	public Document copyDocument(Long documentId);

	public Folder copyFolder(Long folderId);

	/**
	 * Overloads differ in whether subfolders are copied (deep).
	 */
	public Folder copyFolder(Long folderId, boolean deep);

	/**
	 * Unlike the other two overloads, this one also takes a process instance id.
	 */
	public Folder copyFolder(Long folderId, Long processInstanceId, boolean deep);

	public void lockFolder(Folder folder, boolean lockDocuments, boolean deep);

	public void lockFolder(Long folderId, boolean lockDocuments, boolean deep);

	public Folder getFolder(Long folderid);

	public TreeNode getDMSTree(String entityClassName, Long folderId);

	public Folder getFolderTreeByEntity(String entityClassName, Long entityId);

	public Folder getFolderTreeByEntityNoDetach(String entityClassName, Long entityId);

	public Document getDocument(Long documentId);

	public void setDocumentComment(Long documentId, String strComment);

	public List<Document> getDocumentsByFolder(Long folderId);

	/**
	 * This overload and the String-based getDocumentsByEntity below both take a Long id, so a call
	 * passing a literal null as the first argument matches both and does not compile without a
	 * cast.
	 */
	public List<Document> getDocumentsByEntity(Class<? extends BasicEntity> entityTypeClass, Long entityid);

	public Document getDocumentByEntity(Class<? extends BasicEntity> entityTypeClass, Long entityid, String documentName);

	public List<DocumentData> getDocumentHistory(Long documentId);

	/**
	 * The only creation method whose Class parameter is Class<T>, so the returned type is fixed by
	 * the argument; it takes no folder id.
	 */
	public <T extends BlobDocument> T createBlobDocument(Blob strData, String strName, String type, String strComment, Class<T> documentTypeClass);

	public <T extends Document> T createDocument(Long folderId, String strName, String type, Class<? extends Document> documentTypeClass);

	/**
	 * T is inferred from the assignment target, not from documentTypeClass, whose type is only
	 * bounded by BlobDocument, so the class passed must match the variable the result is assigned
	 * to.
	 */
	public <T extends BlobDocument> T createDocument(Long folderId, byte[] strData, String strName, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);

	public <T extends BlobDocument> T replaceDocument(Long documentId, byte[] strData, String name, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);

	/**
	 * It is keyed by a process definition id rather than a folder id, and it returns the plain
	 * Document type.
	 */
	public Document createOrReplaceDocument(Long processDefinitionId, byte[] strData, String name, String type, String strComment);

	public <T extends BlobDocument> T createDocumentForEntity(Long entityId, String entityClassName, byte[] strData, String name, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);

	public <T extends BlobDocument> T createDocumentForEntity(BasicEntity entity, String entityClassName, byte[] strData, String name, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);

	public <T extends BlobDocument> T createDocumentForEntity(BasicEntity entity, String entityClassName, byte[] strData, String name, String type, String strComment, Class<? extends BlobDocument> documentTypeClass, Boolean isLocalCall);

	/**
	 * The parent entity id is passed as a String, while every other id in this interface is a
	 * Long.
	 */
	public <T extends BlobDocument> T createDocumentForEntity(BasicEntity entity, String entityClassName, byte[] strData, String name, String mimeType, String strComment, Long folderId, String strParentEntityId, String strParentEntityClassname, Class<? extends BlobDocument> documentTypeClass, Boolean isLocalCall);

	public List<Document> getDocumentsByEntity(String entityClassName, Long entityId);

	/**
	 * The byte[], OutputStream, InputStream and String overloads of createDocument all take six
	 * arguments of matching positions, so a literal null as the second argument is ambiguous and
	 * needs a cast.
	 */
	public <T extends BlobDocument> T createDocument(Long folderId, OutputStream oStream, String strName, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);
	
	/**
	 * This overload carries an explicit Long length, while the next one takes the stream alone.
	 */
	public <T extends BlobDocument> T createDocument(Long folderId, InputStream iStream, Long length, String strName, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);

	public <T extends BlobDocument> T createDocument(Long folderId, InputStream iStream, String strName, String type, String strComment, Class<? extends BlobDocument> documentTypeClass);

	public <T extends TextDocument> T createDocument(Long folderId, String strData, String strName, String type, String strComment, Class<? extends TextDocument> documentTypeClass);

	public Document mergeDocument(Long documentId, byte[] strData, String strComment);

	public Document mergeDocument(Long documentId, OutputStream oStream, String strComment);

	public Document mergeDocument(Long documentId, InputStream iStream, Long length, String strComment);

	public Document mergeDocument(Long documentId, InputStream iStream, String strComment);

	public Document mergeDocument(Long documentId, String strData, String strComment);

	/**
	 * Overloads are chosen at compile time by static type, so content declared as Object reaches
	 * this method even if it holds a byte[] or a String.
	 */
	public Document mergeDocument(Long documentId, Object content, String strComment);

	public void getDocumentContent(Long documentId, InputStream iStream);

	public void getDocumentContent(Long documentId, OutputStream oStream) throws IOException;

	public void getDocumentContent(Long documentId, HttpServletRequest request, HttpServletResponse response) throws IOException;

	public void getDocumentContentByEntity(Long processInstanceId, String entityClassName, Long entityId, String strName, HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * This form returns the content as Object, while the two after it return it typed as byte[] or
	 * as String.
	 */
	public Object getDocumentContent(Long documentId);

	public byte[] getDocumentByteArrayContent(Long documentId);

	public String getDocumentStringContent(Long documentId);

	/**
	 * The final modifier on an interface parameter does not bind implementations; it has no effect
	 * on callers.
	 */
	public void convertProcessDocumentsToPDFById(final Long processInstanceId, String strNodeName) throws Exception;

	public void convertProcessDocumentsToPDF(ProcessInstance instance, String strNodeName) throws Exception;

	public BlobDocument convertToPDF(BlobDocument documentBlob) throws Exception;

	/**
	 * Unlike mergeInstancePdf, this id-based form takes an extra strDocumentPrefix and returns
	 * nothing.
	 */
	public void mergeInstancePdfById(final Long processInstanceId, String strName, String fileNamePrefix, String strDocumentPrefix, String strDocumentMergeName) throws Exception;

	public BlobDocument mergeInstancePdf(ProcessInstance instance, String strName, String fileNamePrefix, String strDocumentMergeName) throws Exception;

	public void addTimeStamp2Document(Long processInstanceId);

	/**
	 * Takes seventeen positional arguments, ten of them primitive boolean flags, so two swapped
	 * flags still compile; callers must match the order exactly.
	 */
	public BlobDocument generateTemplateInSmartform(Long processInstanceId, String handler, String template, boolean overwriteExisting, boolean repeat, boolean pdf, boolean attach, boolean open, String documentPrefix, boolean interpretNummbersAsBoolean, boolean interpretBooleanAsHuman, String target, boolean merge, String mergeDocumentName, boolean countCreatedDocuments, String repeatCounter, boolean addTimestampToDescription);
	
	/**
	 * CloneNotSupportedException is checked, so every caller must handle or declare it.
	 */
	public Document cloneDocument(Document document) throws CloneNotSupportedException;
	
	/**
	 * Log entries are looked up by both a process instance id and a document id and come back as
	 * the nested DocumentLog.DocLog type.
	 */
	public List<DocumentLog.DocLog> getDocumentLogEntries(Long processInstanceId, Long documentId);
	
}
