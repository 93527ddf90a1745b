package de.lanlevio.sharepoint.xml;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generate the CAML Batch XML document for UpdateListItems: a Batch root holding one Method node
 * per list item, each with its Field nodes.
 */
public class BatchOpt {

	/** The root document. */
	private Document rootDocument;

	/** The command of every method, e.g. New, Update or Delete. */
	private String cmd;

	/** The number of methods added so far; it gives each method its ID. */
	private int methodCount = 0;

	/**
	 * Instantiates a new batch for the given command.
	 * 
	 * @param cmd
	 *          the command of the methods, e.g. New or Delete
	 * @throws Exception
	 *          if no document builder can be created
	 */
	public BatchOpt(String cmd) throws Exception {
		this.cmd = cmd;
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			rootDocument = docBuilder.newDocument();
			Element rootElement = rootDocument.createElement("Batch");
			// "Continue" lets the service go on with later Method nodes when one of them fails, so
			// one result can hold both successes and errors.
			rootElement.setAttribute("OnError", "Continue");
			rootDocument.appendChild(rootElement);
		}
		catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			// Only the message text is kept; the original exception is not attached as the cause.
			throw new Exception(ex.toString());
		}
	}

	/**
	 * Adds a Method node with one Field node per entry, e.g. ID=new gives
	 * &lt;Field Name="ID"&gt;new&lt;/Field&gt;.
	 * 
	 * @param fields
	 *          the field names and their values
	 */
	public void createListItem(Map<String, String> fields) {
		Element method = rootDocument.createElement("Method");
		// The pre-increment makes IDs start at 1: the first method gets "1", the second "2".
		method.setAttribute("ID", String.valueOf(++methodCount));
		method.setAttribute("Cmd", cmd);
		// Field nodes follow the map's iteration order, and a HashMap gives no particular order.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			Element fieldElement = rootDocument.createElement("Field");
			fieldElement.setAttribute("Name", field.getKey());
			fieldElement.setTextContent(field.getValue());
			method.appendChild(fieldElement);
		}
		// Method nodes are appended below the Batch root in the order of the calls.
		rootDocument.getDocumentElement().appendChild(method);
	}

	/**
	 * Gets the root document.
	 *
	 * @return the root document
	 */
	public Document getRootDocument() {
		return rootDocument;
	}
}
