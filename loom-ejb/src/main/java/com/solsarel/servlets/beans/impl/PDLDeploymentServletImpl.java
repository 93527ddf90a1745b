/*
 * Deploys process models uploaded through an HTTP request into the BPM engine, as a stateless bean
 * limited to the administrator, deployer and processdesigner roles. doDeploy reads the publish
 * flag and the comment, then checks the caller's roles in makeAuthentication. It then walks the
 * items in the request's file_upload_list attribute. Archives are classified as JPDL or BPMN by
 * scanning their zip entries and are passed to deployJpdlArchive or deployBpmnFile; plain XML goes
 * straight to the deployment manager. The first PNG or SVG upload is stored as the process image
 * of each deployed definition, and success messages are written to the response as each deployment
 * finishes.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.BPMDeploymentManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.security.LoomLoginModule;
import com.solsarel.security.beans.LoomSecurityManager;
import com.solsarel.servlets.beans.PDLDeploymentServlet;
import com.solsarel.util.SVGHelper;
import com.solsarel.util.security.MD5Helper;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Implementation of PDL deployment servlet.
 * 
 */
@Stateless
@SecurityDomain("loom")
@RolesAllowed({ "administrator", "deployer", "processdesigner" })
@Interceptors({ LicenseInterceptor.class })
public class PDLDeploymentServletImpl implements PDLDeploymentServlet
{
	private static final Log logger = LogFactory.getLog(PDLDeploymentServletImpl.class.getName());
	// Name of the request attribute, and of the fallback query parameter, that holds the publish
	// flag.
	private static final String strPUBLISH_PROCESS_AUTOMATICALLY = "publish";
	// Request attribute holding the deployment comment; it is read only as an attribute, never as
	// a query parameter.
	private static final String strCOMMENT = "comment";

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@EJB
	BPMDeploymentManager bpmDeploymentManager;

	@EJB
	ProcessDefinitionManager processDefinitionManager;

	@EJB
	LoomSecurityManager securityManager;

	@EJB
	private IdentityManager identityManager;

	@EJB
	private DocumentManager docManager;

	public HttpServlet httpServlet;

	//
	// CONSTRUCTION
	//

	public PDLDeploymentServletImpl()
	{

	}

	@Override
	public void doDeploy(HttpServletRequest request, HttpServletResponse response) throws LoomException
	{
		String publishAutomatically = (String) request.getAttribute(strPUBLISH_PROCESS_AUTOMATICALLY);
		logger.info("publish flag set by form: " + publishAutomatically);
		// A blank attribute falls back to the query parameter. If that is also absent, the value
		// stays null and the flag defaults to true below.
		if (StringUtils.isBlank(publishAutomatically)) {
			publishAutomatically = request.getParameter(strPUBLISH_PROCESS_AUTOMATICALLY);
			logger.info("publish flag set by GET: " + publishAutomatically);
		}
		// Example: with neither attribute nor parameter the flag is true; "false", or any text
		// other than a case-insensitive "true" such as "yes", gives false.
		boolean publishFlag = publishAutomatically != null ? Boolean.parseBoolean(publishAutomatically) : true;
		// Make Authentication
		boolean authDone = makeAuthentication(request, publishFlag);
		String comment = (String) request.getAttribute(strCOMMENT);
		if (authDone) {
			// noinspection unchecked
			List<FileItem> pdFiles = (List<FileItem>) request.getAttribute("file_upload_list");
			// Only the first item whose name ends in .png or .svg, case-insensitively, becomes the
			// process image; unnamed items are skipped.
			FileItem imgFile = null;
			if (pdFiles != null) {
				for (FileItem item : pdFiles) {
					if (item.getName() == null) continue;
					String fileName = item.getName().toLowerCase();
					if (fileName.endsWith(".png") || fileName.endsWith(".svg")) {
						imgFile = item;
						break;
					}
				}
			}

			// pd is set by the JPDL and BPMN-archive paths and is used only for the optional
			// archive copy further down.
			ProcessDefinition pd = null;
			List<ProcessDefinition> pdList = null;
			if (pdFiles != null) {
				for (int i = 0; i < pdFiles.size(); i++) {
					FileItem item = pdFiles.get(i);
					// skip files without content type
					if (item.getContentType() == null) {
						continue;
					}

					// skip svg images and unnamed items; the preview image is attached to the deployed process separately
					if ((item.getContentType().equalsIgnoreCase("image/svg+xml") || item.getContentType().equalsIgnoreCase(ContentType.APPLICATION_SVG_XML.getMimeType()))
							|| StringUtils.isBlank(item.getName())) {
						continue;
					}
					// Zip and generic binary uploads are classified by content. isJPDLArchive and
					// isBPMNArchive each read the item's stream from the start, and a .bpmn file
					// name marks a single BPMN file.
					if (item.getContentType().startsWith("application/x-zip") || item.getContentType().startsWith("application/zip")
							|| item.getContentType().startsWith("application/octet-stream")) {
						boolean isJpdl = false;
						boolean isBpmn = false;
						boolean isBpmnFile = false;
						try {
							isJpdl = isJPDLArchive(item);
							isBpmn = isBPMNArchive(item);
							isBpmnFile = item.getName().toLowerCase().endsWith(".bpmn");
						} catch (IOException ioEX) {
							logger.error("Error when trying to open process archive", ioEX);
							throw new LoomException(ioEX);
						}
						// An item that matches none of the formats aborts the whole request with a
						// LoomException.
						if (!isBpmn && !isJpdl && !isBpmnFile) {
							logger.error("Unknown Process Archive format " + item.getName());
							throw new LoomException("Unknown Process Archive format " + item.getName());
						}
						// The flags are checked independently, so an archive named .bpmn that also
						// contains processdefinition.xml is deployed both as JPDL and as a BPMN
						// file.
						if (isJpdl) {
							pd = deployJpdlArchive(response, item, imgFile, publishFlag, comment);
						}
						if (isBpmn) {
							pdList = deployBpmnFile(response, item, imgFile, true, publishFlag, comment);
							// For an archive with several processes, only the first definition
							// names the saved copy.
							pd = pdList.size() > 0 ? pdList.get(0) : null;
						}
						if (isBpmnFile) {
							pdList = deployBpmnFile(response, item, imgFile, false, publishFlag, comment);
						}
						// optionally keep a copy of the uploaded archive
						try {
							// The copy is made only when the save-process-archive property parses
							// as true and a definition was deployed. The directory comes from the
							// iotemp property, or else from the JVM temp directory.
							String strArchive = DefaultConfiguration.getPropertyValue("save-process-archive");
							if (pd != null && strArchive != null && Boolean.valueOf(strArchive) != null && Boolean.parseBoolean(strArchive)) {
								// get save path
								String path2Save = DefaultConfiguration.getPropertyValue("iotemp");
								if (StringUtils.isBlank(path2Save)) {
									path2Save = System.getProperty("java.io.tmpdir");// unix: /tmp
								}
								// construct filename
								String name = pd.getName();
								int version = pd.getVersion();
								// Example: iotemp "/data/tmp/", definition "Order", version 3
								// gives "/data/tmp/pd_Order_3.zip". The path is concatenated
								// directly, so the configured directory needs its trailing
								// separator.
								String strFileName = path2Save + "pd_" + name + "_" + version + ".zip";
								item.write(new File(strFileName));
								logger.warn("PD written to: " + strFileName);
							}
						} catch (Exception e1) {
							logger.error(e1);
						}
					} else if ((item.getContentType().startsWith("application/octet-stream") && item.getName().endsWith(".bpmn")) || item.getContentType().startsWith("text/xml")) {
						try {
							if (item.getName().endsWith(".bpmn")) {
								deployBpmnFile(response, item, imgFile, false, publishFlag, comment);
							} else {
								this.bpmDeploymentManager.deployFromJPDL(IOUtils.toString(item.getInputStream()));
							}
						} catch (IOException e) {
							logger.info("Failed to convert Stream to String", e);
						}
						logger.info("ProcessDefinition deployed by http parameter!");
					} else {
						logger.info("No File uploaded");
					}
				}
			}
		} else {
			// Reached only when makeAuthentication caught an unexpected error and returned false.
			throw new LoomException("wrong user/pw");
		}
	}

	// ~ Methods (private)
	// ////////////////////////////////////////////////////////////////

	private ProcessDefinition deployJpdlArchive(HttpServletResponse response, FileItem pdItem, FileItem imgItem, boolean publishAutomaticallyFlag, String comment)
	{
		// Deploys the archive stream through the modeler path, writes the success message to the
		// response, and stores the image as processimage.<ext> in the definition's parent folder.
		// Every failure is rethrown as LoomException carrying the original message.
		try {
			ProcessDefinition pd = this.bpmDeploymentManager.deployFromModeler(pdItem.getInputStream(), publishAutomaticallyFlag, comment);
			String logMsg = "Processdefinition " + pd.getName() + " successfull deployed";
			response.getOutputStream().write(logMsg.getBytes());
			logger.info(logMsg + " (from modeler)");
			if (imgItem != null) {
				String fileExtension = FilenameUtils.getExtension(imgItem.getName());

				byte[] imgData = imgItem.get();
				// Example: an image named model.SVG has extension SVG, which matches
				// case-insensitively, so SVGHelper adds a view box and the file is stored as
				// processimage.SVG.
				if (fileExtension.equalsIgnoreCase("svg")) imgData = SVGHelper.addViewBoxAndGetBytesOfSVG(imgItem);

				this.docManager.createDocument(pd.getParentFolder().getId(), imgData, "processimage." + fileExtension, imgItem.getContentType(), "signavio png deployed", BlobDocument.class);
			}
			return pd;
		} catch (Exception e) {
			throw new LoomException(e.getMessage(), e);
		}
	}

	// Deploys one BPMN file, or a whole archive when isArchive is true, and returns the merged
	// definitions in the order the engine reported them. An empty result raises GenericException,
	// which, like every other failure, is rethrown as LoomException.
	private List<ProcessDefinition> deployBpmnFile(HttpServletResponse response, FileItem pdItem, FileItem imgItem, boolean isArchive, boolean publishAutomaticallyFlag, String comment)
	{
		try {
			StringBuilder sb = new StringBuilder();
			List<ProcessDefinition> result = new ArrayList<ProcessDefinition>();

			List<ProcessDefinition> pdList = this.bpmDeploymentManager.deployBPMNFromModeler(pdItem.getInputStream(), isArchive, publishAutomaticallyFlag, comment);
			if (pdList.isEmpty()) {
				throw new GenericException("msgEmptyProcessModel");
			}
			for (ProcessDefinition pd : pdList) {
				String logMsg = null;
				if (pd.getModeller().equalsIgnoreCase("iGrafx")) {
					logMsg = "Processdefinition " + pd.getName() + " successfully deployed";
				} else {
					logMsg = "Processdefinition " + pd.getName() + " successfull deployed";
				}
				// Each definition gets its own response line; the log text is collected in sb and
				// written once after the loop.
				response.getOutputStream().write((logMsg + "\n").getBytes());
				sb.append(logMsg + " (from modeler)\n");
				if (imgItem != null) {
					String fileExtension = FilenameUtils.getExtension(imgItem.getName());

					byte[] imgData = imgItem.get();
					if (fileExtension.equalsIgnoreCase("svg")) imgData = SVGHelper.addViewBoxAndGetBytesOfSVG(imgItem);

					// The same image is stored once for each deployed definition, in that
					// definition's own parent folder.
					this.docManager.createDocument(pd.getParentFolder().getId(), imgData, "processimage." + fileExtension, imgItem.getContentType(), "signavio png deployed", BlobDocument.class);

					// Definitions from the signavio modeller that received an SVG or PNG image are
					// relabelled BPMN before the merge.
					if ("signavio".equalsIgnoreCase(pd.getModeller()) && (fileExtension.equalsIgnoreCase("svg") || fileExtension.equalsIgnoreCase("png"))) {
						pd.setModeller("BPMN");
					}
				}
				// merge returns the managed instance, so the returned list holds the copies that
				// carry the modeller change.
				result.add(this.entityManager.merge(pd));
			}
			logger.info(sb.toString());
			return result;
		} catch (Exception e) {
			throw new LoomException(e.getMessage(), e);
		}
	}

	// Matches the current user's roles to the action: publishing needs deployer, and deploying
	// without publishing needs processdesigner. Example: with publishFlag true and a user holding
	// only processdesigner, deployerRequired is set and a LoomException is thrown. Role failures
	// are rethrown as they are; any other error, such as a missing current user, is logged and
	// yields false.
	private boolean makeAuthentication(HttpServletRequest request, boolean publishFlag) throws LoomException
	{
		try {
			Role processDesignerRole = IdentityHelper.getRoleByName("processdesigner", this.identityManager, this.entityManager);
			Role processDeployerRole = IdentityHelper.getRoleByName("deployer", this.identityManager, this.entityManager);

			User user = this.identityManager.getCurrentUser();
			boolean designerRequired = !publishFlag && !user.getRoles().contains(processDesignerRole);
			boolean deployerRequired = publishFlag && !user.getRoles().contains(processDeployerRole);
			if (designerRequired || deployerRequired) {
				throw new LoomException(String.format("The user %s/%s hasn't the Role %s %s  - action forbidden!", user.getClient().getName(), user.getName(),
						designerRequired ? "processdesigner to acccess process repository / " : "", deployerRequired ? "deployer to publish this process to engine" : ""));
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

	// Scans the zip entries in order and decides at the first entry that is either
	// processdefinition.xml (false) or a name ending in .bpmn (true). A stream whose entries match
	// neither gives false.
	protected boolean isBPMNArchive(FileItem fileItem) throws IOException
	{
		ZipInputStream zipInputStream = new ZipInputStream(fileItem.getInputStream());
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			String entryName = zipEntry.getName();
			if (entryName.equals("processdefinition.xml")) return false;
			if (entryName.endsWith(".bpmn")) return true;
			zipEntry = zipInputStream.getNextEntry();
		}
		return false;
	}

	// Same scan as isBPMNArchive with the results swapped, so for a given archive at most one of
	// the two returns true.
	protected boolean isJPDLArchive(FileItem fileItem) throws IOException
	{
		ZipInputStream zipInputStream = new ZipInputStream(fileItem.getInputStream());
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			String entryName = zipEntry.getName();
			if (entryName.equals("processdefinition.xml")) return true;
			if (entryName.endsWith(".bpmn")) return false;
			zipEntry = zipInputStream.getNextEntry();
		}
		return false;
	}

	// Looks up the User for a login name and returns it as the principal when LDAP or the stored
	// password hash accepts the password; otherwise returns null. An unknown login throws
	// LoomException.
	protected Principal createIdentity(final String username, final String password) throws Exception
	{
		Principal callerPrincipal = null;

		User user = this.securityManager.findUserByLoginName(username);
		if (user == null) {
			logger.error("There are no users for login " + username);
			throw new LoomException("There are no users for login " + username);
		}
		ClientProfile clientProfile = user.getClient().getClientProfile();

		if ("LDAP".equalsIgnoreCase(clientProfile.getAuthentication())) {
			UserProfile userProfile = user.getUserProfile();
			// The client's DN prefix and suffix are copied onto the user profile before loginLDAP
			// receives it.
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

		// This condition always holds, so the hash comparison runs for every user. A match sets
		// the principal even when LDAP rejected the login, and a mismatch keeps an earlier LDAP
		// success.
		if (User.class.equals(User.class)) {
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
