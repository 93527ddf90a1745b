/*
 * Builds absolute URLs for a client from configuration. getRootUrl returns scheme, host, optional
 * port and a trailing slash, taken either from the global server-root-url setting or from the
 * client's https-protocol, host and port properties. getBaseUrl appends the client's application
 * segment to that root.
 */
package com.solsarel.util;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.entities.Client;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Helper class to produce url/links.</p>
 * 
 */
public class LinkHelper {

	/**
	 * <p>of type http(s)://host<b>:</b>port<b>/application/</b></p>
	 * <b>use <code>/application/</code> on general applications</b>
	 * 
	 * @param clientGot
	 * @return
	 */
	public static final String getBaseUrl(Client clientGot) {
		String strLink = getRootUrl(clientGot);
		String strApplication = DefaultConfiguration.getClientProperty(clientGot, "application");
		// A blank application setting returns the root URL unchanged.
		if (StringUtils.isNotBlank(strApplication)) {
			strLink += strApplication + "/";
		}
		return strLink;
	}



	/**
	 * <p>of type http(s)://host<b>:</b>port<b>/</b></p>
	 * 
	 * @param clientGot
	 * @return
	 */
	public static final String getRootUrl(Client clientGot) {
		String rootUrl = DefaultConfiguration.getPropertyValue("server-root-url");
		// A non-blank global root URL overrides every client property; only the trailing slash is
		// ensured.
		if (StringUtils.isNotBlank(rootUrl)) {
			if (!rootUrl.endsWith("/")) {
				rootUrl += "/";
			}
			return rootUrl;
		}
		String protocol = DefaultConfiguration.getClientProperty(clientGot, "https-protocol");
		// "true", or any value starting with "https", selects https; anything else, including
		// blank, gives http.
		if (StringUtils.isNotBlank(protocol) && ("true".equals(protocol) || protocol.startsWith("https"))) {
			protocol = "https://";
		}else{
			protocol = "http://";
		}
		String host = DefaultConfiguration.getClientProperty(clientGot, "host");
		String strLink = null;
		// A host that already carries a scheme is used as is, and the protocol setting is ignored.
		if(host.startsWith("http")){
			strLink = host;
		}else{
			strLink = protocol + host;
		}
		String strPort = DefaultConfiguration.getClientProperty(clientGot, "port");
		if (strPort != null && !strPort.equalsIgnoreCase("80")) {
			strLink += ":" + strPort;
		}
		strLink += "/";
		return strLink;
	}
}
