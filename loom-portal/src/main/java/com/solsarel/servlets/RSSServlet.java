package com.solsarel.servlets;

import com.solsarel.base.BasicEntity;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.LinkHelper;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.xml.RSSFeed;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.w3c.dom.Document;

@SecurityDomain("loom")
public class RSSServlet extends GenericJNDIServlet {

	private Log logger = LogFactory.getLog(this.getClass());
	private static final  String defaultLink = "/loom-portal/loom_sachbearbeiter.htm";
	
	private static final String LINK_PARAMETER = "link";
	
	// Generated serialVersionUID
	private static final long serialVersionUID = 2788283499194612411L;

   @Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doExecute(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doExecute(request, response);
	}	
	
	
	/**
	 * Method to resolve the base link to the ressource.
	 *
	 * @param request
	 * @return
	 */
	private String getLink(HttpServletRequest request) {
		String strLink = getInitParameter(LINK_PARAMETER);
		String[] urlSplit = request.getRequestURL().toString().split("/");
		// Only plain http requests get the client's base url prepended
		if ("http:".equalsIgnoreCase(urlSplit[0])) {
			IdentityManager identiyManager = null;
			try {
				identiyManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(request)) ;
			} catch (NamingException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			}
			String strHost = LinkHelper.getBaseUrl(identiyManager.getCurrentClient());
			if (request.getParameter(LINK_PARAMETER) != null) {
				strLink = strHost + request.getParameter(LINK_PARAMETER);
			} else if (strLink != null) {
				strLink = strHost + strLink; // At least the default link which should exist in any case
			} else {
				strLink = strHost + defaultLink;
			}
		}
		return strLink;
	}
	
	/**
	 * Get links for an arbitrary type of objects.
	 * Every Entity should get their own link in the RSS Feed
	 *
	 * @param request
	 * @param data
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<BasicEntity, String> getLinks(HttpServletRequest request, Object data) {
		Map<BasicEntity, String> mapLinks = new HashMap<BasicEntity, String>();
		String strDefaultLink = getLink(request);
		if (Collection.class.isAssignableFrom(data.getClass())) {
			Collection<BasicEntity> colObjects = (Collection<BasicEntity>)data;
			for (BasicEntity entity : colObjects) {
				// Add the entity type to the link in the rss feed 
				String strLink = strDefaultLink;
				strLink += "?" + entity.getClass().getSimpleName() + "=" + entity.getId();
				
				mapLinks.put(entity, strLink);
			}
		}
		return mapLinks;
	}
	
	@Override
	public void doExecute(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		
		String strClassName = getFullQualifiedClassName(request);
		String strMethodName = getIdentifier(request);
		
		response.setContentType("application/rss+xml");		
		
		try {
			Object data = getObjectData(request);
			byte[] feedBytes = getFeed(request, data).toXML().toString().getBytes();
			response.getOutputStream().write(feedBytes);
		
		} catch (Exception e) {
			// Prepare an error response and overwrite also the response content type
			response.setContentType("text/plain");
			response.setHeader("Content-Disposition", "");
			List<String> params = getParameters(request);
			String strMessage = e.getClass().getName() + " for " + strClassName + "." + strMethodName + "[";
			for (String strParameter : params) {
				strMessage += strParameter + "; ";
			}
			strMessage += "]";
			logger.error(strMessage);
			response.getWriter().write("Error while performing the requested method");
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
	

	}

	/**
	 * Get the RSS Feed depending on the response from the called method
	 * 
	 * @param request
	 * @param returnData
	 * @return
	 */
	private  RSSFeed getFeed(HttpServletRequest request, Object returnData) {
		RSSFeed rss = new RSSFeed();

		// Check what is type of returning object from method
		if (returnData == null) {
			rss = new RSSFeed();
		} else if (Collection.class.isAssignableFrom(returnData.getClass())) {
			rss = new RSSFeed(getLinks(request, returnData));
			rss.setDescription("Collection Feed");
		} else if (Map.class.isAssignableFrom(returnData.getClass())) {

		} else if (BasicEntity.class.isAssignableFrom(returnData.getClass())) {
			rss = new RSSFeed((BasicEntity) returnData, getLink(request));
			rss.setDescription("Single Entity Feed");
		} else
			logger.error("Unkown return type from method: " + returnData.getClass());
		// TODO Throw Exception

		// Set properties of the Feed
		rss.setPubDate(Calendar.getInstance());
		rss.setTTL(1L);
		rss.setTitle(getFullQualifiedClassName(request) + ": "
				+ getIdentifier(request));

		return rss;
	}

	@Deprecated
	/**
	 * @deprecated use  getFeed(HttpServletRequest request, Object returnData)
	 * @param returnData
	 * @return
	 */
	private RSSFeed getFeed(Object returnData, String strLink) {
		RSSFeed rss = new RSSFeed();

		// Check what is type of returning object from method
		if (returnData == null) {
			rss = new RSSFeed();
		} else if (Collection.class.isAssignableFrom(returnData.getClass())) {
			// FIXME Implement here exception handling
			rss = new RSSFeed((Collection<BasicEntity>) returnData, strLink);
			rss.setDescription("Collection Feed");
		} else if (Map.class.isAssignableFrom(returnData.getClass())) {

		} else if (BasicEntity.class.isAssignableFrom(returnData.getClass())) {
			rss = new RSSFeed((BasicEntity) returnData, strLink);
			rss.setDescription("Single Entity Feed");
		} else
			logger.error("Unkown return type from method");
		// TODO Throw Exception

		// Set properties of the Feed
		rss.setPubDate(Calendar.getInstance());
		rss.setTTL(1L);
		rss.setTitle("Generic Feed");

		return rss;
	}

	@Override
	public String getDefaultXSLTURL() {
		// Return nothing => do nothing to the Feed
		return null;
	}

	@Override
	public void transformeXSLTAndFinish(HttpServletResponse response,
			Document xmlData, URL urlXSLT) {
		// Unused 
	}

	@Override
	protected Document transformHook(Document document, Object objectData,
			HttpServletRequest request) {
		return document;
	}
	
	
}
