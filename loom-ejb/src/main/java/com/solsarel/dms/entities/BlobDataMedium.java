/*
 * JPA entity for mid-sized content, mapped to LOOM_BLOBDATA_MEDIUM. It holds the content Blob in
 * its own field, and its getter maps it as a lazily fetched LOB column. The column length is taken
 * from DocumentData.DOCUMENT_BLOB_LENGTH_MEDIUM, and JAXB leaves the column out. All constructors
 * go through BlobData, which assigns content via setContent.
 */
package com.solsarel.dms.entities;

import com.solsarel.util.annotations.Label;

import java.io.OutputStream;
import java.sql.Blob;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "LOOM_BLOBDATA_MEDIUM")
@XmlRootElement
public class BlobDataMedium extends BlobData {

	private static final long serialVersionUID = 8198199788517241624L;

	private Blob content;

	/**
	 * Mapping sits on the getter, so the persistence provider reads and writes content through
	 * these accessors.
	 */
	@Override
	@Lob
	@XmlTransient
	@Column(name = "CONTENT_", length = DocumentData.DOCUMENT_BLOB_LENGTH_MEDIUM)
	@Basic(fetch = FetchType.LAZY)
	@Label(de = "Inhalt", en = "content")
	public Blob getContent() {
		return this.content;
	}

	// Content can only be set once.
	@Override
	public void setContent(Blob contentGot) {
		// Once non-null, content cannot be replaced. A null argument sets nothing.
		if (this.content == null) {
			this.content = contentGot;
		}
	}

	public BlobDataMedium() {
		super();
	}

	public BlobDataMedium(Blob contentGot) {
		super(contentGot);
	}

	public BlobDataMedium(byte[] contentGot) {
		super(contentGot);
	}

	public BlobDataMedium(OutputStream contentGot) {
		super(contentGot);
	}
}
