/*
 * Part of the stand-in for the EASY ENTERPRISE archive client (not served by any registry):
 * a document being written. Blobs are staged in <archive>/work/<id> and the document is
 * stored in its pool by finalizeDocument.
 */
package de.easy.e3.comps.types;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.interfaces.BlobInfo;
import de.easy.e3.comps.interfaces.DocumentEditingDelegate;

class EditingDelegate implements DocumentEditingDelegate {

	private final Archive archive;
	private final String pool;
	private final String id;
	private final String schema;
	private final File work;
	private final Set<String> finalizedBlobs = new HashSet<String>();
	/** blob id and content name of each content, in order */
	private final List<String[]> contents = new ArrayList<String[]>();
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private boolean finalized;

	/** a new document */
	EditingDelegate(Archive archive, String pool, String schema) {
		this.archive = archive;
		this.pool = pool;
		this.id = Archive.newId();
		this.schema = schema;
		this.work = new File(new File(archive.root, "work"), id);
	}

	/** a stored document to change */
	EditingDelegate(Archive archive, String pool, String id, Properties meta) {
		this.archive = archive;
		this.pool = pool;
		this.id = id;
		this.schema = meta.getProperty("schema");
		this.work = new File(new File(archive.root, "work"), id);
		for (String[] content : ReadingDelegate.contents(meta)) {
			contents.add(content);
			finalizedBlobs.add(content[0]);
		}
		for (String key : meta.stringPropertyNames()) {
			if (key.startsWith("attr.")) {
				attributes.put(key.substring(5), meta.getProperty(key));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getReference() {
		return Archive.INSTANCE + "/" + pool + "/" + id;
	}

	private void open() throws BusinessComponentsException {
		if (finalized) {
			throw new BusinessComponentsException("document " + getReference() + " is finalized");
		}
	}

	public BlobInfo writeBlobData(BlobInfo blobInfo, byte[] data, int offset, int length)
			throws SystemException, BusinessComponentsException {
		open();
		String blobId = blobInfo.getId();
		if (blobId == null) {
			blobId = Archive.newId();
		} else if (finalizedBlobs.contains(blobId)) {
			throw new BusinessComponentsException("blob " + blobId + " is finalized");
		}
		File file = new File(work, blobId);
		try {
			work.mkdirs();
			OutputStream out = new FileOutputStream(file, true);
			try {
				out.write(data, offset, length);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new SystemException("cannot write blob " + blobId, e);
		}
		return new BlobInfoTO(blobId, blobInfo.getName(), blobInfo instanceof BlobInfoTO ? ((BlobInfoTO) blobInfo).getProperties() : null);
	}

	public BlobInfo writeBlobData(BlobInfo blobInfo, byte[] data) throws SystemException, BusinessComponentsException {
		return writeBlobData(blobInfo, data, 0, data.length);
	}

	public void finalizeBlob(BlobInfo blobInfo) throws SystemException, BusinessComponentsException {
		open();
		if (blobInfo.getId() == null) {
			// a blob no data was written for is empty
			blobInfo = writeBlobData(blobInfo, new byte[0]);
		}
		finalizedBlobs.add(blobInfo.getId());
	}

	public BlobInfo addBlobContent(String blobId, String contentName, Map properties, Map options)
			throws SystemException, BusinessComponentsException {
		open();
		if (blobId == null || !finalizedBlobs.contains(blobId)) {
			throw new BusinessComponentsException("blob " + blobId + " is not finalized");
		}
		contents.add(new String[] { blobId, contentName });
		return new BlobInfoTO(blobId, contentName, properties);
	}

	public void addAttribute(AttributeTO attribute, Map options) throws SystemException, BusinessComponentsException {
		open();
		attributes.put(attribute.getName(), attribute.getValue() == null ? "" : attribute.getValue().toString());
	}

	public void finalizeDocument(Map options) throws SystemException, BusinessComponentsException {
		open();
		File dir = new File(archive.poolDir(pool), id);
		File blobs = new File(dir, "blobs");
		blobs.mkdirs();
		Properties meta = new Properties();
		meta.setProperty("schema", schema == null ? "" : schema);
		meta.setProperty("contents", String.valueOf(contents.size()));
		for (int i = 0; i < contents.size(); i++) {
			String blobId = contents.get(i)[0];
			File staged = new File(work, blobId);
			if (staged.isFile() && !staged.renameTo(new File(blobs, blobId))) {
				throw new SystemException("cannot store blob " + blobId, null);
			}
			meta.setProperty("content." + i + ".id", blobId);
			meta.setProperty("content." + i + ".name", contents.get(i)[1]);
		}
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			meta.setProperty("attr." + a.getKey(), a.getValue());
		}
		Archive.store(meta, new File(dir, "document.properties"));
		if (schema != null && !schema.isEmpty()) {
			archive.learn(schema, new ArrayList<String>(attributes.keySet()));
		}
		File[] left = work.listFiles();
		if (left != null) {
			for (File f : left) {
				f.delete();
			}
		}
		work.delete();
		finalized = true;
	}
}
