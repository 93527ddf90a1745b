/*
 * Deploys the shared wait-state process with a short byte array as its image and starts one
 * instance. It then asks ProcessGraphicsServlet for the image, once by instance path and once by
 * definition id. Each response body must equal the stored bytes exactly.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertArrayEquals;

import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The process image stored with a definition, asked for by instance (/resrc/models/{piId}/{file}) or
 * by definition ({pdId}.png).
 */
public class GraphicsJobsTest extends ServletTestBase {

	@Test
	public void processImageIsServedForTheInstanceAndForTheDefinition() throws Exception {
		// Eight bytes serve as image content; only byte equality is compared, nothing is decoded.
		byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
		ProcessDefinition pd = FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, png);
		// The instance is started by definition name with two empty WSEntity objects.
		ProcessInstance pi = asAdmin(new ProcessInstanceManagerImpl()).createProcessInstanceByPDName(FormStartJobsTest.PROCESS, new WSEntity(), new WSEntity());
		InjectionHelper.endTransaction();

		assertArrayEquals(png, get("/loom-portal/resrc/models/" + pi.getId() + "/processimage.png").getContentAsByteArray());
		assertArrayEquals(png, get("/loom-portal/ProcessGraphicsServlet/" + pd.getId() + ".png").getContentAsByteArray());
	}

	private static MockHttpServletResponse get(String uri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		// Every request carries a desktop browser User-Agent header.
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new servlet injected as admin for each request, with the transaction ended after the
		// call.
		asAdmin(new ProcessGraphicsServlet()).doGet(request, response);
		InjectionHelper.endTransaction();
		return response;
	}
}
