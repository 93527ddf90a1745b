package de.lanlevio.sharepoint.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generate Query Options XML document: a QueryOptions root holding a Folder node.
 */
public class QueryOpt {

	/** The root document. */
	private Document rootDocument;

	/** The root doc content. */
	private Element rootDocContent;

	/**
	 * Instantiates a new query opt with list information. The QueryOptions 
	 * document contains a Folder node made of list and folder.
	 * 
	 * @param list 
	 *          the relative path within a site collection to List e.g., 
	 *          Shared%20Documents
	 * @param folder 
	 *          list folder we are interested in e.g., Master
	 * @throws Exception 
	 *          if no document builder can be created
	 */
	public QueryOpt(String list, String folder) throws Exception { 

		// Both fields stay null if builder creation fails, but the constructor then throws, so no
		// half-built instance escapes.
		Element rootElement = null;

		DocumentBuilder docBuilder = null;

		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			docBuilder = dbfac.newDocumentBuilder();

			rootDocument = docBuilder.newDocument();

			rootElement = rootDocument.createElement("QueryOptions");
			rootDocument.appendChild(rootElement);

			rootDocContent = rootDocument.createElement("Folder");
			rootDocContent.setTextContent(list + "/" + folder);

			// The Folder node is attached under the only QueryOptions element, so it becomes that
			// element's single child; list and folder are joined with "/" unchanged, e.g.
			// "Shared%20Documents" and "Master" give "Shared%20Documents/Master".
			rootDocument.getElementsByTagName("QueryOptions").item(0).appendChild(rootDocContent);
		} 
		catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			// Callers see only a plain Exception carrying the message text; the original cause is
			// not chained.
			throw new Exception(ex.toString());
		}
	}

	/**
	 * Gets the root document.
	 *
	 * @return the root document
	 */
	public Document getRootDocument() {
		return rootDocument;
	}

	/**
	 * Gets the root document content.
	 *
	 * @return the root document content
	 */
	public Element getRootDocContent() {
		return rootDocContent;
	}
}
