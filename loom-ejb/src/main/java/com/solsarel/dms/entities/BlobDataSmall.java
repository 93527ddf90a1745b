/*
 * JPA entity for small content in LOOM_BLOBDATA_SMALL. Its getter maps the content Blob as a lazy
 * LOB column, with length DocumentData.DOCUMENT_BLOB_LENGTH_SMALL, and hides it from JAXB. Unlike
 * the medium and large variants, it also roots a single-table hierarchy. Constructors hand content
 * to BlobData, which stores it through setContent.
 */
package com.solsarel.dms.entities;

import com.solsarel.util.annotations.Label;

import java.io.OutputStream;
import java.sql.Blob;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "LOOM_BLOBDATA_SMALL")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("B")
@XmlRootElement
public class BlobDataSmall extends BlobData {

	private static final long serialVersionUID = -5065979084040000479L;

	private Blob content;

	@Override
	@Lob
	@XmlTransient
	@Column(name = "CONTENT_", length = DocumentData.DOCUMENT_BLOB_LENGTH_SMALL)
	@Basic(fetch = FetchType.LAZY)
	@Label(de = "Inhalt", en = "content")
	public Blob getContent() {
		return this.content;
	}

	// Content can only be set once.
	@Override
	public void setContent(Blob contentGot) {
		// Write-once: a second non-null value is ignored, while a null argument leaves the field
		// open for a later assignment.
		if (this.content == null) {
			this.content = contentGot;
		}
	}

	public BlobDataSmall() {
		super();
	}

	public BlobDataSmall(Blob contentGot) {
		super(contentGot);
	}

	public BlobDataSmall(byte[] contentGot) {
		super(contentGot);
	}

	public BlobDataSmall(OutputStream contentGot) {
		super(contentGot);
	}

}
