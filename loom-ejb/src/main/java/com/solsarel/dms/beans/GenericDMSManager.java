/*
 * Declares a smaller local EJB contract that looks up documents by id, by entity or by entity and
 * file name, and creates text, XML or blob documents for an entity given its id and Class. The XML
 * variant takes a W3C DOM document, written fully qualified because the simple name Document
 * already means the DMS entity here.
 */
package com.solsarel.dms.beans;

import com.solsarel.base.BasicEntity;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.TextDocument;
import com.solsarel.dms.entities.XmlDocument;

import java.util.List;

import javax.ejb.Local;

@Local
public interface GenericDMSManager {

	public Document getDocumentById(Long docId);

	public TextDocument createTextDocumentForEntity(Long entityId, Class<? extends BasicEntity> entityTypeClass, String folder, String folderType);

	public XmlDocument createXmlDocumentForEntity(Long entityId, Class<? extends BasicEntity> entityTypeClass, org.w3c.dom.Document userData, String folder);

	public BlobDocument createBlobDocumentForEntity(Long entityId, Class<? extends BasicEntity> entityTypeClass, byte[] documentContent, String filename, String strParentSnippetRef);

	public Document getDocumentForEntityByName(Long entityId, Class<? extends BasicEntity> entityTypeClass, String filename);

	public List<Document> getDocumentsForEntity(Long entityId, Class<? extends BasicEntity> entityTypeClass);

}
