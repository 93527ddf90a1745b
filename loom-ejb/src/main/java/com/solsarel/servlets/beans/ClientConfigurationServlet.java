package com.solsarel.servlets.beans;

import javax.ejb.Local;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Local business interface, so only callers in the same JVM can reach it.
 */
@Local
public interface ClientConfigurationServlet extends BasicServlet{

	/**
	 * return the default client configuration
	 * 
	 * @param request
	 * @param response
	 */
	public void dogetdefaultconfig(HttpServletRequest request,
			HttpServletResponse response);


}
