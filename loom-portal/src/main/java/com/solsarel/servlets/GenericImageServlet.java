package com.solsarel.servlets;

import com.solsarel.util.JNDIHelper;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/***
 * Servlet for PNG/JPG/GIF images of an object identified by the OID in the request URL.
 * <p>
 * Optional Parameters: type={@link String}, xs={@link Integer}, 
 * xe={@link Integer}, ys={@link Integer}, ye={@link Integer}, width={@link Integer}, 
 * height={@link Integer}, angle={@link Long}
 * <p>
 * No image is produced, so the response is always "No Data or wrong Task".
 */
public class GenericImageServlet extends GenericJNDIServlet {
 
	/***
	 * The serial UID of this.
	 */
	private static final long serialVersionUID = 1078222405096996381L;
	
	/***
	 * Logger from Log.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Returns the identifier for which this Servlet must try to read information/document from the DB.
	 * This method pulls the identifier from the request URL.
	 * @param request
	 * @return the identifier as {@link String}
	 */
	@Override
	protected String getIdentifier(final HttpServletRequest request) {

		String[] splitURI = request.getRequestURI().split("/");
		String strIdentifier = "";

		// For a URI such as /app/img/12/3.png the split gives "", "app", "img", "12", "3.png";
		// with four or more parts the fourth part before its first dot is used, here "3".
		if(splitURI.length >= 4) {

			// request a version
			strIdentifier = splitURI[3].split("\\.")[0];

		} else if(splitURI.length >= 3) {

			// request to the documentOID
			strIdentifier = splitURI[2].split("\\.")[0];

		}

		// reject identifiers made only of letters
		if(!strIdentifier.matches("[A-Za-z]+")) {

			return strIdentifier;

		} else {

			throw new RuntimeException("Bad Identifier");

		}

	}
	
	/**
	 * @param request
	 * @return Number as Integer which belongs to a given parameter name, for width, height, xs, xe, ys, ye, ...
	 */
	private Integer getGenericIntegerParameter(final HttpServletRequest request, final String strParameterName) {

		String strTempValue = request.getParameter(strParameterName);
		// -1 marks an absent or letters-only parameter; mixed text like "12a" makes parseInt
		// throw.
		Integer iReturn = -1;

		if(strTempValue != null && !"".equalsIgnoreCase(strTempValue) && !strTempValue.matches("[A-Za-z]+")) {

			iReturn = Integer.parseInt(strTempValue);

		}

		return iReturn;

	}
	
	/**
	 * @param request
	 * @return Number as Long which belongs to a given parameter name
	 */
	private Long getGenericLongParameter(final HttpServletRequest request, final String strParameterName) {
		
		String strTempValue = request.getParameter(strParameterName);
		Long lReturn = 0L;
		
		if(strTempValue != null && !"".equalsIgnoreCase(strTempValue) && !strTempValue.matches("[A-Za-z]+")) {
			
			lReturn = Long.parseLong(strTempValue);
			
		}
		
		return lReturn;
		
	}

	/**
	 * Overriden AbstractServlet method. Handles and forwards {@link HttpServletRequest}.
	 * Reads the image parameters and writes the response.
	 * @param request - the given HTTP Request for the Servlet
	 * @param response - the generated HTTP response from the Servlet
	 * @throws ServletException , IOException
	 */
	@Override
	public void doExecute(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		// Called again from doGet and doPost with the request, so EJBs are initialised twice per
		// request.
		JNDIHelper.initEJBs(this);

		final Long id = Long.parseLong(getIdentifier(request));
		
		Integer xs = getGenericIntegerParameter(request, "xs");
		Integer ys = getGenericIntegerParameter(request, "ys");
		Integer xe = getGenericIntegerParameter(request, "xe");
		Integer ye = getGenericIntegerParameter(request, "ye");
		Integer width = getGenericIntegerParameter(request, "width");
		Integer height = getGenericIntegerParameter(request, "height");
		
		Long angle = getGenericLongParameter(request, "angle");
		
		// requested image type
		String type = request.getParameter("type");

		try {

			// The image is always null, so every request writes the no-data text; the parsed
			// parameters are not used.
			byte[] image = null;

			ServletOutputStream sos = response.getOutputStream();
			if(image != null) {

				sos.write(image);

			} else {

				sos.write("No Data or wrong Task".getBytes());

			}
			sos.close();

		} catch (IOException e) {

			logger.warn(e);
			// Writing after the stream was closed above may itself throw.
			response.getOutputStream().write("IOException".getBytes());

		} catch (Exception e) {
			
			logger.warn(e);
			response.getOutputStream().write("No Data or wrong Task".getBytes());
			
		}
		
	}

	/***
	 * Overriden AbstractServlet method. Handles the Request by {@link GET} or {@link POST}.
	 * @param request - the given HTTP Request for the Servlet
	 * @param response - the generated HTTP response from the Servlet
	 * @throws ServletException , IOException
	 */
	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		JNDIHelper.initEJBs(this, request);
		doExecute(request, response);
		
	}

	@Override
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		JNDIHelper.initEJBs(this, request);
		doExecute(request, response);
		
	}

	@Override
	public String getDefaultXSLTURL() {
		return null;
	}
	
	@Override
	public void transformeXSLTAndFinish(final HttpServletResponse response, final Document xmlData, final URL urlXSLT) {
		// no XSLT output for images
	}

	@Override
	protected Document transformHook(final Document document, final Object dataObject, final HttpServletRequest request) {
		return null;
	}

}
