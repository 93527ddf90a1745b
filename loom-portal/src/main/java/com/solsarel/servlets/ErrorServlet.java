/*
 * Handles error dispatches from the container for GET and POST, reading status code and message
 * from the standard javax.servlet.error request attributes. For 401 it takes one of three paths: a
 * Basic challenge with the status for ajax, multipart or "i"-parameter calls lacking an
 * authorization header; an i=0/i=1 check of the query when an authorization header is present;
 * otherwise a redirect to the portal index page carrying the requested address and query
 * URL-encoded in "p". Afterwards, for any code below 1000, it adds a json header and writes an
 * HTML error page.
 */
package com.solsarel.servlets;

import com.solsarel.DefaultConfiguration;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Error page servlet. Redirects unauthorized requests to the portal login
 * and renders an error page for the given HTTP error code.
 */
public class ErrorServlet extends HttpServlet {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = 3111269495976091953L;

	/**
	 * Set by the container to the URI that failed; used in the debug log and as the redirect
	 * target.
	 */
	private static final String strATTRIBUTE_REQUESTED_ADDRESS = "javax.servlet.error.request_uri";
	

	/**
	 * Passes this request to {@link #doExecute( HttpServletRequest , HttpServletResponse
	 * )}.
	 * 
	 * @param httpServletRequestGot
	 * @param httpServletResponseGot
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doGet(HttpServletRequest httpServletRequestGot,
			HttpServletResponse httpServletResponseGot) throws ServletException, IOException {
	
		doExecute(httpServletRequestGot, httpServletResponseGot);
	}

	/**
	 * Passes this request to {@link #doExecute( HttpServletRequest , HttpServletResponse
	 * )}.
	 * 
	 * @param httpServletRequestGot
	 * @param httpServletResponseGot
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doPost(HttpServletRequest httpServletRequestGot,
			HttpServletResponse httpServletResponseGot) throws ServletException, IOException {

		doExecute(httpServletRequestGot, httpServletResponseGot);
	}
	
	private void doExecute(HttpServletRequest httpServletRequestGot,
			HttpServletResponse httpServletResponseGot) {

		// Records only whether an authorization header exists, never its value.
		logger.debug(
			"\n#######################\n" +
			httpServletRequestGot.getAttribute(strATTRIBUTE_REQUESTED_ADDRESS) + "\n" +
			httpServletRequestGot.getQueryString() + "\n" +
			(httpServletRequestGot.getHeader("authorization") != null ? 
					"credentials given" : "no credentials") + "\n" +
			"#######################"
		);
		Integer iCode = (Integer) httpServletRequestGot.getAttribute("javax.servlet.error.status_code");
		// A missing message becomes "", so the comparisons and replaceAll below work on it.
		String strMessage = StringUtils.defaultString((String) httpServletRequestGot.getAttribute("javax.servlet.error.message"));
		
		httpServletResponseGot.setCharacterEncoding("UTF-8");
		
		if(iCode == HttpServletResponse.SC_UNAUTHORIZED) {
			
			String server_url = "";
			// The configured root is prepended only when "server-root-url-redirect" parses as
			// true; parseBoolean gives false for a missing value, leaving a host-relative
			// redirect.
			if (Boolean.parseBoolean(DefaultConfiguration.getPropertyValue("server-root-url-redirect"))) {
				server_url = DefaultConfiguration.getPropertyValue("server-root-url", "");
			}
			else {
				server_url = "";
			}
			
			String strRedirect = server_url + "/loom-portal/index.htm?p=";
			String strRequested = String.valueOf(httpServletRequestGot.getAttribute(ErrorServlet.strATTRIBUTE_REQUESTED_ADDRESS));
			
			// add original get-params
			if(StringUtils.isNotBlank(httpServletRequestGot.getQueryString())) {	
				strRequested += "?" + httpServletRequestGot.getQueryString();
			}
			// Example: requested "/loom-portal/x" with query "a=1&i=1" gives
			// p=%2Floom-portal%2Fx%3Fa%3D1%26i%3D1.
			strRedirect += encodeParam(strRequested);
			
			try {
				// execute in case of an ajax-request
				String strContentType = httpServletRequestGot.getHeader("content-type");
				// These callers get the status with a Basic challenge instead of a login page
				// redirect; the third case covers a multi-call that carries "i" but no credentials
				// yet.
				if((httpServletRequestGot.getHeader("x-requested-with") != null && "XMLHttpRequest".equals(httpServletRequestGot.getHeader("x-requested-with")))
						|| (strContentType != null && strContentType.contains("multipart"))
						|| (httpServletRequestGot.getParameter("i") != null && httpServletRequestGot.getHeader("authorization") == null) // basic auth multi-call 
						) {
					httpServletResponseGot.addHeader( "WWW-Authenticate", " Basic realm=\"" + "EJBServiceEndpointServlet Realm" + "\"");
					httpServletResponseGot.sendError(iCode, strMessage);
				}
				// Basic-auth hack stuff
				else if (httpServletRequestGot.getHeader("authorization") != null) {
					
					// A message of exactly "Unauthorized" counts as no message, so no challenge
					// header is added then.
					if(strMessage.equalsIgnoreCase("Unauthorized")) {
						strMessage = "" ;
					}
					if(!"".equalsIgnoreCase(strMessage)) {
						httpServletResponseGot.addHeader( "WWW-Authenticate", " Basic realm=\"" + "EJBServiceEndpointServlet Realm" + "\"");
					}
					
					// The query is split on "&" and each trimmed pair is compared exactly, so
					// "i=01" matches neither flag.
					boolean foundI1 = false;
					boolean foundI0 = false;
					
					if(StringUtils.isNotBlank(httpServletRequestGot.getQueryString())) {	
						String[] pairs = httpServletRequestGot.getQueryString().split("&");
						for(String one: pairs) {
							// early gone wrong?
							if(one.trim().equals("i=0")) {
								foundI0 = true;
							}
							// correct?
							if(one.trim().equals("i=1")) {
								foundI1 = true;
							}
						}
					}
					
					// Example: "x=2&i=0" gets 400, while "i=0&i=1" or no i pair is redirected.
					if(foundI0 && !foundI1) {
						// wrong credentials
						httpServletResponseGot.sendError(HttpServletResponse.SC_BAD_REQUEST, "Wrong username/password");
					} 
					else {
						// Strips the encoded "i=1" from the p value but leaves its preceding
						// "%26", e.g. "%3Fa%3D1%26i%3D1" becomes "%3Fa%3D1%26".
						httpServletResponseGot.sendRedirect(strRedirect.replace("i%3D1",""));
					}
				}
				else {
					// else execute in case of a normal request
					httpServletResponseGot.sendRedirect(strRedirect);
				}	
			} catch (Exception e) {
				// Failures of sendError or sendRedirect are logged, and processing continues to
				// the page block.
				logger.error(ExceptionLogHelper.formatException(e) , e);
			}
		}
		// Runs for every code below 1000, including a 401 already answered above.
		if(iCode < 1000) {
			try {
				// Single quotes become underscores so the message cannot end the quoted value in
				// the header text.
				httpServletResponseGot.addHeader("json" , "{errorcode:'"+iCode+"',message:'" + strMessage.replaceAll("'", "_") + "'}");
				
				httpServletResponseGot.getWriter().write("<html>" + 
					"<head>" + 
					"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
					"<title>Process Portal - Error page</title>" + 
					"<script type=\"text/javascript\" src=\"/loom-portal/resrc/js/include.js\"></script>" +
					"<script type=\"text/javascript\" src=\"/loom-portal/resrc/js/util.js\"></script>" +
					"<link rel=\"stylesheet\" type=\"text/css\" href=\"/loom-portal/custom/super/style.css\"/>" +
					"</head>" + 
					"<body>" +
					"<div id=\"logo\"></div>" +
					"<div style=\"padding:150px 0 20 0;font-size:14px;text-align:center;\">" + 
					"Diese Seitenanfrage konnte nicht verarbeitet werden." +
					"<div style=\"padding-top: 40px;\" class=\"errorcode\">HTTP-Error-Code: " + iCode + " <span>"+StringEscapeUtils.escapeHtml(strMessage)+"</span></div>" + "</div>" +
					"</body>" + 
				"</html>");
			} catch (IOException e) {
				logger.error(ExceptionLogHelper.formatException(e) , e);
			}
		}
		logger.debug("HTTP-ERROR: " + iCode + " - " + strMessage);
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the wrapped exception is not
	 * expected.
	 */
	private static String encodeParam(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
