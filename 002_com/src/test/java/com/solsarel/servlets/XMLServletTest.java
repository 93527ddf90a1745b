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

public class XMLServletTest extends ServletTestBase {

	@Test
	public void beanMethodResultComesBackAsXmlEnvelope() throws Exception {
		IdentityManagerImpl identityManager = new IdentityManagerImpl();
		InjectionHelper.inject(identityManager, ADMIN);
		TestNaming.BOUND.put("java:app/loom-ejb/IdentityManagerImpl!" + IdentityManager.class.getName(), identityManager);

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/IdentityManager/getCurrentClient.xml");
		MockHttpServletResponse response = new MockHttpServletResponse();
		XMLServlet servlet = new XMLServlet();
		servlet.init(new MockServletConfig());
		servlet.doGet(request, response);
		InjectionHelper.endTransaction();

		assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
		String xml = response.getContentAsString();
		assertTrue(xml, xml.contains("<Envelope>") && xml.contains("<name>super</name>"));
	}
}
