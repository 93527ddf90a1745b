package com.solsarel.servlets;

import static org.junit.Assert.assertEquals;

import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.webservice.WSEntity;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Ignore;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Process instance reports (ReportsServlet: reportType=PIReport, reportFormat=pdf/xls, bulk zip).
 */
public class ReportJobsTest extends ServletTestBase {

	@Test
	@Ignore("001: LoomBPMPIReportingManagerImpl reads styles/reports/processinstance/processInstanceReport_{pdf,xls}.xsl and lang_resources/report_labels_*.xsl, which no module holds")
	public void instanceReportIsAPdfAttachment() throws Exception {
		FormStartJobsTest.deployAndPublish(FormStartJobsTest.PROCESS, null);
		ProcessInstance pi = asAdmin(new ProcessInstanceManagerImpl()).createProcessInstanceByPDName(FormStartJobsTest.PROCESS, new WSEntity(), new WSEntity());
		InjectionHelper.endTransaction();

		MockHttpServletResponse response = report("PIReport", "pdf", pi.getId());

		assertEquals(response.getErrorMessage(), "application/pdf", response.getContentType());
		assertEquals("%PDF", new String(response.getContentAsByteArray(), 0, 4, "ISO-8859-1"));
	}

	@Test
	public void onlyTheInstanceReportIsOffered() throws Exception {
		MockHttpServletResponse response = report("EffortReport", "pdf", 1L);
		assertEquals(500, response.getStatus());
		assertEquals("Currently only process instance report is supported", response.getErrorMessage());
	}

	private static MockHttpServletResponse report(String type, String format, Long piId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/loom-portal/ReportsServlet");
		request.setParameter("reportType", type);
		request.setParameter("reportFormat", format);
		request.setParameter("piId", piId.toString());
		request.setParameter("reportLanguage", "de");
		request.setParameter("userNameDisplayMode", "realName");
		MockHttpServletResponse response = new MockHttpServletResponse();
		asAdmin(new ReportsServlet()).service(request, response);
		InjectionHelper.endTransaction();
		return response;
	}
}
