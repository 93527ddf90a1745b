package com.solsarel.dms.entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Document data kept outside the DMS: the subclass (CLASS column FILE, URL, LARIX or EEX) reads
 * the content from the external document named by uid or path.
 */
@Entity
@Table(name = "LOOM_DOCUMENTCONNECTOR")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@XmlRootElement
public abstract class DocumentConnector extends DocumentData {

	private static final long serialVersionUID = -2530478520468313452L;

	/**
	 * Id of the document in the external DMS (Larix, EEX)
	 */
	private String uid;

	/**
	 * File path or URL of the content (FILE, URL)
	 */
	private String path;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * The path column holds at most 2000 characters, so longer file paths or URLs do not fit.
	 */
	@Column(length = 2000)
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Marked transient so neither JPA nor JAXB treats the stream as a property.
	 */
	@Transient
	@XmlTransient
	public InputStream getInputStream() throws IOException {
		// The base connector has no stream, so callers get null unless a subclass overrides this.
		return null;
	}

	/**
	 * Like getInputStream, this returns null unless a subclass overrides it. It is transient for
	 * both JPA and JAXB so the stream is never mapped.
	 */
	@Transient
	@XmlTransient
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
}
