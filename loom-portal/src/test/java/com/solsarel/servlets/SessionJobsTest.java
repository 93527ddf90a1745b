/*
 * Tests drive LoginServlet with Spring mock requests, sessions and responses, and check the hidden
 * login form it renders. In the first test the IdP attributes are placed straight in the session.
 * In the second they arrive through full sign-ins: signIn writes saml-sp.properties into a
 * temporary config dir, passes the request through SamlSpFilter, follows the IdP server's 302 and
 * replays the original URL on the same session. The third test parses web.xml and loads every
 * class it names. field pulls a hidden input's value out of the page, so most assertions run on
 * raw HTML.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.servlet.saml.LoginServlet;
import com.solsarel.util.unittest.PrincipalImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.io.File;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSessionListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import stubs.signin.SamlIdpServer;
import stubs.signin.SamlSpFilter;

/**
 * The SAML landing page (the IdP's attributes signed into the login form, also signed in through the SAML
 * stand-ins), and what web.xml registers (the session listener, which only logs, has no other job to test).
 */
public class SessionJobsTest {

	@Test
	public void samlLandingPageCarriesTheAttributesAndTheirHashAndEndsTheSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// Values are lists, and the servlet turns each entry into a name:value pair inside
		// ssoDetails.
		session.setAttribute("SESSION_ATTRIBUTE_MAP", Collections.singletonMap("mail", Arrays.<Object> asList("ann@example.org")));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/saml/LoginServlet");
		request.setSession(session);
		request.setUserPrincipal(new PrincipalImpl("ann"));
		// The query string must reappear after Index.portal in the form action.
		request.setQueryString("task=7");
		MockHttpServletResponse response = new MockHttpServletResponse();

		// The cast selects the public service(ServletRequest, ServletResponse) overload, because
		// the HttpServletRequest overload is protected in HttpServlet.
		new LoginServlet().service((javax.servlet.ServletRequest) request, response);

		String page = response.getContentAsString();
		assertTrue(page, page.contains("action=\"/loom-portal/Index.portal?task=7\"") && page.contains("name=\"ssoUserName\" value=\"ann\""));
		String details = field(page, "ssoDetails");
		// The pairs are compared as sets, so their order in the decoded details does not matter. A
		// Username pair is always added next to the IdP attributes.
		assertEquals(new HashSet<String>(Arrays.asList("mail:ann@example.org", "Username:ann")),
				new HashSet<String>(Arrays.asList(new String(Base64.getDecoder().decode(details), StandardCharsets.UTF_8).split(";"))));
		// The hash covers the user name, the fixed salt and the still-encoded Base64 details, in
		// that order.
		assertEquals(DigestUtils.sha256Hex("ann" + "CHANGE_ME_SALT" + details), field(page, "ssoValidation"));
		// Rendering the page must also invalidate the session.
		assertTrue(session.isInvalid());
	}

	@Test
	public void samlSignInThroughTheServiceProviderAndIdpStandInsGivesEachUserHisLandingPage() throws Exception {
		SamlIdpServer annIdp = new SamlIdpServer("ann", Collections.singletonMap("mail", "ann@example.org"));
		SamlIdpServer bobIdp = new SamlIdpServer("bob", Collections.singletonMap("department", "sales"));
		// The old value is kept for the finally block, because signIn writes its properties file
		// into this directory and system properties outlive the test.
		String configDir = System.getProperty("jboss.server.config.dir");
		System.setProperty("jboss.server.config.dir", Files.createTempDirectory("saml").toString());
		try {
			// start(0) returns the URL that signIn writes as idp-url, so each sign-in goes to the
			// IdP given.
			String page = signIn(annIdp.start(0), "task=7").getContentAsString();
			assertTrue(page, page.contains("action=\"/loom-portal/Index.portal?task=7\""));
			assertLandingPage(page, "ann", "mail:ann@example.org");
			// A null query gives a URL with no '?', and the page must still carry the second IdP's
			// attribute.
			assertLandingPage(signIn(bobIdp.start(0), null).getContentAsString(), "bob", "department:sales");
			// With action=register the servlet redirects to registration carrying the username
			// instead of rendering the form. getUrl is used because this IdP is already running.
			assertEquals("/loom-portal/registration.htm?username=ann", signIn(annIdp.getUrl(), "action=register").getRedirectedUrl());
		} finally {
			// Both servers are stopped even when an assertion fails, so none is left listening.
			annIdp.stop();
			bobIdp.stop();
			if (configDir == null) {
				System.clearProperty("jboss.server.config.dir");
			} else {
				System.setProperty("jboss.server.config.dir", configDir);
			}
		}
	}

	/** GET saml/LoginServlet as a browser: through web.xml's SamlSpFilter to the IdP, back with its SAMLResponse, on to the page */
	private static MockHttpServletResponse signIn(String idpUrl, String query) throws Exception {
		// The file is rewritten on each call and holds only the idp-url key.
		Files.write(Paths.get(System.getProperty("jboss.server.config.dir"), "saml-sp.properties"), ("idp-url=" + idpUrl).getBytes(StandardCharsets.UTF_8));
		MockHttpSession session = new MockHttpSession();
		String url = "http://localhost/loom-portal/saml/LoginServlet" + (query == null ? "" : "?" + query);
		// First pass: the session holds no sign-in yet, so the filter answers with a redirect to
		// the IdP.
		String toIdp = throughFilter(url, session).getRedirectedUrl();
		HttpURLConnection idp = (HttpURLConnection) new URL(toIdp).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read here.
		idp.setInstanceFollowRedirects(false);
		assertEquals(302, idp.getResponseCode());
		// Second pass on the same session: the filter takes the IdP's answer and must send the
		// browser back to the exact original URL.
		assertEquals(url, throughFilter(idp.getHeaderField("Location"), session).getRedirectedUrl());
		// Third pass: the signed-in session now reaches LoginServlet, which renders the page.
		return throughFilter(url, session);
	}

	private static MockHttpServletResponse throughFilter(String url, MockHttpSession session) throws Exception {
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(url).build();
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri.getPath());
		request.setQueryString(uri.getQuery());
		// build() keeps parameter values as written in the URL, so each one is decoded here. Only
		// the first value of a repeated parameter is added.
		for (Map.Entry<String, List<String>> parameter : uri.getQueryParams().entrySet()) {
			request.addParameter(parameter.getKey(), URLDecoder.decode(parameter.getValue().get(0), "UTF-8"));
		}
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The chain runs SamlSpFilter first and LoginServlet last.
		new MockFilterChain(new LoginServlet(), new SamlSpFilter()).doFilter(request, response);
		return response;
	}

	private static void assertLandingPage(String page, String user, String attribute) {
		assertTrue(page, page.contains("name=\"ssoUserName\" value=\"" + user + "\""));
		String details = field(page, "ssoDetails");
		assertEquals(new HashSet<String>(Arrays.asList(attribute, "Username:" + user)),
				new HashSet<String>(Arrays.asList(new String(Base64.getDecoder().decode(details), StandardCharsets.UTF_8).split(";"))));
		assertEquals(DigestUtils.sha256Hex(user + "CHANGE_ME_SALT" + details), field(page, "ssoValidation"));
	}

	@Test
	public void webXmlNamesOnlyClassesOfTheirKindAmongThemTheSessionListener() throws Exception {
		// The path is relative, so the test must run from the module directory.
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList servlets = webXml.getElementsByTagName("servlet-class");
		for (int i = 0; i < servlets.getLength(); i++) {
			// Class.forName throws for a name that cannot be loaded, which fails the test as well.
			assertTrue(servlets.item(i).getTextContent(), HttpServlet.class.isAssignableFrom(Class.forName(servlets.item(i).getTextContent().trim())));
		}
		NodeList listeners = webXml.getElementsByTagName("listener-class");
		// Only the first listener-class entry is checked.
		assertEquals(LoomHttpSessionListener.class.getName(), listeners.item(0).getTextContent().trim());
		assertTrue(HttpSessionListener.class.isAssignableFrom(LoomHttpSessionListener.class));
	}

	private static String field(String page, String name) {
		// The name attribute must come right before value, and the captured value ends at the
		// first double quote.
		Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, matcher.find());
		return matcher.group(1);
	}
}
