/*
 * Serves the portal start page: doIndex parses default_portal.xml from the web application's
 * directory on disk and writes it to the response as indented HTML with an XHTML strict doctype.
 */
package com.solsarel.servlets;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PortalServlet extends BasicServlet {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = 1529433803106804685L;

	public PortalServlet() {

	}

	public void doIndex(HttpServletRequest request,
			HttpServletResponse response) {
		
		// getRealPath maps the context-relative name to a filesystem path for the parser.
		String strPath = this.getServletContext().getRealPath("/default_portal.xml");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(strPath));
			
			OutputFormat of = new OutputFormat();
			// The "html" method makes the serializer write HTML markup instead of XML.
			of.setMethod("html");
			of.setIndenting(true);
			of.setDoctype(
			        "html",
			        "ttp://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"
			    );
			
			// Set up the output serializer
			response.setContentType("text/html");
			
			XMLSerializer xmlS = new XMLSerializer(response.getWriter(), of);

			xmlS.serialize(doc);

		} catch (ParserConfigurationException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (SAXException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		} catch (IOException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
	}
}
