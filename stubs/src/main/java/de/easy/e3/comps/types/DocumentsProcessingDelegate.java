/*
 * Stand-in for de.easy.e3.comps.types.DocumentsProcessingDelegate (client library of the
 * EASY ENTERPRISE archive, not served by any registry): documents of the local archive
 * (see Archive).
 */
package de.easy.e3.comps.types;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import de.easy.e3.comps.ejb.SecurityContextVO;
import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.interfaces.Document;
import de.easy.e3.comps.interfaces.DocumentDelegate;
import de.easy.e3.comps.interfaces.DocumentEditingDelegate;
import de.easy.e3.comps.interfaces.DocumentSchema;
import de.easy.e3.comps.interfaces.DocumentsRetrievalDelegate;

public class DocumentsProcessingDelegate {

	private final Archive archive;

	/** @param environment JNDI settings; the provider URL names the archive folder */
	public DocumentsProcessingDelegate(Hashtable environment) throws SystemException {
		this.archive = Archive.at(environment);
	}

	/**
	 * starts a new document in the pool "<instance>/<pool>" with the schema; a data source
	 * is not copied (the content is written blob by blob)
	 */
	public DocumentEditingDelegate createDocument(SecurityContextVO context, Document dataSource, String poolReference,
			String schemaReference, Map options) throws SystemException, BusinessComponentsException {
		archive.check(context);
		String pool = Archive.poolOf(poolReference);
		if (pool == null) {
			throw new BusinessComponentsException("no pool " + poolReference);
		}
		return new EditingDelegate(archive, pool, schemaReference);
	}

	public DocumentDelegate getDocument(SecurityContextVO context, String reference, Map options)
			throws SystemException, BusinessComponentsException {
		archive.check(context);
		File dir = archive.documentDir(reference);
		return new ReadingDelegate(dir, Archive.load(new File(dir, "document.properties")));
	}

	public DocumentEditingDelegate getModifiableDocument(SecurityContextVO context, String reference, Map options)
			throws SystemException, BusinessComponentsException {
		archive.check(context);
		File dir = archive.documentDir(reference);
		return new EditingDelegate(archive, dir.getParentFile().getName(), dir.getName(),
				Archive.load(new File(dir, "document.properties")));
	}

	public DocumentSchema getDocumentSchema(SecurityContextVO context, String schemaName, Map options)
			throws SystemException, BusinessComponentsException {
		archive.check(context);
		return archive.schema(schemaName);
	}

	/** query: NAME = 'value' terms joined by AND, compared with the documents' attributes */
	public DocumentsRetrievalDelegate searchDocuments(SecurityContextVO context, String query, Map options)
			throws SystemException, BusinessComponentsException {
		archive.check(context);
		final List<String> references = archive.search(query);
		return new DocumentsRetrievalDelegate() {
			public String[] getReferences() {
				return references.toArray(new String[references.size()]);
			}
		};
	}
}
