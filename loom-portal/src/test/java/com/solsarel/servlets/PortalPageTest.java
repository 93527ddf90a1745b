/*
 * Initialises PortalServlet with a servlet context rooted at src/main/webapp, so the test must run
 * from the module directory. It then requests Index.portal and checks that the page is HTML with
 * the portal heading and the tasks API link.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class PortalPageTest {

	@Test
	public void indexServesThePortalDescriptionAsHtml() throws Exception {
		PortalServlet servlet = new PortalServlet();
		// FileSystemResourceLoader resolves the webapp path against the working directory.
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(new MockHttpServletRequest("GET", "/loom-portal/Index.portal"), response);

		assertEquals("text/html", response.getContentType());
		String html = response.getContentAsString();
		assertTrue(html, html.contains("<h1>Process Portal</h1>") && html.contains("href=\"/loom-portal/api/tasks\""));
	}
}
