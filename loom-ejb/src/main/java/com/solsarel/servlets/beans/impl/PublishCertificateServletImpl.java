package com.solsarel.servlets.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.security.KeyAndTrustStoreHelper;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.servlets.beans.PublishCertificateServlet;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Startup;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * 
 * Servletbean that publish certificates on servlet filter request. 
 * 
 */
@Stateless
@SecurityDomain("loom")//for the authentication and authorization
@Startup
public class PublishCertificateServletImpl implements
 PublishCertificateServlet {


	//JEE objects, injections and fields
	
	/** logger */
	private static final Log logger = LogFactory.getLog(PublishCertificateServletImpl.class.getName());

	/** database connection context */
	@PersistenceContext(unitName = "dooris-portal") 
	private EntityManager entityManager;

	/** security manager bean injection */
	@EJB
	LoomSecurityManager securityManager;
	/** identity manager bean injection */
	@EJB
	private IdentityManager identityManager;
	public HttpServlet httpServlet;


	//EJB business methods


	/**
	 * takes the first non-empty uploaded item of the field "certificates" and
	 * checks or adds it as certificate for the requested domain
	 */
	@Override
	@RolesAllowed("administrator")
	public void doPublishCertificate(HttpServletRequest request,
			HttpServletResponse response) throws LoomException {

		// The domain comes from a request attribute set before this bean is called; it is not
		// validated here and may be null.
		String domainForTest = (String) request.getAttribute("domain");

		FileItem certificate = null;
		@SuppressWarnings("unchecked")
		List<FileItem> pdFiles = (List<FileItem>)request.getAttribute("file_upload_list");
		// The upload list attribute must be present; a missing list throws a NullPointerException
		// here.
		for (FileItem item : pdFiles) {
			// Only the first non-empty item named "certificates" (any letter case) is used; later
			// ones are ignored, and if none matches the helper receives null.
			if(item.getFieldName().equalsIgnoreCase("certificates")&&item.getSize()>0){
				certificate = item;
				break;
			}
		}

		// Any failure in checking or adding is only printed, so the caller gets no error and no
		// response text.
		try {
			KeyAndTrustStoreHelper.checkOrAddCertificateForDomain(domainForTest, certificate);
			// The success text is written only when the helper returns without throwing.
			response.getWriter().write("added certificate for domain " + domainForTest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Servletbean setter
	 */
	public void setHttpServlet(HttpServlet httpServlet) {
		this.httpServlet = httpServlet;

	}

	/**
	 * Servletbean getter
	 */
	public HttpServlet getHttpServlet() {
		return this.httpServlet;
	}

}
