/*
 * Entry bean for process deployment requests. It checks that the upload holds at least one archive
 * or BPMN file, builds a JNDI context from the request's user and pw attributes, looks up the
 * deployment bean through that context and hands it the whole request. Unlike the other beans, it
 * declares no role restriction of its own.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.servlets.beans.PDLDeploymentServlet;
import com.solsarel.servlets.beans.ProcessDeploymentServlet;
import com.solsarel.util.JNDIHelper;

import java.io.IOException;
import java.util.List;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Implementation of Process Deploy / Upload servlet.
 * 
 */
@Stateless
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class })
public class ProcessDeploymentServletImpl implements ProcessDeploymentServlet
{
	private Log logger = LogFactory.getLog(this.getClass());
	public HttpServlet httpServlet;

	@Override
	public void doDeploy(HttpServletRequest request, HttpServletResponse response)
	{
		// Get user and password from request
		String strUser = (String) request.getAttribute("user");
		String strPassword = (String) request.getAttribute("pw");
		// The upload is validated before any lookup, so an invalid upload gets a 500 response
		// without a JNDI context being created.
		Boolean isArchiveValidTyp = testRequest(request, response);
		try {
			if (isArchiveValidTyp) {
				// The credentials come from request attributes, so the forwarding servlet must set
				// user and pw before calling this bean.
				Context context = JNDIHelper.getJNDIContext(strUser, strPassword);
				PDLDeploymentServlet pdlDeploymentServlet = JNDIHelper.getJNDIObject(PDLDeploymentServlet.class, context);
				pdlDeploymentServlet.doDeploy(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No valid  process file given.");
			}
		} catch (NamingException e) {
			logger.error(e);
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Deployment service not available.");
			} catch (IOException ioe) {
				logger.error(ioe);
			}
		} catch (IOException e) {
			logger.error(e);
		}
	}

	// Returns true when any item qualifies: a zip or x-zip content type, or octet-stream with a
	// name ending in .zip or .bpmn (case-sensitive). Example: report.zip sent as octet-stream
	// passes, while model.bpmn sent as text/xml does not, so a plain XML upload never reaches the
	// deployment bean through this route.
	private Boolean testRequest(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean testIfValidStream = false;
		// noinspection unchecked
		List<FileItem> listFileItems = (List<FileItem>) request.getAttribute("file_upload_list");
		if (listFileItems != null) {
			for (FileItem item : listFileItems) {
				// files without content type are ignored
				if ((item.getContentType() != null)
						&& ((item.getContentType().startsWith("application/octet-stream") && item.getName().endsWith(".zip"))
								|| (item.getContentType().startsWith("application/octet-stream") && item.getName().endsWith(".bpmn")) || item.getContentType().startsWith("application/x-zip") || item
								.getContentType().startsWith("application/zip"))) {
					testIfValidStream = true;
				}
			}
		}
		return testIfValidStream;
	}

	@Override
	public void setHttpServlet(HttpServlet servlet)
	{
		this.httpServlet = servlet;
	}

	@Override
	public HttpServlet getHttpServlet()
	{
		return this.httpServlet;
	}

}
