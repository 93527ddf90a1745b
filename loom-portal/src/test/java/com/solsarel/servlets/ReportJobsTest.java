/*
 * Checks the report servlet end to end through a private helper that sends one mocked GET with
 * German labels and ends the transaction after every call. The first test deploys the shared
 * process of FormStartJobsTest and starts one instance. It then asks for that instance as a PDF,
 * as an Excel workbook and, in bulk, as a zip. The other two tests expect status 500: one for a
 * report type other than the instance report, and one for a bulk request naming an unknown
 * instance.
 */
package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Process instance reports (ReportsServlet: reportType=PIReport, reportFormat=pdf/xls, bulk zip).
 */
public class ReportJobsTest extends ServletTestBase {

	@Test
	public void instanceReportIsAPdfOrAnExcelWorkbookAndSeveralComeAsZip() throws Exception {
		FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		ProcessInstance pi = asAdmin(new ProcessInstanceManagerImpl()).createProcessInstanceByPDName(FormStartJobsTest.PROCESS, new WSEntity(), new WSEntity());
		// The transaction ends here so that creating the instance is finished before the servlet
		// is called.
		InjectionHelper.endTransaction();

		MockHttpServletResponse pdf = report("PIReport", "pdf", pi.getId().toString(), false);
		// The servlet's error message serves as the assertion message, so a failed report shows
		// its reason.
		assertEquals(pdf.getErrorMessage(), "application/pdf", pdf.getContentType());
		// ISO-8859-1 maps each byte to one character, so the first four bytes compare directly
		// with "%PDF".
		assertEquals("%PDF", new String(pdf.getContentAsByteArray(), 0, 4, StandardCharsets.ISO_8859_1));

		MockHttpServletResponse xls = report("PIReport", "xls", pi.getId().toString(), false);
		assertEquals("application/vnd.ms-excel", xls.getContentType());
		// The German title is expected because the helper always sends reportLanguage "de".
		assertTrue(xls.getContentAsString(), xls.getContentAsString().contains("<Workbook") && xls.getContentAsString().contains("Prozessinstanz-Bericht"));

		// The same id is given twice with bulk set, so the zip must hold two reports even for a
		// single instance.
		MockHttpServletResponse bulk = report("PIReport", "pdf", pi.getId() + "," + pi.getId(), true);
		assertEquals("attachment; filename=\"Reports.zip\"", bulk.getHeader("Content-Disposition"));
		List<String> pdfs = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bulk.getContentAsByteArray()));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			// An entry counts only if its name ends in ".pdf" and its own bytes start with the PDF
			// signature.
			if (entry.getName().endsWith(".pdf") && new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF")) {
				pdfs.add(entry.getName());
			}
		}
		assertEquals(pdfs.toString(), 2, pdfs.size());
	}

	@Test
	public void onlyTheInstanceReportIsOffered() throws Exception {
		MockHttpServletResponse response = report("EffortReport", "pdf", "1", false);
		assertEquals(500, response.getStatus());
		assertEquals("Currently only process instance report is supported", response.getErrorMessage());
	}

	@Test
	public void aFailedBulkReportAnswersAnErrorInsteadOfAZip() throws Exception {
		// 999999999 is taken as an id of no existing instance; the missing Content-Disposition
		// header shows that no zip attachment was begun.
		MockHttpServletResponse response = report("PIReport", "pdf", "999999999", true);
		assertEquals(500, response.getStatus());
		assertEquals(null, response.getHeader("Content-Disposition"));
	}

	/**
	 * piIds is passed as given, so a comma-separated list such as "5,5" asks for two reports.
	 */
	private static MockHttpServletResponse report(String type, String format, String piIds, boolean bulk) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/ReportsServlet");
		request.setParameter("reportType", type);
		request.setParameter("reportFormat", format);
		request.setParameter("piId", piIds);
		request.setParameter("bulk", String.valueOf(bulk));
		request.setParameter("reportLanguage", "de");
		request.setParameter("userNameDisplayMode", "realName");
		MockHttpServletResponse response = new MockHttpServletResponse();
		asAdmin(new ReportsServlet()).service(request, response);
		InjectionHelper.endTransaction();
		return response;
	}
}
