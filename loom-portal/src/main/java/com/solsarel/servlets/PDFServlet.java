/*
 * Renders request data as a downloadable PDF. doExecute sets attachment and caching headers and
 * then runs the inherited flow. transformHook rewrites each child of the document's first node
 * into a "return" element, and createHeadline prepends a "headline" of requested field names and
 * types. transformeXSLTAndFinish serializes that DOM, runs it through the XSLT into an Apache FOP
 * PDF renderer and writes the bytes to the response.
 */
package com.solsarel.servlets;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFServlet extends GenericJNDIServlet {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = -3319595029112589883L;

	/**
	 * Stylesheet path returned by getDefaultXSLTURL.
	 */
	public final static String strStandardXSLT = "styles/pdfPrintGen.xsl";

	/**
	 * Default Constructor.
	 */
	public PDFServlet() {

	}

	@Override
	public void doExecute(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("application/pdf");

		response.setHeader("Content-Disposition",
				"attachment; filename=\"loom_printout.pdf\"");
		response.setHeader("Cache-Control", "");
		response.setHeader("Pragma", "");
		response.setDateHeader("Expires", 0);

		super.doExecute(request, response);
	}

	@Override
	public String getDefaultXSLTURL() {
		return strStandardXSLT;
	}

	@Override
	protected Document transformHook(final Document document,
			Object dataObject, HttpServletRequest request) {
		// Hook into SOAP to convert xml.

		Node nodeEnvelop = document.getFirstChild();
		// The list is live, but replaceChild at the end of each pass swaps one node for one, so
		// the length and the index i stay valid.
		NodeList nodeList = nodeEnvelop.getChildNodes();

		// Versuch, die Daten transformiert werden.
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			// Each child gets a fresh "return" element, so the original element name is dropped
			// while its content is kept.
			Node nodeReturn = document.createElement("return");

			// A WSEntity node is flattened:
			// <WSEntity><properties><name>status</name><value>open</value></properties></WSEntity>
			// becomes <return><status>open</status></return>.
			if (node.getNodeName().equalsIgnoreCase("WSEntity")) {
				// Seperatete Behandlung, da hier die BeanProperties mitkommen
				for (int j = 0; j < node.getChildNodes().getLength(); j++) {
					Node propertyNode = node.getChildNodes().item(j);
					
					if (propertyNode.getNodeName().equalsIgnoreCase("properties")) {
						Node returnPropertyNode = null;
						for (int k = 0; k < propertyNode.getChildNodes().getLength(); k++) {
							Node singlePropertyNode = propertyNode.getChildNodes()
									.item(k);
							
							// Each name child starts a new element named by its text, later value
							// children of the same properties node add text to it, and only the
							// last one built is appended at the end.
							if (singlePropertyNode.getNodeName().equalsIgnoreCase("name")) {
								// Erzeuge Node interessante Property
								String strNodeName = singlePropertyNode.getFirstChild()
										.getNodeValue();
								
								returnPropertyNode = document
										.createElement(strNodeName);
								
							} else if (singlePropertyNode.getNodeName().equalsIgnoreCase("value")) {
								// Haenge weitere Info als Text an
								String strNodeValue = singlePropertyNode.getFirstChild() == null ? null
										: singlePropertyNode.getFirstChild().getNodeValue();
								
								// Empty or missing values leave the property element without text
								// instead of adding an empty text node.
								if (!(strNodeValue == null)
										&& !strNodeValue.equalsIgnoreCase("")) {
									
									returnPropertyNode
											.appendChild(document
													.createTextNode(strNodeValue));
								}
							}
						}
						nodeReturn
								.appendChild(returnPropertyNode.cloneNode(true));
					}
				}
			} else {
				// For any other node, deep copies of its children go into the return element
				// unchanged.
				for (int j = 0; j < node.getChildNodes().getLength(); j++) {
					Node propertyNode = node.getChildNodes().item(j);
					
					nodeReturn.appendChild(propertyNode.cloneNode(true));
				}
			}
			nodeEnvelop.replaceChild(nodeReturn.cloneNode(true), node);

		}

		// This is read after the rewrite, so the headline lands before the first return element,
		// or is appended when the node has no children.
		Node nodeFirstReturn = nodeEnvelop.getFirstChild();

		// Prepend a headline with the field meta-data.
		Node nodeHeadline = createHeadline(dataObject, getFields(request),
				document);

		// The headline is only added when at least one requested field matched.
		if (nodeHeadline.getChildNodes().getLength() != 0) {
			if (nodeFirstReturn != null) {
				nodeEnvelop.insertBefore(nodeHeadline, nodeFirstReturn);
			} else {
				nodeEnvelop.appendChild(nodeHeadline);
			}
		}

		return document;
	}

	/**
	 * Picks a sample to read types from and adds one field element per requested name that matches
	 * a property. Null data gives a new BasicEntityImpl, a non-empty collection gives its first
	 * element if that is a BasicEntity or WSEntity, and a Map or any other object gives no sample,
	 * so the headline stays empty.
	 */
	protected Element createHeadline(Object object, Collection<String> fields,
			Document doc) {

		Element headline = doc.createElement("headline");
		Object entity = null;
		WSEntity wsdao = null;

		if (object == null) {
			entity = new BasicEntityImpl();
		} else if (Collection.class.isAssignableFrom(object.getClass())
				&& !((Collection) object).isEmpty()) {
			if (BasicEntity.class.isAssignableFrom(((Collection) object)
					.toArray()[0].getClass())) {

				entity = (BasicEntity) (((Collection) object).toArray())[0];
			} else if (WSEntity.class.isAssignableFrom(((Collection) object)
					.toArray()[0].getClass())) {

				wsdao = (WSEntity) (((Collection) object).toArray())[0];
			}

		} else if (WSEntity.class.isAssignableFrom(object.getClass())) {
			wsdao = (WSEntity) object;
		} else if (BasicEntity.class.isAssignableFrom(object.getClass())) {
			entity = (BasicEntity) object;
		} else if (Map.class.isAssignableFrom(object.getClass())) {
			// Nichts
		}

		try {
			// With an empty field list the loop body never runs, so an empty headline comes back
			// and transformHook leaves it out.
			for (String strFieldName : fields) {

				if (!(entity == null)) {

					// One element per requested field: appending it again after a second match
					// moves it instead of adding a copy.
					Element propertyHeadNode = doc.createElement("field");

					BeanInfo beanInfo = Introspector.getBeanInfo(entity.getClass());

					for (PropertyDescriptor pd : beanInfo
							.getPropertyDescriptors()) {

						String strDisplayName = pd.getDisplayName();

						if (fields.isEmpty()
								|| strDisplayName
										.equalsIgnoreCase(strFieldName)) {

							// The type is the last part of the class name, e.g. java.lang.String
							// gives "String", and a primitive such as int stays "int".
							String[] splitName = pd.getPropertyType().getName()
									.split("\\.");
							String strReturnType = splitName[splitName.length - 1];

							// The name attribute keeps the requested spelling, while the WSEntity
							// branch below uses the property's own name.
							propertyHeadNode.setAttribute("name", strFieldName);
							propertyHeadNode.setAttribute("type", strReturnType);

							headline.appendChild(propertyHeadNode);
						}
					}

				} else if (!(wsdao == null)) {

					Element propertyHeadNode = doc.createElement("field");
					for (WSEntityProperty property : wsdao.getProperties()) {
						if (fields.isEmpty()
								|| property.getName().equalsIgnoreCase(
										strFieldName)) {

							propertyHeadNode.setAttribute("name",
									property.getName());
							propertyHeadNode.setAttribute("type",
									property.getType());
							headline.appendChild(propertyHeadNode);
						}
					}
				}
			}
		} catch (IntrospectionException e) {
			// If introspection fails, the error is logged and the headline built so far is still
			// returned.
			logger.error(ExceptionLogHelper.formatException(e), e);
		}

		return headline;
	}

	@Override
	public void transformeXSLTAndFinish(HttpServletResponse response,
			Document xmlData, URL urlXSLT) {

		try {

			// Serialize the document as input for the XSLT.
			OutputFormat of = new OutputFormat();
			// The DOM is serialized to bytes with the default output format, and those bytes are
			// the XSLT input.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XMLSerializer xmlS = new XMLSerializer(baos, of);

			xmlS.serialize(xmlData);
			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());

			final StreamSource streamSource = new StreamSource(bais);

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// A new FopFactory is created on every call, and its renderer writes the PDF into the
			// in-memory buffer out.
			FopFactory fopFactory = FopFactory.newInstance();

			Fop fop;

			fop = fopFactory.newFop("application/pdf", out);

			// This identity transform only copies the document into a string for a warn-level log
			// entry and has no effect on the PDF.
			TransformerFactory factory = TransformerFactory.newInstance();
			DOMSource domSource = new DOMSource(xmlData);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			logger.warn(writer.toString());
			
			final Transformer xsltTransformer = factory.newTransformer(new StreamSource(urlXSLT.toExternalForm()));
			// The stylesheet receives versionParam with the value "2.0".
			xsltTransformer.setParameter("versionParam", "2.0");
			// FOP's SAX handler consumes the XSLT output directly, so the stylesheet's result is
			// rendered into out.
			final Result fopResult = new SAXResult(fop.getDefaultHandler());
			xsltTransformer.transform(streamSource, fopResult);

			// The bytes are written only after the whole transform succeeds, so a failure leaves
			// the body without partial PDF data.
			write(out.toByteArray(), response);


		} catch (FOPException e) {
			logger.warn(ExceptionLogHelper.formatException(e),e);
		} catch (TransformerConfigurationException e) {
			logger.warn(ExceptionLogHelper.formatException(e),e);
		} catch (TransformerException e) {
			logger.warn(ExceptionLogHelper.formatException(e),e);
		} catch (Exception e) {
			// Each failure is only logged at warn level, and nothing is written to the body by
			// this method.
			logger.warn(ExceptionLogHelper.formatException(e),e);
		}


	}

	private final void write(final byte[] data, HttpServletResponse response) {
		try {
			ServletOutputStream sos = response.getOutputStream();

			// With null data a plain text message is sent, although the content type set earlier
			// stays application/pdf.
			if (!(data == null)) {
				sos.write(data);
			} else {
				sos.write("No Data or wrong Task".getBytes());
			}

			// Closing the stream ends the response body.
			sos.close();
		} catch (IOException e) {
			logger.warn(ExceptionLogHelper.formatException(e), e);
		}

	}

}
