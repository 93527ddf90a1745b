/*
 * Serves stored resource content by URL-decoding the request path after "loom-portal/", then
 * choosing the super client for "super-resource/" paths or the current client for "resource/"
 * paths. The rest of the path is looked up in that client's resource folder. Found content is
 * copied to the response, as a download unless disposition=inline is given. Every other outcome
 * ends in 404, and POST is handled exactly like GET.
 */
package com.solsarel.servlets;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.resource.entities.ResourceFolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

@WebServlet(urlPatterns = { "/resource/*", "/super-resource/*" })
public class ResourceServlet extends HttpServlet {

	private static final long serialVersionUID = -7279173741981364662L;
	private final static String HEADER = "attachment; filename=\"%s\"";
	private final static String DISPLAY_NAME = "loom-portal/";
	// Resource folders
	private final static String RESOURCE_S = "super-resource/";
	private final static String RESOURCE = "resource/";

	/* backend */
	@EJB
	private IdentityManager identityManager;
	@EJB
	private ResourceDAO resourceDAO;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Resource resource = null;
		Client client = null;
		// For example, the URI "/loom-portal/resource/css/site%20a.css" decodes to
		// "resource/css/site a.css".
		String url = URLDecoder.decode(
				request.getRequestURI().substring((request.getRequestURI().indexOf(DISPLAY_NAME) + DISPLAY_NAME.length())), "UTF-8");
		if (url.startsWith(RESOURCE_S)) {
			// Strips the prefix, so "super-resource/css/a.css" leaves "css/a.css" for the lookup.
			url = url.substring(url.indexOf(RESOURCE_S) + RESOURCE_S.length());
			client = identityManager.getSuperClient();
		} else if (url.startsWith(RESOURCE)) {
			url = url.substring(url.indexOf(RESOURCE) + RESOURCE.length());
			client = identityManager.getCurrentClient();
		}

		if (client.getResourceFolder() != null) {
			ResourceFolder rsFolder = client.getResourceFolder();
			// Each path segment is one lookup step, so "css/site a.css" becomes ["css", "site
			// a.css"].
			resource = resourceDAO.lookup(rsFolder, url.split("/"));
			if (resource != null) {
				// The attachment header is set only when disposition is missing or is anything
				// other than "inline" (any case). Without the header the browser may render the
				// content directly.
				if (request.getParameter("disposition") == null
						|| !request.getParameter("disposition").toString().equalsIgnoreCase("inline"))
					response.setHeader("Content-Disposition", String.format(HEADER, resource.getName()));
				// Only names ending in ".css" get an explicit content type; every other resource
				// is sent without one.
				if (resource.getName().endsWith(".css"))
					response.setContentType("text/css");
				IOUtils.copy(new ByteArrayInputStream(resource.getContent()), response.getOutputStream());
			}
		}

		// Reached with a null resource when the client has no folder or the lookup found nothing.
		if (resource == null)
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		doGet(request, response);
	}

}
