/*
 * Checks reporting output against deployed processes: an instance description rendered as PDF,
 * open instances counted per node, a definition description with its graph link, a PDF written by
 * a node-enter action into a folder, and a bar chart written as PNG. Outputs are checked by their
 * content or their leading bytes rather than parsed in full.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.LoomBPMReportingManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.pmon.StringLongMap;
import com.solsarel.util.reporting.BarChart;
import com.solsarel.util.reporting.Chart;
import com.solsarel.util.webservice.WSEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * Reporting (process instance report as PDF through FOP).
 */
public class ReportingJobsTest extends BpmJobsTestBase {

	@Test
	public void theInstanceReportIsAPdf() throws Exception {
		deployAndPublish(taskProcess("report-pdf"));
		ProcessInstance pi = start("report-pdf");
		byte[] pdf = bean(LoomBPMReportingManagerImpl.class).getProcessDescriptionByProcessInstanceIDAsPDF(pi.getId());
		// ISO-8859-1 maps each byte to one character, so the first four bytes can be compared with
		// the PDF header %PDF.
		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void openInstancesAreCountedPerNode() throws Exception {
		ProcessDefinition pd = deployAndPublish("<process-definition name='report-nodes'>"
				+ "<start-state name='start'><transition to='first'/></start-state>"
				+ "<state name='first'><transition name='on' to='second'/></state>"
				+ "<state name='second'><transition name='done' to='end'/></state>"
				+ "<end-state name='end'/></process-definition>");
		ProcessInstanceManagerImpl processInstanceManager = bean(ProcessInstanceManagerImpl.class);
		// One instance stays at first while the second is signalled on to second, so open
		// instances sit on two nodes and the result has two entries.
		processInstanceManager.createProcessInstanceByPDName("report-nodes", new WSEntity(), new WSEntity());
		Long moved = processInstanceManager.createProcessInstanceByPDName("report-nodes", new WSEntity(), new WSEntity()).getId();
		processInstanceManager.signalProcessInstanceByTransitionName(moved, "first", "on");
		assertEquals(2, bean(LoomBPMReportingManagerImpl.class).findInstanceCountPerNode(pd.getId()).size());
	}

	@Test
	public void theDefinitionReportLinksTheGraphWithoutTheUsersCredentials() throws Exception {
		deployAndPublish(taskProcess("report-definition"));
		// The proxied request answers only getRequestURL; every other call returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> "getRequestURL".equals(method.getName()) ? new StringBuffer("http://localhost:8080/loom-portal/ReportProcessDefinition.report") : null);
		String report = bean(LoomBPMReportingManagerImpl.class).getProcessDefinitionDescriptionbyProcessDefinitionName("report-definition", request);
		// The report must link Graph.report under the same base as the request URL and must carry
		// no uid parameter.
		assertTrue(report, report.contains("http://localhost:8080/loom-portal/Graph.report?id="));
		assertFalse(report, report.contains("uid="));
	}

	@Test
	public void thePdfReportActionStoresAPdf() throws Exception {
		File folder = Files.createTempDirectory("report-action").toFile();
		// The node-enter action's PDFReport= expression names the temporary folder, and starting
		// the instance enters wait once, so exactly one file is expected there.
		deployAndPublish("<process-definition name='report-action'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'><action class='com.solsarel.bpm.actionhandler.LoomActionHandler'>"
				+ "<expression>PDFReport=" + folder.getPath() + "</expression></action></event><transition name='done' to='end'/></state>"
				+ "<end-state name='end'/></process-definition>");
		try {
			start("report-action");
			File[] reports = folder.listFiles();
			assertEquals(1, reports.length);
			assertEquals("%PDF", new String(Files.readAllBytes(reports[0].toPath()), 0, 4, "ISO-8859-1"));
		} finally {
			// the handler keeps its report.xml and pdf.xsl in the working folder
			new File("report.xml").delete();
			new File("pdf.xsl").delete();
		}
	}

	@Test
	public void aChartWrittenToAStreamIsAPng() throws Exception {
		Chart chart = new BarChart();
		chart.setHeadline("Tasks");
		SortedSet<ReportingDataContainer> data = new TreeSet<ReportingDataContainer>();
		data.add(new StringLongMap("admin", 3L));
		chart.setDataContainer(data);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		chart.writeChart(png);
		// A PNG file starts with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3
		// are compared.
		assertEquals("PNG", new String(png.toByteArray(), 1, 3, "ISO-8859-1"));
	}
}
