package stubs.cba;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.jws.WebService;

import saastec.saastecweb.SaaSTecException;
import saastec.saastecweb.SaaSTecWeb;

/**
 * Stand-in for the outside SaaSTec form server (service SaaSTecWebService): a session holds the form's
 * configuration file and field values (from the connect parameters but the tim_service.* credentials,
 * and later saves); "show" renders them
 * as an HTML form, "close" ends the form. The decision handler keeps the status and version per
 * configuration file ("config-status", "config-new").
 */
@WebService(serviceName = "SaaSTecWebService", portName = "SaaSTecWebPort", targetNamespace = "saastec/SaaSTecWeb",
		endpointInterface = "saastec.saastecweb.SaaSTecWeb")
public class SaaSTecWebEndpoint implements SaaSTecWeb {

	static class FormSession {
		String mapKey;
		String configFile;
		String locale;
		Map<String, String> data = new LinkedHashMap<String, String>();
	}

	private final Map<String, FormSession> sessions = new HashMap<String, FormSession>();
	private final Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();

	private FormSession session(String sid) throws SaaSTecException {
		FormSession session = sessions.get(sid);
		if (session == null) {
			throw new SaaSTecException("invalid session: " + sid);
		}
		return session;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public synchronized String connect(String mapKey, String configFile, String localeTag, String params)
			throws SaaSTecException {
		if (configFile == null) {
			throw new SaaSTecException("no configuration file");
		}
		FormSession session = new FormSession();
		session.mapKey = mapKey;
		session.configFile = configFile;
		session.locale = localeTag;
		session.data.putAll(CbaFacadeEndpoint.parse(params));
		// the service credentials are no form fields
		session.data.keySet().removeIf(key -> key.startsWith("tim_service."));
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, session);
		return sid;
	}

	@Override
	public synchronized void disconnect(String sid) {
		sessions.remove(sid);
	}

	/**
	 * connect (with parameter filename=...) opens a session and answers its id; show answers
	 * "status TAB html"; save takes "name=value&amp;..." into the session; exec-tree answers the fields as
	 * an HTML list after a CR; close answers "#-#-" so that the caller disconnects.
	 */
	@Override
	public synchronized String execute(String sid, int interfRecid, int recid, int dataRecid, String fctId,
			String param, String flag, String ctrlId) throws SaaSTecException {
		if ("connect".equals(fctId)) {
			Map<String, String> parameters = CbaFacadeEndpoint.parse(param);
			return connect(ctrlId, parameters.get("filename"), parameters.get("locale"), param);
		}
		FormSession session = session(sid);
		if ("show".equals(fctId)) {
			StringBuilder html = new StringBuilder("<div class=\"saastec\" data-config=\"")
					.append(escape(session.configFile)).append("\" data-recid=\"").append(recid).append("\">");
			for (Map.Entry<String, String> field : session.data.entrySet()) {
				html.append("<label>").append(escape(field.getKey())).append("</label><input name=\"")
						.append(escape(field.getKey())).append("\" value=\"").append(escape(field.getValue()))
						.append("\"/>");
			}
			return "0\t" + html.append("</div>");
		} else if ("save".equals(fctId)) {
			session.data.putAll(CbaFacadeEndpoint.parse(param));
			return "0\tsaved " + session.data.size() + " fields";
		} else if ("exec-tree".equals(fctId)) {
			StringBuilder html = new StringBuilder("0\r<ul id=\"").append(escape(String.valueOf(ctrlId))).append("\">");
			for (Map.Entry<String, String> field : session.data.entrySet()) {
				html.append("<li>").append(escape(field.getKey())).append(": ").append(escape(field.getValue()))
						.append("</li>");
			}
			return html.append("</ul>").toString();
		} else if ("close".equals(fctId)) {
			return "#-#-" + session.configFile;
		}
		throw new SaaSTecException("unknown function " + fctId);
	}

	/** set takes "name=value&amp;..." into the session's fields. */
	@Override
	public synchronized void actionHandler(String sid, String fct, String param) throws SaaSTecException {
		FormSession session = session(sid);
		if (!"set".equals(fct)) {
			throw new SaaSTecException("unknown action " + fct);
		}
		session.data.putAll(CbaFacadeEndpoint.parse(param));
	}

	/**
	 * config-status records status and version of configuration file "filename" and answers the status;
	 * config-new copies old_version's status to new_version and answers the new version.
	 */
	@Override
	public synchronized String decisionHandler(String sid, String fct, String param) throws SaaSTecException {
		session(sid);
		Map<String, String> parameters = CbaFacadeEndpoint.parse(param);
		String filename = parameters.get("filename");
		if (filename == null) {
			throw new SaaSTecException("no filename");
		}
		Map<String, String> versions = configs.get(filename);
		if (versions == null) {
			versions = new HashMap<String, String>();
			configs.put(filename, versions);
		}
		if ("config-status".equals(fct)) {
			versions.put(parameters.get("version"), parameters.get("status"));
			return parameters.get("status");
		} else if ("config-new".equals(fct)) {
			if (!versions.containsKey(parameters.get("old_version"))) {
				throw new SaaSTecException("no version " + parameters.get("old_version") + " of " + filename);
			}
			versions.put(parameters.get("new_version"), versions.get(parameters.get("old_version")));
			return parameters.get("new_version");
		}
		throw new SaaSTecException("unknown decision " + fct);
	}
}
