package com.solsarel.dms.entities;

import com.solsarel.base.LoomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *	<b>URL resource mapping</b><br>
 *	A URL document connector maps the Documents file content to one external URL. 
 */
@Entity
@DiscriminatorValue("URL")

/**JAXB annotations*/
@XmlRootElement
public class URLDocumentConnector extends DocumentConnector {

	private static final long serialVersionUID = -801694491277307269L;

	@Override
	@Transient
	@XmlTransient
	public InputStream getInputStream() throws IOException {
		
		/**
		 * URL based document, i. e. the documents content is stored within an external system
		 * and will be accessed via URL. 
		 */
		
		InputStream is = null;
		try {
			// A MalformedURLException is wrapped in a LoomException; other IOExceptions from
			// opening the stream propagate unchanged. The caller closes the stream.
			URL tempUrl = new URL(this.getPath());
			is = tempUrl.openStream();
		} catch (MalformedURLException e) {
			throw new LoomException(e);
		}
		return is;
	}

	@Override
	@Transient
	@XmlTransient
	public OutputStream getOutputStream() {
		
		/**
		 * URL based document.
		 * Save by URL not supported
		 */
		return null;
	}

}
