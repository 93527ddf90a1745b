/*
 * Copies the documents attached to one process instance onto its parent or child instance,
 * skipping any whose name already exists on the target. execute picks the direction from upward,
 * and mergeProcessInstances loads both document lists through the DocumentManager bean. Each
 * unmatched origin document's content, name, content type and comment become a new BlobDocument,
 * filed in the target's parent folder.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;

import java.sql.Blob;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class InheritAttachedDocumentsHandler implements ActionHandler {

	private static final long serialVersionUID = -1029712170198787202L;

	private boolean upward = false;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		ProcessInstance subProcessInstance = executionContext
				.getProcessInstance();
		ProcessInstance superProcessInstance = subProcessInstance
				.getParentProcessInstance();
		// upward false copies from the parent to the current instance, and upward true from the
		// current instance to its parent. Without a parent, one side is null and getId throws.
		ProcessInstance origin = (upward) ? subProcessInstance
				: superProcessInstance;
		ProcessInstance target = (!upward) ? subProcessInstance
				: superProcessInstance;
		mergeProcessInstances(executionContext, origin, target);
	}

	private void mergeProcessInstances(ExecutionContext executionContext,
			ProcessInstance origin, ProcessInstance target)
			throws NamingException {
		DocumentManager documentManager = JNDIHelper.getJNDIObject(
				DocumentManager.class,
				JNDIHelper.getJNDIContext(executionContext));
		List<Document> originDocuments = documentManager.getDocumentsByEntity(
				ProcessInstance.class, origin.getId());
		List<Document> targetDocuments = documentManager.getDocumentsByEntity(
				ProcessInstance.class, target.getId());

		for (Document<?> document : originDocuments) {
			Document targetDocument;
			if ((targetDocument = findEqualDocumentByName(document,
					targetDocuments)) == null) {

				Blob blobData = null;
				// The content is cast to Blob, so any other content type throws
				// ClassCastException; documents with null content are skipped.
				blobData = (Blob) document.getContent();
				if (blobData != null) {
					BlobDocument createBlobDocument = 
							documentManager.createBlobDocument(blobData,
					document.getName(), document.getContentType(),
					document.getTextComment(), BlobDocument.class);
					createBlobDocument.setParentFolder(target.getParentFolder());
				}
			}
		}
	}

	private Document findEqualDocumentByName(Document originDocument,
			List<Document> targetDocuments) {
		for (Document document : targetDocuments) {
			// Names are compared case-insensitively, so "Report.pdf" matches "report.PDF".
			if (StringUtils.equalsIgnoreCase(document.getName(),
					originDocument.getName()))
				return document;
		}
		return null;
	}

	public Boolean getUpward() {
		return upward;
	}

	public void setUpward(Boolean upward) {
		this.upward = upward;
	}
}
