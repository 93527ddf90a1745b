/*
 * Sends hand-built multipart/form-data POSTs to DocumentTransferServlet to start a process
 * instance. deployAndPublish first deploys a three-state process from inline jPDL and can attach
 * an image document. It grants admin the deployer, starter and owner roles and publishes the
 * definition; GraphicsJobsTest reuses it together with PROCESS. The tests then find the created
 * instance by its name and check its variables and attached documents, or check the answer for an
 * unknown process.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.BPMDeploymentManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessRepositoryManagerImpl;
import com.solsarel.dms.beans.impl.DocumentManagerImpl;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.InjectionHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * A web form (multipart) starts a new instance of a published process with its fields as variables
 * and its files attached.
 */
public class FormStartJobsTest extends ServletTestBase {

	/**
	 * Process name shared with GraphicsJobsTest.
	 */
	static final String PROCESS = "bpm-variable";

	@Test
	public void formFieldsBecomeVariablesAndTheFileAnAttachmentOfANewInstance() throws Exception {
		deployAndPublish(PROCESS, null);
		// A unique surname, so the created instance can be found again by its name with
		// getSingleResult.
		String name = "Meier" + Long.toString(System.nanoTime(), 36);
		// namingfields names nachname as the naming field, and the query below expects the
		// instance name to equal that field's value.
		MockHttpServletRequest request = multipart("/loom-portal/DocumentTransferServlet/CreateProcessInstance.do",
				"processdefinition", PROCESS, "namingfields", "nachname", "nachname", name, "ort", "Bern");

		DocumentTransferServlet servlet = new DocumentTransferServlet();
		// The servlet is initialised with an empty config before use, as a container would do.
		servlet.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		asAdmin(servlet).doPost(request, response);
		InjectionHelper.endTransaction();
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("erfolgreich verarbeitet"));

		DocumentManagerImpl documentManager = asAdmin(new DocumentManagerImpl());
		// getSingleResult throws when no instance or several share the name; the unique suffix
		// keeps it to one.
		ProcessInstance pi = (ProcessInstance) InjectionHelper.entityManager.createQuery("select p from ProcessInstance p where p.name = :n")
				.setParameter("n", name).getSingleResult();
		// The form field ort must have become a process variable with the same value.
		assertEquals("Bern", pi.getInstance(ContextInstance.class).getVariable("ort"));
		// The form's only file part, antrag.pdf, must be the single document attached to the
		// instance.
		List<Document> documents = documentManager.getDocumentsByEntity("ProcessInstance", pi.getId());
		InjectionHelper.endTransaction();
		assertEquals(1, documents.size());
		assertEquals("antrag.pdf", documents.get(0).getName());
	}

	@Test
	public void anUnknownProcessIsNamedInTheAnswer() throws Exception {
		DocumentTransferServlet servlet = new DocumentTransferServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Only the processdefinition field is sent; multipart still adds the file part.
		asAdmin(servlet).doPost(multipart("/loom-portal/DocumentTransferServlet/CreateProcessInstance.do", "processdefinition", "no-such-process"), response);
		InjectionHelper.endTransaction();
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("nicht gefunden") && response.getContentAsString().contains("no-such-process"));
	}

	/**
	 * deploys and publishes a wait-state process (with imageGot as its process image unless null), the
	 * admin holding the deployer, starter and owner roles on it (the licence limits the published
	 * names: the name and process are those of loom-ejb's tests)
	 */
	static ProcessDefinition deployAndPublish(String strNameGot, byte[] imageGot) throws Exception {
		// Start, wait and end states are linked by transitions, so a started instance stops in the
		// wait state.
		ProcessDefinition pd = asAdmin(new BPMDeploymentManagerImpl()).deployFromJPDL("<process-definition name='" + strNameGot + "'>"
				+ "<start-state name='start'><transition name='go' to='wait'/></start-state>"
				+ "<state name='wait'><transition name='done' to='end'/></state>" + "<end-state name='end'/></process-definition>");
		// Each manager call is ended as its own transaction before the next manager reads its
		// data.
		InjectionHelper.endTransaction();
		if (imageGot != null) {
			// The image is stored as a BlobDocument named processimage.png on the definition's id;
			// GraphicsJobsTest fetches it under that name.
			asAdmin(new DocumentManagerImpl()).createDocumentForEntity(pd.getId(), "ProcessDefinition", imageGot, "processimage.png", "image/png", "", BlobDocument.class);
			InjectionHelper.endTransaction();
		}
		ProcessRepositoryManagerImpl repository = asAdmin(new ProcessRepositoryManagerImpl());
		// One context role permission per role for user(admin) on the definition.
		for (String role : new String[] { "deployer", "starter", "owner" }) {
			repository.setContextRolePermission(pd.getId(), "user(admin)", role);
		}
		InjectionHelper.endTransaction();
		grantAdmin("deployer");
		// Publishing returns the definition, which replaces pd as the result.
		pd = asAdmin(new ProcessRepositoryManagerImpl()).publishProcessDefinition(pd.getId());
		InjectionHelper.endTransaction();
		return pd;
	}

	/** a multipart/form-data POST with the given fields and one PDF file "antrag.pdf" */
	private static MockHttpServletRequest multipart(String uri, String... fields) {
		StringBuilder body = new StringBuilder();
		// fields must come in name/value pairs; with an odd count, fields[i + 1] throws.
		for (int i = 0; i < fields.length; i += 2) {
			// Each pair becomes one form-data part opened by --B, with CRLF line ends.
			body.append("--B\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part holds the bytes %PDF-1.4 as a PDF and is followed by the closing --B--
		// delimiter.
		body.append("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"antrag.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF-1.4\r\n--B--\r\n");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		// The boundary B in the content type must match the delimiters written into the body.
		request.setContentType("multipart/form-data; boundary=B");
		request.setContent(body.toString().getBytes(StandardCharsets.UTF_8));
		return request;
	}
}
