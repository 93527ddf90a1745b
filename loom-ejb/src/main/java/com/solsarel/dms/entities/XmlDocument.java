/*
 * TextDocument subtype, stored under discriminator "XML", that adds DOM accessors which are
 * transient and excluded from JAXB output. getDOMDocument creates a DocumentBuilderFactory and a
 * builder, and it logs a ParserConfigurationException instead of throwing it. setDOMDocument
 * serializes the given DOM into an in-memory byte buffer with XMLSerializer and a default
 * OutputFormat.
 */
package com.solsarel.dms.entities;

import com.solsarel.util.annotations.Label;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	XML Document of type clob. Able to save any XML documents.
 */
@Entity
@DiscriminatorValue("XML")

/**JAXB annotations*/
@XmlRootElement
public class XmlDocument extends TextDocument{
	
	/**
	 * The logger is an instance field keyed by the runtime class, so subclasses log under their
	 * own class name.
	 */
	private Log logger = LogFactory.getLog(getClass());
	
	private static final long serialVersionUID = 4889735900113901569L;

	public XmlDocument(){
		
	}
	
	public XmlDocument(String strDocument){
		super();
	}
	
	/**
	 * The bytes are decoded with the platform default charset and then passed to the String
	 * constructor.
	 */
	public XmlDocument(byte[] strDocument){
		this(new String(strDocument));
	}
	
	@Transient
	@XmlTransient
	@Label(de = "DOM-Dokument", en = "DOM document")
	public final org.w3c.dom.Document getDOMDocument() {
		
		
		org.w3c.dom.Document domDocument = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			
			dbf.newDocumentBuilder();
			
		} catch (ParserConfigurationException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		
		return domDocument;
	}
	
	public final void setDOMDocument(org.w3c.dom.Document documentGot) {
		
		
		
		// serialize XML file
		OutputFormat outputFormat = new OutputFormat();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLSerializer xmlS = new XMLSerializer(baos, outputFormat);
		// An IOException from serialization is logged together with its formatted message and is
		// not rethrown.
		try
		{
		    xmlS.serialize(documentGot);
		    baos.close();
		}
		catch(IOException e)
		{
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
	}
}
