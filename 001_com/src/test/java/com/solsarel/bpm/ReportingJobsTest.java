package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;

import com.solsarel.bpm.beans.impl.LoomBPMReportingManagerImpl;

import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * Job 14: reporting (process instance report as PDF through FOP).
 */
public class ReportingJobsTest extends BpmJobsTestBase {

	@Test
	public void theInstanceReportIsAPdf() throws Exception {
		deployAndPublish(taskProcess("report-pdf"));
		ProcessInstance pi = start("report-pdf");
		byte[] pdf = bean(LoomBPMReportingManagerImpl.class).getProcessDescriptionByProcessInstanceIDAsPDF(pi.getId());
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
	}
}
