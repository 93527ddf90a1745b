package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain stand-in for the Signavio server's account endpoints (the service is not rebuilt):
 * POST /p/register (mode, serverSecurityId, firstname, lastname, mail, password) keeps the
 * account, POST /p/login (name, password, tokenonly) answers a token for a known account.
 * Its host:port goes into the setting signavio-server; with a security id given, register
 * refuses requests not carrying it.
 */
public class SignavioServer {

	private static Log logger = LogFactory.getLog(SignavioServer.class);

	private final String securityId;
	/** mail -> password */
	private final Map<String, String> accounts = new LinkedHashMap<String, String>();
	private final Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>();
	private HttpServer server;
	private String hostAndPort;

	public SignavioServer(String securityId) {
		this.securityId = securityId;
	}

	/** Starts on localhost; port 0 takes a free one. Returns host:port (the setting's form). */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/p/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				logger.warn("Signavio stand-in: " + e, e);
				Http.send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		hostAndPort = "localhost:" + server.getAddress().getPort();
		logger.info("Signavio stand-in at " + hostAndPort);
		return hostAndPort;
	}

	public void stop() {
		server.stop(0);
	}

	/** true when an account with that mail was registered */
	public synchronized boolean isRegistered(String mail) {
		return accounts.containsKey(mail);
	}

	private void handle(HttpExchange exchange) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod())) {
			Http.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> p = Http.params(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/p/register")) {
			String mail = p.get("mail");
			if (securityId != null && !securityId.equals(p.get("serverSecurityId"))) {
				Http.send(exchange, 403, "application/json", "{\"error\":\"wrong serverSecurityId\"}");
			} else if (mail == null || mail.isEmpty() || p.get("password") == null) {
				Http.send(exchange, 400, "application/json", "{\"error\":\"mail and password needed\"}");
			} else {
				synchronized (this) {
					if (accounts.containsKey(mail)) {
						Http.send(exchange, 409, "application/json", "{\"error\":\"already registered\"}");
						return;
					}
					accounts.put(mail, p.get("password"));
					profiles.put(mail, p);
				}
				Http.send(exchange, 200, "application/json", "{\"mail\":\"" + json(mail) + "\",\"firstname\":\""
						+ json(p.get("firstname")) + "\",\"lastname\":\"" + json(p.get("lastname")) + "\"}");
			}
		} else if (path.equals("/p/login")) {
			String stored;
			synchronized (this) {
				stored = accounts.get(p.get("name"));
			}
			if (stored == null || !stored.equals(p.get("password"))) {
				Http.send(exchange, 403, "text/plain", "login failed");
			} else {
				Http.send(exchange, 200, "text/plain", UUID.randomUUID().toString().replace("-", ""));
			}
		} else {
			Http.send(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	private static String json(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** Runs the stand-in: SignavioServer [port [serverSecurityId]]. */
	public static void main(String[] args) throws Exception {
		SignavioServer server = new SignavioServer(args.length > 1 ? args[1] : null);
		System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
