package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.servlet.saml.LoginServlet;
import com.solsarel.util.unittest.PrincipalImpl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.io.File;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSessionListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The SAML landing page (the IdP's attributes signed into the login form), and what web.xml registers
 * (the session listener, which only logs, has no other job to test).
 */
public class SessionJobsTest {

	@Test
	public void samlLandingPageCarriesTheAttributesAndTheirHashAndEndsTheSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("SESSION_ATTRIBUTE_MAP", Collections.singletonMap("mail", Arrays.<Object> asList("ann@example.org")));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/saml/LoginServlet");
		request.setSession(session);
		request.setUserPrincipal(new PrincipalImpl("ann"));
		request.setQueryString("task=7");
		MockHttpServletResponse response = new MockHttpServletResponse();

		new LoginServlet().service((javax.servlet.ServletRequest) request, response);

		String page = response.getContentAsString();
		assertTrue(page, page.contains("action=\"/loom-portal/Index.portal?task=7\"") && page.contains("name=\"ssoUserName\" value=\"ann\""));
		String details = field(page, "ssoDetails");
		assertEquals(new HashSet<String>(Arrays.asList("mail:ann@example.org", "Username:ann")),
				new HashSet<String>(Arrays.asList(new String(Base64.getDecoder().decode(details), StandardCharsets.UTF_8).split(";"))));
		assertEquals(DigestUtils.sha256Hex("ann" + "CHANGE_ME_SALT" + details), field(page, "ssoValidation"));
		assertTrue(session.isInvalid());
	}

	@Test
	public void webXmlNamesOnlyClassesOfTheirKindAmongThemTheSessionListener() throws Exception {
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList servlets = webXml.getElementsByTagName("servlet-class");
		for (int i = 0; i < servlets.getLength(); i++) {
			assertTrue(servlets.item(i).getTextContent(), HttpServlet.class.isAssignableFrom(Class.forName(servlets.item(i).getTextContent().trim())));
		}
		NodeList listeners = webXml.getElementsByTagName("listener-class");
		assertEquals(LoomHttpSessionListener.class.getName(), listeners.item(0).getTextContent().trim());
		assertTrue(HttpSessionListener.class.isAssignableFrom(LoomHttpSessionListener.class));
	}

	private static String field(String page, String name) {
		Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, matcher.find());
		return matcher.group(1);
	}
}
