/*
 * Attaches uploaded files to an existing process definition, as a stateless bean open to the
 * administrator and all roles. doUpload first requires the current user to hold processdesigner.
 * It then reads the target definition name, content type and comment from request attributes and
 * passes each uploaded item's stream to the process definition manager. createIdentity is a
 * separate credential check that tries LDAP first and then the stored password hash.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.security.LoomLoginModule;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.servlets.beans.PDLUploadServlet;
import com.solsarel.util.security.MD5Helper;

import java.io.InputStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Implementation of PDL uploader servlet.
 * 
 * 
 */
@Stateless
@SecurityDomain("loom")
@RolesAllowed({ "administrator", "all" })
@Interceptors({ LicenseInterceptor.class })
public class PDLUploadServletImpl implements PDLUploadServlet
{
	private static final Log logger = LogFactory.getLog(PDLUploadServletImpl.class.getName());

	private HttpServlet httpServlet;

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@EJB
	ProcessDefinitionManager processDefinitionManager;

	@EJB
	LoomSecurityManager securityManager;

	@EJB
	private IdentityManager identityManager;

	//
	// CONSTRUCTION
	//

	public PDLUploadServletImpl()
	{

	}

	@Override
	public void doUpload(HttpServletRequest request, HttpServletResponse response)
	{
		// Make Authentication
		boolean authDone = makeAuthentication();
		if (authDone) {
			// Every item is uploaded with the request-level content_type attribute; an item's own
			// content type only decides whether the item is skipped.
			List<FileItem> listFileItems = (List<FileItem>) request.getAttribute("file_upload_list");
			String pdName = (String) request.getAttribute("pd_name");
			String fileContentType = (String) request.getAttribute("content_type");
			String comment = (String) request.getAttribute("comment");

			// A missing pd_name aborts the request before any file is processed.
			if (pdName == null) {
				logger.error("No process definition name specified");
				throw new LoomException("No process definition name specified");
			}
			List<ProcessDefinition> pdList = null;
			if (listFileItems != null) {
				for (FileItem item : listFileItems) {
					// skip files without content type
					if (item.getContentType() == null) {
						continue;
					}
					// The first failing item stops the loop; its error is logged and rethrown
					// wrapped in LoomException.
					try {
						InputStream inputStream = item.getInputStream();
						this.processDefinitionManager.uploadFileToProcessDefinition(pdName, item.getName(), item.getSize(), fileContentType, comment, inputStream);
					} catch (Exception e1) {
						logger.error(e1);
						throw new LoomException(e1);
					}
				}
			}
		} else {
			// Reached only when makeAuthentication caught an unexpected error and returned false.
			throw new LoomException("wrong user/pw");
		}
	}

	// Checks the role through identityManager.isUserInRole rather than through the user's role
	// list. getCurrentUser runs outside the try, so its exceptions propagate unwrapped. A missing
	// role throws LoomException; other errors inside the try are logged and return false, for
	// example a null user when the message is built.
	private boolean makeAuthentication() throws LoomException
	{
		User user = this.identityManager.getCurrentUser();
		try {
			if (!this.identityManager.isUserInRole("processdesigner")) {
				throw new LoomException(String.format("The user %s/%s hasn't role '%s' so you can't upload using this account", user.getClient().getName(), user.getName(), "processdesigner"));
			}

			return true;
		} catch (Exception e) {
			if (e instanceof LoomException) {
				throw (LoomException) e;
			}
			logger.warn("Failed to create principal", e);
			return false;
		}
	}

	// Same LDAP-then-hash check as the deployment bean's createIdentity, except that an unknown
	// login returns null instead of throwing.
	protected Principal createIdentity(final String username, final String password) throws Exception
	{
		Principal callerPrincipal = null;

		User user = this.securityManager.findUserByLoginName(username);
		if (user == null) {
			logger.error("There are no users for login " + username);
			return callerPrincipal;
		}
		ClientProfile clientProfile = user.getClient().getClientProfile();

		if ("LDAP".equalsIgnoreCase(clientProfile.getAuthentication())) {
			UserProfile userProfile = user.getUserProfile();
			userProfile.setPrincipalDNPrefix(clientProfile.getPrincipalDNPrefix());
			userProfile.setPrincipalDNSuffix(clientProfile.getPrincipalDNSuffix());

			// Ldap Authentification
			if (userProfile.getIgnoreLDAPAuthentification() == null || userProfile.getIgnoreLDAPAuthentification() == false) {
				logger.info("LDAP LOGIN");
				LoomLoginModule llm = new LoomLoginModule();
				Map<String, String> options = new HashMap<String, String>();
				options.put("principalClass", "");
				Map<String, String> sharedState = new HashMap<String, String>();
				sharedState.put("javax.security.auth.login.name", username);
				sharedState.put("javax.security.auth.login.password", password);
				llm.initialize(null, null, sharedState, options);
				if (llm.loginLDAP(clientProfile, userProfile, user.getName(), password, user)) {
					callerPrincipal = user; // Login succeed!
				}
			}
		}

		// user is non-null here and the class test always holds, so the hash check runs for every
		// user that was found. A match overrides a failed LDAP attempt.
		if (user != null && User.class.equals(User.class)) {
			// Database authentication
			boolean passCorrect = MD5Helper.getHash(password).equals(user.getPassword());
			if (passCorrect) {
				callerPrincipal = user; // Password correct.
			} else {
				logger.warn("Incorrect password");
			}
		}
		return callerPrincipal;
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
