/*
 * Contract for a bean that starts process instances from an uploaded XLS file.
 */
package com.solsarel.servlets.beans;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet starting process instances from an uploaded XLS file
 */
public interface XLSProcessStartServlet extends BasicServlet{
	
	
	/**
	 * Hides the BasicServlet constant of the same name, so implementors using the simple name get
	 * this value.
	 */
	public static final String strPROCESS_DEFINITION_NAME = "PROCESSDEFINITIONNAME";
	public static final String strPROCESS_INSTANCE_NAME = "PROCESSINSTANCENAME";
	/**
	 * Error text for an upload that is not a multipart request.
	 */
	public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";

	public void doUpload ( HttpServletRequest request,
			HttpServletResponse response ) throws ServletException,
			IOException;

}
