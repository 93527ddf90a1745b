/*
 * Keeps no sign-in session between requests: every AuthnRequest signs a user in anew without any
 * prompt, and only the /idp/sso context exists, with no logout endpoint, unlike a SAML identity
 * provider, which keeps a session for single sign-on.
 */
package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plain stand-in for a SAML 2.0 identity provider (the sign-in service is not rebuilt): takes
 * an AuthnRequest at /idp/sso (HTTP-Redirect or HTTP-POST binding), signs the user named by
 * the parameter username (else the default user) in without a password, and answers with an
 * auto-submitting form that posts an unsigned SAML Response with one assertion (NameID =
 * user, plus the given attributes) to the requester's AssertionConsumerServiceURL, or, when
 * the AuthnRequest's ProtocolBinding is HTTP-Redirect, with a redirect there that carries the
 * response deflated in its query. The service provider must accept unsigned responses.
 */
public class SamlIdpServer {

	private static Log logger = LogFactory.getLog(SamlIdpServer.class);
	private static final long VALIDITY_MS = 5 * 60 * 1000L;
	private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

	private final String defaultUser;
	private final Map<String, String> attributes;
	private HttpServer server;
	private String url;

	/** @param attributes added to every assertion (name -> value) */
	public SamlIdpServer(String defaultUser, Map<String, String> attributes) {
		this.defaultUser = defaultUser;
		this.attributes = attributes == null ? new LinkedHashMap<String, String>() : attributes;
	}

	/** Starts on localhost; port 0 takes a free one. Returns the SSO endpoint URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/idp/sso", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				logger.warn("SAML IdP stand-in: " + e, e);
				Http.send(exchange, 400, "text/plain", "SAML request not understood: " + e.getMessage());
			} finally {
				exchange.close();
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/idp/sso";
		logger.info("SAML IdP stand-in at " + url);
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return url;
	}

	private void handle(HttpExchange exchange) throws Exception {
		Map<String, String> p = Http.params(exchange);
		String encoded = p.get("SAMLRequest");
		String user = p.get("username") != null && !p.get("username").isEmpty() ? p.get("username") : defaultUser;
		if (encoded == null || user == null) {
			Http.send(exchange, 400, "text/plain", "needs SAMLRequest and a username");
			return;
		}
		byte[] raw = Base64.getMimeDecoder().decode(encoded);
		if (!"POST".equals(exchange.getRequestMethod())) {
			raw = inflate(raw);
		}
		Element request = parse(raw).getDocumentElement();
		// The consumer URL is used as the request sends it, with no check against known service
		// providers, which a SAML identity provider makes before answering.
		String acs = request.getAttribute("AssertionConsumerServiceURL");
		if (acs.isEmpty()) {
			Http.send(exchange, 400, "text/plain", "AuthnRequest without AssertionConsumerServiceURL");
			return;
		}
		// IsPassive, ForceAuthn and NameIDPolicy of the request are not read here; the NameID
		// format is always unspecified, whatever the request asks for.
		String response = response(user, request.getAttribute("ID"), acs, text(request, "Issuer"));
		String relayState = p.get("RelayState");
		if (REDIRECT_BINDING.equals(request.getAttribute("ProtocolBinding"))) {
			exchange.getResponseHeaders().set("Location", acs + (acs.contains("?") ? "&" : "?") + "SAMLResponse="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(deflate(response.getBytes(StandardCharsets.UTF_8))), "UTF-8")
					+ (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, "UTF-8")));
			Http.send(exchange, 302, "text/plain", "");
			return;
		}
		String form = "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
				+ Http.esc(acs) + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\""
				+ Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)) + "\"/>"
				+ (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + Http.esc(relayState) + "\"/>")
				+ "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>";
		Http.send(exchange, 200, "text/html;charset=UTF-8", form);
	}

	/** the SAML Response for the user, answering the request with that ID */
	String response(String user, String inResponseTo, String acs, String audience) {
		Date now = new Date();
		String issueInstant = time(now);
		String notOnOrAfter = time(new Date(now.getTime() + VALIDITY_MS));
		String issuer = "<saml:Issuer>" + Http.esc(url) + "</saml:Issuer>";
		String irt = inResponseTo == null || inResponseTo.isEmpty() ? "" : " InResponseTo=\"" + Http.esc(inResponseTo) + "\"";
		StringBuilder attrs = new StringBuilder();
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			attrs.append("<saml:Attribute Name=\"").append(Http.esc(a.getKey())).append("\"><saml:AttributeValue>")
					.append(Http.esc(a.getValue())).append("</saml:AttributeValue></saml:Attribute>");
		}
		return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant + "\" Destination=\""
				+ Http.esc(acs) + "\"" + irt + ">" + issuer
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant + "\">" + issuer
				+ "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + Http.esc(user)
				+ "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
				+ "<saml:SubjectConfirmationData" + irt + " NotOnOrAfter=\"" + notOnOrAfter + "\" Recipient=\"" + Http.esc(acs)
				+ "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + issueInstant + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
				+ (audience == null || audience.isEmpty() ? "" : "<saml:AudienceRestriction><saml:Audience>" + Http.esc(audience)
						+ "</saml:Audience></saml:AudienceRestriction>")
				+ "</saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + issueInstant + "\" SessionIndex=\"_"
				+ UUID.randomUUID() + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
				+ "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml:AuthnContextClassRef></saml:AuthnContext>"
				+ "</saml:AuthnStatement>" + (attrs.length() == 0 ? "" : "<saml:AttributeStatement>" + attrs + "</saml:AttributeStatement>")
				+ "</saml:Assertion></samlp:Response>";
	}

	private static byte[] inflate(byte[] deflated) throws IOException {
		InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] deflate(byte[] raw) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
			deflater.write(raw);
		}
		return out.toByteArray();
	}

	private static org.w3c.dom.Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String text(Element parent, String localName) {
		NodeList l = parent.getElementsByTagNameNS("*", localName);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	private static String time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** Runs the stand-in: SamlIdpServer [port [defaultUser [attribute=value ...]]]. */
	public static void main(String[] args) throws Exception {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				attributes.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		SamlIdpServer server = new SamlIdpServer(args.length > 1 ? args[1] : null, attributes);
		System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
