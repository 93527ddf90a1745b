/*
 * Contract for publishing a certificate; it does not extend BasicServlet, so it has no HttpServlet
 * accessors.
 */
package com.solsarel.servlets.beans;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PublishCertificateServlet {

	void doPublishCertificate(HttpServletRequest request, HttpServletResponse response);

}
