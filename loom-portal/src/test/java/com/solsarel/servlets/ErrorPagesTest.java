/*
 * Calls ErrorServlet and AuthErrorServlet directly with requests carrying the javax.servlet.error
 * attributes a container sets on an error dispatch. ErrorServlet must put the code and message
 * into a json header and into the page. AuthErrorServlet must answer 400 when the 401 request
 * carried credentials and 200 when it didn't.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovia.servlets.AuthErrorServlet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ErrorPagesTest {

	@Test
	public void errorPageNamesTheCodeInItsPageAndJsonHeader() throws Exception {
		MockHttpServletRequest request = error(404, "Not Found");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ErrorServlet().doGet(request, response);

		// The header uses single-quoted notation, not strict JSON, and the exact string is
		// compared.
		assertEquals("{errorcode:'404',message:'Not Found'}", response.getHeader("json"));
		assertTrue(response.getContentAsString().contains("HTTP-Error-Code: 404"));
	}

	@Test
	public void errorWithoutMessageStillGetsItsPageAndJsonHeader() throws Exception {
		// Undertow passes no message where the older containers passed ""
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ErrorServlet().doGet(error(500, null), response);

		// A null message must become an empty string in the header.
		assertEquals("{errorcode:'500',message:''}", response.getHeader("json"));
		assertTrue(response.getContentAsString().contains("Diese Seitenanfrage konnte nicht verarbeitet werden."));
	}

	@Test
	public void rejectedCredentialsAnswerBadRequestInsteadOfAnotherChallenge() throws Exception {
		MockHttpServletRequest request = error(401, "Unauthorized");
		// The Basic Authorization header makes this a 401 for credentials that were sent.
		request.addHeader("Authorization", "Basic YWRtaW46d3Jvbmc=");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AuthErrorServlet().doGet(request, response);
		assertEquals(400, response.getStatus());

		MockHttpServletResponse challenge = new MockHttpServletResponse();
		// The same 401 without an Authorization header must get status 200.
		new AuthErrorServlet().doGet(error(401, "Unauthorized"), challenge);
		assertEquals(200, challenge.getStatus());
	}

	/**
	 * Sets the code, the message (which may be null) and a fixed requested URI, as a container
	 * would for an error page.
	 */
	private static MockHttpServletRequest error(int code, String message) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/ErrorServlet");
		request.setAttribute("javax.servlet.error.status_code", code);
		request.setAttribute("javax.servlet.error.message", message);
		request.setAttribute("javax.servlet.error.request_uri", "/loom-portal/x.htm");
		return request;
	}
}
