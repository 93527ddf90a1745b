/*
 * Contract for a bean that starts a process instance from a submitted form. It names the form
 * fields read, the response pages returned and the process instance parameters set.
 */
package com.solsarel.servlets.beans;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet starting process instances from a form
 */
public interface FormProcessStartServlet extends BasicServlet{
	
	/**
	 * Names of the form fields the bean reads.
	 */
	public static final String strFORMFIELD_FORWARD = "forward";
	public static final String strFORMFIELD_PROCESSDEFINITION = "processdefinition";
	public static final String strFORMFIELD_NAMINGFIELDS = "namingfields";
	public static final String strFORMFIELD_SEPARATOR = "separator";
	public static final String strFORMFIELD_MANDANT = "mandant";

	/**
	 * Folder name for custom content.
	 */
	public static final String strNAME_CUSTOMFOLDER = "custom";

	public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";
	/**
	 * File names of the response pages for success, error and duplicated-name cases.
	 */
	public static final String strRESPONSE_FILENAME_SUCCESS = "response_success.htm";
	public static final String strRESPONSE_FILENAME_ERROR = "response_error.htm";
	public static final String strRESPONSE_DUPLICATEDNAME_ERROR = "response_dulicated.htm";

	
	
	/**
	 * Process instance parameter names for the scheduled start and end.
	 */
	public static final String strPI_PARAMETER_START = "scheduledStart";
	public static final String strPI_PARAMETER_END = "scheduledEnd";

	public void doStartProcessInstance ( HttpServletRequest request,
			HttpServletResponse response ) throws ServletException,
			IOException;
	

}
