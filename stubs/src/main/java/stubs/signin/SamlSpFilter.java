package stubs.signin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plain stand-in for the SAML 2.0 service-provider side (PicketLink's SP, which needs the legacy
 * security subsystem that WildFly 26 refuses; the sign-in service is not rebuilt), mapped to /saml/*.
 * A request without an assertion in its session is redirected to the identity provider named by the
 * setting idp-url in ${jboss.server.config.dir}/saml-sp.properties with an AuthnRequest (HTTP-Redirect
 * binding, AssertionConsumerServiceURL = the request's URL, its query string as RelayState). The
 * SAMLResponse that comes back (redirected or posted) is read without any signature check: the
 * assertion's NameID and its attributes (name -> values, session attribute SESSION_ATTRIBUTE_MAP) go
 * into the session, and the browser is sent on to the requested URL, which is then handed on with the
 * NameID as user principal. No metadata, no logout. Its identity provider: stubs.signin.SamlIdpServer.
 */
public class SamlSpFilter implements Filter {

	private static final String NAME_ID = SamlSpFilter.class.getName() + ".NameID";
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String samlResponse = request.getParameter("SAMLResponse");
		if (samlResponse != null) {
			byte[] xml = Base64.getMimeDecoder().decode(samlResponse);
			Element assertion = parse("POST".equals(request.getMethod()) ? xml : inflate(xml));
			Map<String, List<Object>> attributes = new HashMap<String, List<Object>>();
			NodeList list = assertion.getElementsByTagNameNS(ASSERTION, "Attribute");
			for (int i = 0; i < list.getLength(); i++) {
				List<Object> values = new ArrayList<Object>();
				NodeList valueList = ((Element) list.item(i)).getElementsByTagNameNS(ASSERTION, "AttributeValue");
				for (int j = 0; j < valueList.getLength(); j++) {
					values.add(valueList.item(j).getTextContent());
				}
				attributes.put(((Element) list.item(i)).getAttribute("Name"), values);
			}
			HttpSession session = request.getSession();
			session.setAttribute(NAME_ID, assertion.getElementsByTagNameNS(ASSERTION, "NameID").item(0).getTextContent().trim());
			session.setAttribute("SESSION_ATTRIBUTE_MAP", attributes);
			String relayState = request.getParameter("RelayState");
			response.sendRedirect(request.getRequestURL() + (relayState == null || relayState.isEmpty() ? "" : "?" + relayState));
			return;
		}
		HttpSession session = request.getSession(false);
		String nameId = session == null ? null : (String) session.getAttribute(NAME_ID);
		if (nameId == null) {
			String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
					+ "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
					+ "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" AssertionConsumerServiceURL=\""
					+ request.getRequestURL().toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>";
			response.sendRedirect(idpUrl() + "?SAMLRequest="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(deflate(authnRequest.getBytes(StandardCharsets.UTF_8))), "UTF-8")
					+ (request.getQueryString() == null ? "" : "&RelayState=" + URLEncoder.encode(request.getQueryString(), "UTF-8")));
			return;
		}
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public Principal getUserPrincipal() {
				return () -> nameId;
			}
		}, response);
	}

	private static String idpUrl() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("jboss.server.config.dir"), "saml-sp.properties"))) {
			settings.load(in);
		}
		return settings.getProperty("idp-url");
	}

	private static Element parse(byte[] xml) throws ServletException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement()
					.getElementsByTagNameNS(ASSERTION, "Assertion").item(0);
		} catch (Exception e) {
			throw new ServletException("SAMLResponse not understood", e);
		}
	}

	private static byte[] deflate(byte[] raw) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
			deflater.write(raw);
		}
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] deflated) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}
}
