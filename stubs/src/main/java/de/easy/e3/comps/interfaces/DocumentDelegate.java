/*
 * Stand-in for de.easy.e3.comps.interfaces.DocumentDelegate (client library of the EASY ENTERPRISE archive, not served by any
 * registry). Read access to a stored document.
 */
package de.easy.e3.comps.interfaces;

import java.util.Map;

import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.SystemException;

public interface DocumentDelegate {

	/** the content blobs of the document in order */
	BlobInfo[] getBlobContents(Map options) throws SystemException, BusinessComponentsException;

	/** the next chunk of the blob; an empty array once all was read (the next call starts again) */
	byte[] readBlobData(String blobId) throws SystemException, BusinessComponentsException;
}
