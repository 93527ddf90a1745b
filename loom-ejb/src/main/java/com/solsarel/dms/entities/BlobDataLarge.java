/*
 * JPA entity mapped to LOOM_BLOBDATA_LARGE that keeps its content Blob in a private field. The
 * getter carries the mapping: a lazily fetched LOB column whose declared length is
 * Integer.MAX_VALUE, skipped by JAXB. Constructors pass to BlobData, which stores content through
 * the write-once setContent below.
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
@Table(name = "LOOM_BLOBDATA_LARGE")
@XmlRootElement
public class BlobDataLarge extends BlobData {

	private static final long serialVersionUID = 8427446627069447461L;

	private Blob content;

	@Override
	@Lob
	@XmlTransient
	@Column(name = "CONTENT_", length = Integer.MAX_VALUE)
	@Basic(fetch = FetchType.LAZY)
	@Label(de = "Inhalt", en = "content")
	public Blob getContent() {
		return this.content;
	}

	// Content can only be set once.
	@Override
	public void setContent(Blob contentGot) {
		// A null argument leaves the field null, so a later non-null call can still set it.
		if (this.content == null) {
			this.content = contentGot;
		}
	}

	public BlobDataLarge() {
		super();
	}

	public BlobDataLarge(Blob contentGot) {
		super(contentGot);
	}

	public BlobDataLarge(byte[] contentGot) {
		super(contentGot);
	}

	public BlobDataLarge(OutputStream contentGot) {
		super(contentGot);
	}

}
