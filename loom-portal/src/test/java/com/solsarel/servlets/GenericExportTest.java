/*
 * Calls IdentityManager methods through the generic JNDI servlets XMLServlet and PDFServlet, by
 * URLs of the form /IdentityManager/method.ext. export builds an IdentityManagerImpl injected as
 * admin. It binds that bean in the test naming map under its java:app name, so the servlet's
 * lookup reaches it. It then initialises the servlet with the xslt init parameter and passes
 * method arguments as request parameters args0, args1 and so on.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.util.InjectionHelper;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class GenericExportTest extends ServletTestBase {

	@Test
	public void beanMethodResultComesBackAsXmlEnvelope() throws Exception {
		MockHttpServletResponse response = export(new XMLServlet(), "/loom-portal/IdentityManager/getCurrentClient.xml");

		// The CORS header allows any origin.
		assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
		String xml = response.getContentAsString();
		// The XML result is wrapped in an Envelope element and contains the current client's name,
		// super.
		assertTrue(xml, xml.contains("<Envelope>") && xml.contains("<name>super</name>"));
	}

	@Test
	public void beanMethodResultComesBackAsPdfPrintout() throws Exception {
		MockHttpServletResponse response = export(new PDFServlet(), "/loom-portal/IdentityManager/getCurrentClient.pdf");

		assertEquals("application/pdf", response.getContentType());
		// The first five bytes must be the PDF header %PDF-.
		assertTrue(new String(response.getContentAsByteArray(), 0, 5).equals("%PDF-"));
	}

	@Test
	public void anEmptyBeanMethodResultStillComesBackAsPdfPrintout() throws Exception {
		// No group of this name exists, so the method's result is empty. A complete PDF must still
		// come back, checked by its header and its %%EOF trailer.
		MockHttpServletResponse response = export(new PDFServlet(), "/loom-portal/IdentityManager/getUsersByGroup.pdf", "no-such-group");

		assertEquals("application/pdf", response.getContentType());
		assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("%PDF-") && response.getContentAsString().contains("%%EOF"));
	}

	private static MockHttpServletResponse export(GenericJNDIServlet servlet, String uri, String... args) throws Exception {
		IdentityManagerImpl identityManager = new IdentityManagerImpl();
		InjectionHelper.inject(identityManager, ADMIN);
		TestNaming.BOUND.put("java:app/loom-ejb/IdentityManagerImpl!" + IdentityManager.class.getName(), identityManager);
		MockServletConfig config = new MockServletConfig();
		// Both servlets get the same xslt init parameter.
		config.addInitParameter("xslt", "/styles/pdfPrintGen.xsl");
		servlet.init(config);

		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		// Arguments are named by position: one argument sets only args0, two set args0 and args1.
		for (int i = 0; i < args.length; i++) {
			request.setParameter("args" + i, args[i]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet(request, response);
		InjectionHelper.endTransaction();
		return response;
	}
}
