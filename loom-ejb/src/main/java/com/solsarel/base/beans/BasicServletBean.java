/*
 * Local EJB contract for two servlet-style handlers, doInfo and doUsage. Each takes the HTTP
 * request and response and may throw any exception. It also holds shared string constants: a
 * session attribute name, upload-related keys and request parameter names.
 */
package com.solsarel.base.beans;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Local
public interface BasicServletBean {

	/**
	 * @jboss.remove-principal name="guest"
	 * @jboss.remove-principal name="world"
	 * 
	 */

	public static String strSESSIONPARAMETER_INITIALCONTEXT = "JNDICONTEXT";
	/**
	 * Fields of an interface are implicitly static and final, so these names cannot be reassigned.
	 */
	public static String strFILE_UPLOAD_LIST = "file_upload_list";
	public static String strIS_MULTIPART_CONTENT = "is_multipart_content";

	public static String strPARAMETER_NAME_NAME = "name";
	public static String strPARAMETER_NAME_USER = "user";
	public static String strPARAMETER_NAME_PASSWORD = "pw";
	public static String strPARAMETER_NAME_ID = "id";
	public static String strPARAMETER_NAME_COMMENT = "comment";

	public static String strPARAMETER_NAME_CLASSNAME = "entityClassName";

	public static String strPARAMETER_NAME_JNDI_CONTEXT = "jndi_context";

	public abstract void doInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public abstract void doUsage(HttpServletRequest request,
			HttpServletResponse response) throws Exception;
}
