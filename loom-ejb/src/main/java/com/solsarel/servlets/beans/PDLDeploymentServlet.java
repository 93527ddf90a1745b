/*
 * Contract for a bean that deploys a PDL definition.
 */
package com.solsarel.servlets.beans;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PDLDeploymentServlet extends BasicServlet{

	public void doDeploy(HttpServletRequest request, HttpServletResponse response);
}
