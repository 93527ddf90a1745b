/*
 * parses XML from a stream or a string into a DOM document, turning any parser failure into a
 * JbpmException.
 */
package org.jbpm.util;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jbpm.JbpmException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * DOM parsing helpers.
 */
public class XmlUtil {

	private XmlUtil() {
	}

	private static DocumentBuilder getDocumentBuilder() throws Exception {
		// a new namespace-aware factory per call, with external general and parameter entities and
		// external DTD loading switched off, so those external sources are not read while parsing.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}

	public static Document parseXmlInputStream(InputStream inputStream) {
		try {
			return getDocumentBuilder().parse(inputStream);
		} catch (Exception e) {
			// the cause is kept and its message copied into the new exception.
			throw new JbpmException("couldn't parse xml: " + e.getMessage(), e);
		}
	}

	public static Document parseXmlText(String text) {
		try {
			return getDocumentBuilder().parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			throw new JbpmException("couldn't parse xml: " + e.getMessage(), e);
		}
	}
}
