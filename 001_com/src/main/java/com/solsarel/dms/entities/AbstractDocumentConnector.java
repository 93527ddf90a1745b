package com.solsarel.dms.entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

public class AbstractDocumentConnector {

	/**
	 * Marked transient so neither JPA nor JAXB treats the stream as a property.
	 */
	@Transient
	@XmlTransient
	public InputStream getInputStream() throws IOException {
		// The base connector has no stream, so callers get null unless a subclass overrides this.
		return null;
	}

	@Transient
	@XmlTransient
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
}
