package com.solsarel.servlets.beans;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileGenericJs extends BasicServlet
{
	
	/**
	 * upload a file in to the file node
	 * 
	 * @param request
	 * @param response
	 */
	public void doUpload ( HttpServletRequest request, HttpServletResponse response );

	/**
	 * Unlike the other upload beans, neither method declares checked exceptions.
	 */
	public void doDownload ( HttpServletRequest request, HttpServletResponse response );
}
