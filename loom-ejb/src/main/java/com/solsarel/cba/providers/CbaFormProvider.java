/*
 * Renders a form served by a remote SaaSTec web service and manages the sessions for it.
 * renderHtml checks the process instance's multi-access lock and opens a session through connect.
 * It then fetches the first "show" HTML through execute and wraps it in a form with hidden
 * session, servlet and locale inputs. connect builds a name=value&... parameter string from the
 * user, client, process target and request flags, and stores the returned session in two static
 * maps. The static port is created only by connect, so execute, actionhandler and decisionhandler
 * throw SecurityException until connect has run once in the JVM.
 */
package com.solsarel.cba.providers;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.SectionLock;
import com.solsarel.bpm.providers.ExternalFormProvider;
import com.solsarel.cba.Configuration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.JNDIHelper;

import de.belvivia.cbafacademanager.CbaFacadeManager;
import de.belvivia.cbafacademanager.CbaFacadeManager_Service;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

import saastec.saastecweb.SaaSTecException;
import saastec.saastecweb.SaaSTecWeb;
import saastec.saastecweb.SaaSTecWeb_Service;

public class CbaFormProvider extends ExternalFormProvider {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Keyed by "<userId>_" plus the node instance id, "pi_<piId>" or "no_pi_<definition name>", or
	 * just "<userId>_" in the ACM branch; each connect overwrites the entry, and nothing here
	 * removes entries.
	 */
	private static Map<String, String> sessionMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Holds each user's most recent session from any target; getSessionForUser and disconnect read
	 * only this map.
	 */
	private static Map<String, String> sessionMapUserOnly = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Shared by all instances and built on the first connect from the "cba-ws" property.
	 */
	private static SaaSTecWeb port = null;

	@Override
	public void renderHtml(HttpServletRequest request, HttpServletResponse response,
			IdentityManager identityManager, ExecutionContext executionContext, BPMEntity processTarget)
					throws Exception {
		response.setCharacterEncoding("UTF-8");
		String lockedBy = null;
		String multiAccessHtmlAttribute = null;
		Integer lockingStatus = null;
		// Only with a node instance: mark the form multiAccess, and if another user created the
		// SYS.MULTIACCESS lock, show that user and force status -2000 so the remote form opens
		// with that status.
		if (executionContext != null && executionContext.getNodeInstance() != null) {
			multiAccessHtmlAttribute = " multiAccess=\"auto\" ";
			Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
			SectionNodeMappingManager snmm = JNDIHelper.getJNDIObject(SectionNodeMappingManager.class, jndiContext);
			SectionLock lock = snmm.getLock("SYS.MULTIACCESS", executionContext.getProcessInstance().getId());
			User lockCreationUser = lock.getCreationUser();
			if (!lockCreationUser.getId().equals(identityManager.getCurrentUser().getId())) {
				lockedBy = lockCreationUser.getNamefirst() + " " + lockCreationUser.getNamelast() + " ("
						+ lockCreationUser.getName() + ")";
				lockingStatus = -2000;
			}
		}
		String html = "";
		String saastecSession = "";
		try {
			// A missing or non-"true" config, search or preview parameter parses as false.
			saastecSession = connect(processTarget, identityManager,
					Boolean.valueOf(Boolean.parseBoolean(request.getParameter("config"))), lockingStatus,
					Boolean.valueOf(Boolean.parseBoolean(request.getParameter("search"))),
					Boolean.valueOf(Boolean.parseBoolean(request.getParameter("preview"))),
					request.getParameter("pid"));
		} catch (SecurityException e) {
			// After any failure saastecSession stays empty, so the error text alone is written and
			// no form is built.
			html = "Current user has no email adress set - please contact support.";
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			html += e.getMessage();
		}
		if (StringUtils.isNotBlank(saastecSession)) {
			String htmlLockAttributes = "";
			if (lockedBy != null) {
				htmlLockAttributes = " lockedBy=\"" + StringEscapeUtils.escapeHtml(lockedBy) + "\" ";
			}
			html = execute(saastecSession, 0, 0, 0, "show", "", "", "");
			// Keeps the text after the first tab; with no tab, indexOf gives -1, so substring(0)
			// keeps the whole string.
			html = html.substring(
					html.indexOf("\t")
							+ 1);
			html = "<form class=\"disableTimInit cbaFrame\" initMethod=\"initCbaForm\" "
					+ multiAccessHtmlAttribute
					+ htmlLockAttributes
					+ ">\n"
					+ "<input type=\"hidden\" value=\""
					+ saastecSession
					+ "\" id=\"cbaSession\" />\n"
					+ "<input type=\"hidden\" value=\""
					+ Configuration.getPropertyValue("cba-servlet")
					+ "\" id=\"cbaServlet\" />\n"
					+ "<input type=\"hidden\" value=\""
					+ identityManager.getCurrentUser().getLocale().getLanguage()
					+ "\" id=\"cbaLocale\" />\n"
					+ "<div id=\"cba\" style=\"position:absolute;left:0px;top:0px;width:100%;height:100%\">"
					+ html
					+ "</div><iframe id=\"download\" style=\"display:none\"></iframe></form>";
		}
		response.getWriter().write(html);
		// The length is counted in UTF-8 bytes to match the encoding set at the top, not in
		// characters.
		response.setContentLength(html.getBytes(StandardCharsets.UTF_8).length);
	}

	public String connect(ExecutionContext executionContext, IdentityManager identityManager)
			throws SaaSTecException, MalformedURLException, SecurityException {
		// Targets the node instance if there is one, else the process definition, with config,
		// search and preview off and no forced status or pid.
		return connect(executionContext.getNodeInstance() != null
				? executionContext.getNodeInstance()
				: executionContext.getProcessDefinition(),
				identityManager, Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false), null);
	}

	/**
	 * Returns a remote session for the user and target. A null processTarget selects the ACM
	 * document view, which only resource managers may open.
	 */
	public String connect(BPMEntity processTarget, IdentityManager identityManager, Boolean config,
			Integer forceStatus, Boolean isSearchRequest, Boolean isPreviewRequest, String pid)
					throws SaaSTecException, MalformedURLException, SecurityException {
		logger.debug(String.format("connect to tss module via URL: %s",
				Configuration.getPropertyValue("cba-ws")));
		User currentUser = identityManager.getCurrentUser();
		// The email is sent as the user parameter, and renderHtml turns its absence into a
		// message.
		if (StringUtils.isBlank(currentUser.getEmail())) {
			throw new SecurityException("userHasNoEmailAddress");
		}
		if (port == null) {
			port = new SaaSTecWeb_Service(new URL(Configuration.getPropertyValue("cba-ws")),
					new QName("saastec/SaaSTecWeb",
							"SaaSTecWebService")).getPort(SaaSTecWeb.class);
		}
		String saastecSession = null;
		String mapKey = String.valueOf(currentUser.getId()) + "_";
		String parameters = "";
		String configFileName = "";
		String role = null;
		String clientId = currentUser.getClient().getId().toString();
		String clientName = currentUser.getClient().getName();
		// Unconfirmed users log in as the client's sys.starter account with the starter password
		// from DefaultConfiguration.
		if (currentUser.isConfirmed()) {
			parameters = "tim_service.user=" + clientName + "/" + currentUser.getName()
					+ "&tim_service.password=" + currentUser.getPassword();
		} else {
			parameters = "tim_service.user=" + clientName + "/sys.starter"
					+ "&tim_service.password=" + DefaultConfiguration.getPropertyValue("starter-user-password");
		}
		if (processTarget != null) {
			ProcessDefinition pd = null;
			ProcessInstance pi = null;
			NodeInstance ni = null;
			TaskInstance ti = null;
			// Unwraps a Hibernate proxy so the getClass checks below see the entity class and not
			// the proxy.
			processTarget = (BPMEntity) HibernateHelper.initProxy(processTarget);
			// Each level comes from the one below it or from processTarget itself. For a
			// ProcessInstance target, ti and ni stay null, pd is its definition and mapKey becomes
			// "<uid>_pi_<piId>".
			if (processTarget.getClass().isAssignableFrom(TaskInstance.class)) {
				ti = (TaskInstance) processTarget;
			}
			if (ti != null || processTarget.getClass().isAssignableFrom(NodeInstance.class)) {
				ni = ti != null ? ti.getNodeInstance() : (NodeInstance) processTarget;
			}
			if (ni != null || processTarget.getClass().isAssignableFrom(ProcessInstance.class)) {
				pi = ni != null ? ni.getProcessInstance() : (ProcessInstance) processTarget;
			}
			if (pi != null || processTarget.getClass().isAssignableFrom(ProcessDefinition.class)) {
				pd = pi != null ? pi.getProcessDefinition() : (ProcessDefinition) processTarget;
			}
			if (ni != null) {
				mapKey += ni.getId();
			} else if (pi != null) {
				mapKey += "pi_" + pi.getId();
			} else {
				mapKey += "no_pi_" + pd.getName();
			}
			configFileName = pd.getName();
			if (pd != null) {
				parameters += "&pdef_recid=" + pd.getId();
			}
			if (pi != null) {
				parameters += "&pid=" + pi.getId();
				parameters += "&pname=" + pi.getName();
				parameters += "&creator=" + pi.getCreationUser().getEmail();
				parameters += "&creator_recid=" + pi.getCreationUser().getId();
				parameters += "&creation_date=" + EntityHelper.simpleDateFormat.format(pi.getCreationTimeStamp().getTime());
			}
			int status = 0;
			// The first match decides, in this order: forced status, search -3, preview -2000,
			// task (0, or -1000 once ended), node (the node id), process instance (-1000 ended, -8
			// running), definition only -5. A running process instance with no flags thus sends
			// "&status=-8".
			if (forceStatus != null) {
				status = forceStatus;
			} else if (isSearchRequest) {
				status = -3;
			} else if (isPreviewRequest) {
				status = -2000;
			} else if (ti != null) {
				parameters += "&trans_recid=" + ti.getId();
				parameters += "&node_id=" + ni.getNode().getName();
				if (ti.hasEnded()) {
					status = -1000;
				}
			} else if (ni != null) {
				parameters += "&node_id=" + ni.getNode().getName();
				status = ni.getNode().getId().intValue();
			} else if (pi != null) {
				if (pi.hasEnded()) {
					status = -1000;
				} else {
					status = -8;
				}
			} else {
				status = -5;
				if (pid != null && StringUtils.isNumeric(pid)) {
					parameters += "&pid=" + pid;
				}
			}
			parameters += "&status=" + status;
			// The first role found wins, in the order expert, architect, designer,
			// processdesigner.
			if (identityManager.isUserInRole("smartform-expert")) {
				role = "smartform-expert";
			} else if (identityManager.isUserInRole("smartform-architect")) {
				role = "smartform-architect";
			} else if (identityManager.isUserInRole("smartform-designer")) {
				role = "smartform-designer";
			} else if (identityManager.isUserInRole("processdesigner")) {
				role = "processdesigner";
			}
		} else {
			configFileName = "ACM";
			// Client 1 is sent as comp_recid 0 and client "---" and uses the application-documents
			// interface; other clients use client-documents.
			if (configFileName.equalsIgnoreCase("ACM")) {
				if (!identityManager.isUserInRole("resource-manager")) {
					throw new SecurityException("no rights for user - not a resource-manager");
				}
				parameters += "&application=" + configFileName + "&filename=" + configFileName;
				if (currentUser.getClient().getId().equals(1l)) {
					clientId = "0";
					clientName = "---";
					parameters += "&interface=application-documents&interf_par=doctype_flag=wAcm|client=---";
				} else {
					parameters += "&interface=client-documents&interf_par=doctype_flag=waCm|application=TIM-Smartform";
				}
			}
		}
		parameters += "&comp_recid=" + clientId + "&client=" + clientName;
		// The sys.starter account sends no user email.
		if (!currentUser.getName().equalsIgnoreCase("sys.starter")) {
			parameters += "&user=" + currentUser.getEmail().toLowerCase();
		}
		parameters += "&utc-offset=" + currentUser.getUserProfile().getTimezoneOffset();
		if (role != null) {
			parameters += "&role=" + role;
		}
		// The config flag only takes effect when a role was found; the ACM branch never sets a
		// role, so config is always false there.
		if (role == null) {
			config = false;
		}
		parameters += "&config=" + config;
		// the password is masked before logging
		logger.debug(String.format("try connection with configFile %s, mapKey %s and parameters: %s", configFileName,
				mapKey, parameters.replaceAll("tim_service\\.password=[^&]*", "tim_service.password=***")));
		// The remote service receives mapKey as the session key, the config file name, the user's
		// language tag and the parameter string.
		saastecSession = port.connect(mapKey,
				configFileName,
				currentUser.getLocale().toLanguageTag(),
				parameters);
		// Both maps get the same session, so getSessionForUser later returns whichever target this
		// user connected to last.
		sessionMap.put(mapKey, saastecSession);
		sessionMapUserOnly.put(String.valueOf(currentUser.getId()), saastecSession);
		return sessionMap.get(mapKey);
	}

	/**
	 * Makes one facade request per call. It logs in with an existing SaaSTec session and a fixed
	 * de-DE locale, applies a client user-filter for acm_user_view, reads a value list with flags
	 * "i", then logs out.
	 */
	public String connectCBA(String session, String table, String attributes, String filter, String sort,
			User currentUser) throws SaaSTecException, MalformedURLException, SecurityException,
					de.belvivia.cbafacademanager.SaaSTecException {
		// The facade URL comes from "cba-ws" with "SaaSTecWeb" replaced by "CbaFacadeManager"; a
		// new service client is built on every call.
		CbaFacadeManager_Service cbas = new CbaFacadeManager_Service(
				new URL(
						Configuration.getPropertyValue("cba-ws")
								.replace("SaaSTecWeb", "CbaFacadeManager")),
				new QName("http://www.cba-facade.de/CbaFacadeManager", "SaaSTecServiceService"));
		CbaFacadeManager cbaPort = cbas.getPort(CbaFacadeManager.class);
		String saastecSession = cbaPort.login("sid=" + session + "&locale_id=de-DE&time_zone=");
		if ("acm_user_view".equalsIgnoreCase(table)) {
			cbaPort.executeFunction(saastecSession, "tim_identity", 0, "user-filter",
					"comp_recid=" + currentUser.getClient().getId(), "");
		}

		String result = cbaPort.valueList(saastecSession, table, filter, sort, attributes, "i");
		cbaPort.logout(saastecSession);
		return result;
	}

	public String getSessionForUser(String userId) {
		// Throws SecurityException if this user has not connected since the JVM started.
		if (!sessionMapUserOnly.containsKey(userId)) {
			throw new SecurityException("no user session found");
		}
		return sessionMapUserOnly.get(userId);
	}

	public void disconnect(String userId) {
		// Does nothing for an unknown user; the map entry stays in place after disconnecting.
		if (sessionMapUserOnly.containsKey(userId)) {
			port.disconnect(sessionMapUserOnly.get(userId));
		}
	}

	/**
	 * Runs a function on the remote form and returns its HTML, after undoing the service's escape
	 * codes and inserting the servlet URL.
	 */
	public String execute(String session_id, int interf_recid, int recid, int data_recid, String fct_id,
			String parameter, String flag, String ctrl_id) throws Exception {
		if (port == null) {
			throw new SecurityException();
		}
		if (ctrl_id == null) {
			// A null control id defaults to "saastec".
			ctrl_id = "saastec";
		}
		String html = port.execute(session_id, interf_recid, recid, data_recid, fct_id, parameter, flag,
				ctrl_id);

		// A "#-#-" prefix makes the session disconnect here, but the text is still unescaped and
		// returned to the caller.
		if (html.startsWith("#-#-")) {
			port.disconnect(session_id);
		}
		// Each code turns into the character written after it; the final step turns "\&" into "&".
		html = html.replace("&#046;", "&")
				.replace("&#015;", "\r")
				.replace("&#012;", "\n")
				.replace("&#010;", "\t")
				.replace("&#074;", "<")
				.replace("&#076;", ">")
				.replace("&#047;", "'")
				.replace("&#042;", "\"")
				.replace("&#046;", "&")
				.replace("\\&", "&");
		// "{servlet}" placeholders become the configured cba-servlet URL.
		html = html.replace("{servlet}", Configuration.getPropertyValue("cba-servlet"));
		return html;
	}

	/**
	 * Runs a remote action and then disconnects the session, so the session id cannot be used
	 * again afterwards.
	 */
	public void actionhandler(String session_id, String fct_id, String parameter) throws Exception {
		if (port == null) {
			throw new SecurityException();
		}
		port.actionHandler(session_id, fct_id, parameter);
		port.disconnect(session_id);
	}

	public String decisionhandler(String session_id, String fct_id, String parameter) throws Exception {
		if (port == null) {
			throw new SecurityException();
		}
		// The decision string comes from the remote service, and the session is disconnected
		// before it is returned.
		String decision = port.decisionHandler(session_id, fct_id, parameter);
		port.disconnect(session_id);
		return decision;
	}
}
