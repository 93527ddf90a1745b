/*
 * Holds the settings for an HTTP service (base URL, credentials, stylesheet path) and logs in to
 * it with cookies. Subclasses set the URL suffixes. getURLConnection appends a suffix to
 * serviceUrl, opens a connection carrying a Cookie header, and logs the request and response
 * headers with cookie values masked. login() opens the login URL and copies the cookies the
 * default CookieHandler holds for that URI into sessionID, so that later connections send them. It
 * then saves the response body to login.htm in the system temp directory.
 */
package com.solsarel.util.webservice;

import com.solsarel.util.formating.ExceptionLogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractEntityManager {

	private Log logger = LogFactory.getLog(getClass());

	protected String strURL_APPENDIX_LOGIN = "";

	protected String strURL_APPENDIX_GET_OBJECT = "";

	private String styleSheetPath;

	private String serviceUrl;

	private String user;

	private String password;
	
	/**
	 * Null until login() finds cookies for the login URI; while null, getURLConnection sends a
	 * fixed Cookie value instead.
	 */
	private String sessionID; 

	public AbstractEntityManager(String serviceUrlGot, String styleSheetPathGot, String userGot, String passwordGot) {
		serviceUrl = serviceUrlGot;
		styleSheetPath = styleSheetPathGot;
		user = userGot;
		password = passwordGot;
	}

	/**
	 * @return the password
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the serviceUrl
	 */
	public final String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * @param serviceUrl the serviceUrl to set
	 */
	public final void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * @return the styleSheetPath
	 */
	public final String getStyleSheetPath() {
		return styleSheetPath;
	}

	/**
	 * @param styleSheetPath the styleSheetPath to set
	 */
	public final void setStyleSheetPath(String styleSheetPath) {
		this.styleSheetPath = styleSheetPath;
	}

	/**
	 * @return the user
	 */
	public final String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public final void setUser(String user) {
		this.user = user;
	}

	private URLConnection getURLConnection(String strURLAppendicGot) throws IOException {
		URL url = new URL(getServiceUrl() + strURLAppendicGot);

		URLConnection connection = null;
		try {
			connection = url.openConnection();
			if(sessionID != null){
				//Cookie muss aus Session-Cookie gelesen werden
				connection.setRequestProperty("Cookie",sessionID);
			}else{
				connection.setRequestProperty("Cookie","blablalbalsdaf");
			}
			

			logger.warn("LoginURL: " + connection.getURL());

			Map<String, List<String>> headers;
			// Request properties are read before any connect, so this shows only what this method
			// set.
			headers = connection.getRequestProperties();
			for (String strKeys : headers.keySet()) {
				List<String> li = headers.get(strKeys);
				String strValues = "";
				for (String strValue : li) {
					// Multiple values are joined with a trailing separator, e.g. ["a","b"] becomes
					// "a ; b ; ".
					strValues += strValue + " ; ";
				}
				// session cookies are not written to the log
				if ("Cookie".equalsIgnoreCase(strKeys)) {
					strValues = "***";
				}
				logger.warn("Request-Propertie: " + strKeys + " : " + strValues);
			}

			// getHeaderFields connects the connection, so every setRequestProperty call must come
			// before this line; once connected, setting a property throws IllegalStateException.
			headers = connection.getHeaderFields();
			for (String strKeys : headers.keySet()) {
				List<String> li = headers.get(strKeys);
				String strValues = "";
				for (String strValue : li) {
					strValues += strValue + " ; ";
				}
				if ("Set-Cookie".equalsIgnoreCase(strKeys)) {
					strValues = "***";
				}
				logger.warn("Header-Field: " + strKeys + " : " + strValues);
			}
		    
		} catch (MalformedURLException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		return connection;

	}
	
	protected Boolean login() throws IOException {
		URLConnection connection = getURLConnection(strURL_APPENDIX_LOGIN);

		CookieHandler handler = CookieHandler.getDefault();
		try {
			// With no default CookieHandler installed, sessionID keeps its previous value.
			if (handler != null) {
				Map<String, List<String>> headers = handler.get(connection.getURL().toURI(), new HashMap<String, List<String>>());
				List<String> values = headers.get("Cookie");
				for (String strKeys : headers.keySet()) {
					logger.warn("1: " + strKeys);
					
				}
				// The cookies are joined with ";", e.g. ["a=1","b=2"] gives "a=1;b=2". A missing
				// Cookie entry leaves sessionID unchanged.
				if (values != null) {
					sessionID = null;
					for (String v : values) {
						if (sessionID == null) {
							sessionID = v;
						}else{
							sessionID = sessionID + ";" + v;
						}
					}
				}
			}
		} catch (URISyntaxException e1) {
			logger.error(ExceptionLogHelper.formatException(e1), e1);
		}

		BufferedInputStream in = new BufferedInputStream(connection
				.getInputStream());

		// The file is truncated and rewritten on each login.
		FileOutputStream fos = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "login.htm"));
		
		int i = 0;
		while ((i=in.read()) != -1) {
			fos.write(i);
		}
		in.close();
		fos.close();
		// Returns true whenever no exception was thrown; nothing in the response is checked.
		return true;
	}

}
