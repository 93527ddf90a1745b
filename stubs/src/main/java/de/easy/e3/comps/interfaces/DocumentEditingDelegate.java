/*
 * Stand-in for de.easy.e3.comps.interfaces.DocumentEditingDelegate (client library of the EASY ENTERPRISE archive, not served by any
 * registry). Writes a new or changed document; nothing is stored before finalizeDocument.
 */
package de.easy.e3.comps.interfaces;

import java.util.Map;

import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.types.AttributeTO;

public interface DocumentEditingDelegate {

	String getId();

	String getReference() throws SystemException, BusinessComponentsException;

	/** appends length bytes from offset to the blob; returns the blob info to use from then on */
	BlobInfo writeBlobData(BlobInfo blobInfo, byte[] data, int offset, int length)
			throws SystemException, BusinessComponentsException;

	BlobInfo writeBlobData(BlobInfo blobInfo, byte[] data) throws SystemException, BusinessComponentsException;

	/** ends writing the blob */
	void finalizeBlob(BlobInfo blobInfo) throws SystemException, BusinessComponentsException;

	/** attaches a finalized blob to the document as content of that name */
	BlobInfo addBlobContent(String blobId, String contentName, Map properties, Map options)
			throws SystemException, BusinessComponentsException;

	void addAttribute(AttributeTO attribute, Map options) throws SystemException, BusinessComponentsException;

	/** stores the document with its contents and attributes */
	void finalizeDocument(Map options) throws SystemException, BusinessComponentsException;
}
