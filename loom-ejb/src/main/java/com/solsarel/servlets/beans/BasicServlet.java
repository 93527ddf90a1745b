/*
 * Shared contract for the servlet beans in this package. It defines the session and form key names
 * they use, and an accessor pair that links each bean to an HttpServlet.
 */
package com.solsarel.servlets.beans;

import javax.servlet.http.HttpServlet;

public interface BasicServlet {

	
	//misc
	/**
	 * SessionParameter for JNDI Context
	 */
	public static final String strSESSIONPARAMETER_INITIALCONTEXT = "JNDICONTEXT";

	
	/**
	 * ConvertXLS2CSVServlet and XLSProcessStartServlet redeclare this name with another value,
	 * which hides this one inside them.
	 */
	public static final String strPROCESS_DEFINITION_NAME = "pd_name";
	public static final String strFILE_UPLOAD_LIST = "file_upload_list";
	public static final String strIMG_UPLOAD_LIST = "img_upload_list";
	public static final String strIS_MULTIPART_CONTENT = "is_multipart_content";

//Parameter Names in Forms
	public static final String strPARAMETER_NAME_NAME = "name";
	/**
	 * Request parameter names read from submitted forms.
	 */
	public static final String strPARAMETER_NAME_USER = "user";
	public static final String strPARAMETER_NAME_PASSWORD = "pw";
	public static final String strPARAMETER_NAME_ID = "id";
	public static final String strPARAMETER_NAME_COMMENT = "comment";
	public static final String strPARAMETER_NAME_CLASSNAME = "entityClassName";
	public static final String strPARAMETER_NAME_JNDI_CONTEXT = "jndi_context";
	public static final String strPARAMETER_NAME_WIDTH = "width";
	public static final String strPARAMETER_NAME_HEIGHT = "height";


/**
 * Attaches the HttpServlet that getHttpServlet later returns.
 */
public void setHttpServlet(HttpServlet servlet);
public HttpServlet getHttpServlet();
}
