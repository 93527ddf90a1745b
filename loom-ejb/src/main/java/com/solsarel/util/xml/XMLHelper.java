package com.solsarel.util.xml;

import com.solsarel.util.formating.ExceptionLogHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper for XML specific functionalities.
 * 
 */
public class XMLHelper {

	private static Log logger = LogFactory.getLog(XMLHelper.class);

	/**
	 * Removes all XML Attributes, so the identical XML is only composed of
	 * Elements and Values
	 * 
	 * Returns the cleaned XML as a String.
	 * 
	 * @param xml XML file as XML string
	 * @return Cleaned XML file as XML string
	 */
	public static final String omitAttributes(String xml) throws SAXException {
		MyDocumentHandler myDocumentHandler = new MyDocumentHandler();
		SAXParserFactory saxPFactory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities
			saxPFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxPFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxPFactory.newSAXParser();
			// getBytes uses the platform default charset, so non-ASCII text reads back correctly
			// only if the encoding the parser detects matches that charset.
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			saxParser.parse(bais, myDocumentHandler);
		} catch (ParserConfigurationException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (IOException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		return myDocumentHandler.strTextContent;
	}

	/**
	 * Helper Class that is used to parse the XML and remove all Attributes
	 * 
	 */
	protected static final class MyDocumentHandler extends DefaultHandler {

		String strTextContent = "";

		@Override
		public final void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX hands over decoded text, so markup characters are escaped again. "&" goes first
			// so the entities added after it are not escaped twice; "a<b & c" becomes "a&lt;b
			// &amp; c".
			strTextContent = strTextContent + new String(ch, start, length)
					.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		@Override
		public final void startElement(String strNameSpaceURI,
				String strLocalName, String strQName, Attributes attributes)
				throws SAXException {
			super.startElement(strNameSpaceURI, strLocalName, strQName,
					attributes);
			// Attributes, including namespace declarations, are dropped. The qualified name keeps
			// any prefix, so "x:a" stays "x:a". Comments, processing instructions and the XML
			// declaration are not written either.
			strTextContent = strTextContent + "<" + strQName + ">";
		}

		@Override
		public final void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			strTextContent = strTextContent + "</" + qName + ">";
		}

	}

	/**
	 * Converts a {@link XmlTree} to a {@link Document}
	 * 
	 * @param xmlTree {@link XmlTree} that contains all relevant information to
	 *        compose the XML Document
	 * @return Composed XML {@link Document}
	 */
	public static Document convertXmlTreeToDocument(XmlTree xmlTree) {
		Document xmlDocument = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			xmlDocument = dbf.newDocumentBuilder().newDocument();
			// Every converted tree sits under a fixed "loomreport" root element. The method
			// returns null if no document builder can be configured.
			Element xmlRootElement = xmlDocument.createElement("loomreport");
			xmlRootElement.appendChild(getXmlTreeAsDOMElement(xmlDocument,
					xmlRootElement, xmlTree));
			xmlDocument.appendChild(xmlRootElement);
		} catch (ParserConfigurationException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}

		return xmlDocument;
	}

	/**
	 * XML DOM-Helper to convert a {@link XmlTree} to a {@link Element}
	 * 
	 * @param xmlDocument XML {@link Document}
	 * @param xmlRootElement XML Root-Element
	 * @param xmlTree {@link XmlTree}
	 * @return {@link XmlTree} as {@link Element}
	 */
	private static Element getXmlTreeAsDOMElement(Document xmlDocument,
			Element xmlRootElement, XmlTree xmlTree) {
		Element xmlElement = xmlDocument.createElement(xmlTree.getTag());
		// Attributes are set in the order of the tree's attribute map keys.
		for (String strAttributeName : xmlTree.getAttributes().keySet()) {
			xmlElement.setAttribute(strAttributeName,
					xmlTree.getAttributeAsString(strAttributeName));
		}
		for (XmlTree subTree : xmlTree.getChilds()) {
			xmlElement.appendChild(getXmlTreeAsDOMElement(xmlDocument,
					xmlElement, subTree));
		}

		return xmlElement;
	}

}
