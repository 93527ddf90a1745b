package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain stand-in for a CAS server (the sign-in service is not rebuilt): /login?service=..&username=..
 * signs the named user in without a password and redirects to the service with a service
 * ticket; /serviceValidate (CAS 2.0, as Cas20ServiceTicketValidator calls it) takes each
 * ticket once, for the service it was issued to. The base URL goes into the setting
 * login-provider-host.
 */
public class CasServer {

	private static Log logger = LogFactory.getLog(CasServer.class);
	private static final long TICKET_LIFETIME_MS = 5 * 60 * 1000L;

	static class Ticket {
		String user;
		String service;
		long expires;
	}

	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private HttpServer server;
	private String url;

	/** Starts on localhost; port 0 takes a free one. Returns the CAS base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				logger.warn("CAS stand-in: " + e, e);
				Http.send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
		logger.info("CAS stand-in at " + url);
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return url;
	}

	/** a service ticket for the user and service, as /login hands it out */
	public synchronized String issueTicket(String user, String service) {
		Ticket t = new Ticket();
		t.user = user;
		t.service = service;
		t.expires = System.currentTimeMillis() + TICKET_LIFETIME_MS;
		String id = "ST-" + UUID.randomUUID().toString().replace("-", "");
		tickets.put(id, t);
		return id;
	}

	private void handle(HttpExchange exchange) throws Exception {
		Map<String, String> q = Http.params(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/login")) {
			// renew and gateway are never read, so every call that names a user and a service gets
			// a ticket.
			String service = q.get("service");
			String user = q.get("username");
			if (service == null || user == null || user.isEmpty()) {
				Http.send(exchange, 400, "text/plain", "login needs the parameters service and username");
				return;
			}
			String ticket = issueTicket(user, service);
			exchange.getResponseHeaders().add("Location",
					service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, "UTF-8"));
			exchange.sendResponseHeaders(302, -1);
		} else if (path.endsWith("/serviceValidate") || path.endsWith("/proxyValidate")) {
			Ticket t;
			synchronized (this) {
				t = q.get("ticket") == null ? null : tickets.remove(q.get("ticket"));
			}
			String xml;
			// A missing ticket gives INVALID_TICKET and a missing service INVALID_SERVICE here;
			// the CAS protocol answers INVALID_REQUEST to both.
			if (t == null || t.expires < System.currentTimeMillis()) {
				xml = failure("INVALID_TICKET", "ticket " + q.get("ticket") + " not recognized");
			} else if (!t.service.equals(q.get("service"))) {
				xml = failure("INVALID_SERVICE", "ticket was issued for another service");
			} else {
				xml = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\"><cas:authenticationSuccess><cas:user>"
						+ Http.esc(t.user) + "</cas:user></cas:authenticationSuccess></cas:serviceResponse>";
			}
			Http.send(exchange, 200, "text/xml;charset=UTF-8", xml);
		} else {
			Http.send(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	private static String failure(String code, String message) {
		return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\"><cas:authenticationFailure code=\"" + code
				+ "\">" + Http.esc(message) + "</cas:authenticationFailure></cas:serviceResponse>";
	}

	/** Runs the stand-in: CasServer [port]. */
	public static void main(String[] args) throws Exception {
		System.out.println(new CasServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
