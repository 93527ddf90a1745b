/*
 * Returns the DOM built by GenericJNDIServlet as raw XML instead of applying a stylesheet.
 * doExecute sets an XML content type and an open CORS header, then delegates to the parent.
 * transformHook hands the document back unchanged, and transformeXSLTAndFinish serializes it
 * straight to the response writer.
 */
package com.solsarel.servlets;

import com.solsarel.interception.NullPointerConstraintInterceptor;
import com.solsarel.util.ExceptionLogHelper;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class XMLServlet extends
		GenericJNDIServlet {

	private static final long serialVersionUID = -1462256368791782035L;

	private static Log logger = LogFactory
			.getLog(NullPointerConstraintInterceptor.class);

	@Override
	public String getDefaultXSLTURL() {
		// An empty stylesheet URL is returned; the URL argument is never read in
		// transformeXSLTAndFinish.
		return "";
	}

	@Override
	protected Document transformHook(Document document, Object dataObject,
			HttpServletRequest request) {
		return document;
	}

	@Override
	public void doExecute(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Both headers are set before delegating so they are in place before the parent writes any
		// output.
		response.setContentType("text/xml");
		response.setHeader("Access-Control-Allow-Origin", "*");
		super.doExecute(request, response);
	}

	@Override
	public void transformeXSLTAndFinish(HttpServletResponse response,
			Document xmlData, URL urlXSLT) {
		OutputFormat outputFormat = new OutputFormat();
		XMLSerializer serializer = null;
		try {
			serializer = new XMLSerializer(
					response.getWriter(), outputFormat);
			serializer.serialize(xmlData);
		} catch (IOException e) {
			logger.warn(
			ExceptionLogHelper.formatException(e),
			e);
		}
	}
}
