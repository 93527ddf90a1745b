/*
 * Contract for a bean that receives a PDL file upload.
 */
package com.solsarel.servlets.beans;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PDLUploadServlet extends BasicServlet{
	public void doUpload(HttpServletRequest request,
            HttpServletResponse response);
}
