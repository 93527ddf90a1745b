/*
 * Answers reporting requests for a process engine: each do* method reads request parameters, asks
 * the injected managers for image bytes, chart data or an XML report, and hands the result to the
 * shared write helper. Chart endpoints pass their sorted reporting data to getImage, which picks a
 * chart type from the "chart" parameter and renders it. PDF and spreadsheet endpoints load a
 * stylesheet named after the current user's language, fall back to the system default language,
 * and convert the XML with it. Bulk effort reports are collected into a temporary zip file before
 * being sent, and bad ids are answered with a 1x1 JPEG from handleMissingParameter.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.graph.beans.GraphManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.servlets.beans.ReportingServlet;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.reporting.BarChart;
import com.solsarel.util.reporting.Chart;
import com.solsarel.util.reporting.GanttChart;
import com.solsarel.util.reporting.PolarChart;
import com.solsarel.util.reporting.StackedBarChart;
import com.solsarel.util.xml.XmlTree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Blob;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;
import javax.interceptor.Interceptors;
import javax.naming.Context;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Each business method call on this stateless bean is routed through LicenseInterceptor before it
 * reaches the methods below.
 */
@Stateless
@Interceptors(LicenseInterceptor.class)
public class ReportingServletImpl implements ReportingServlet {

	private Log logger = LogFactory.getLog(getClass());

	@EJB
	ProcessDefinitionManager processDefinitionManager;
	@EJB
	LoomBPMReportingManager loomBPMReportingManager;
	@EJB
	ProcessInstanceManager processInstanceManager;
	@EJB
	private GraphManager graphManager;

	@EJB
	private IdentityManager identityManager;

	private static final long serialVersionUID = 2011230358988561633L;

	/**
	 * Stylesheet suffix for the system default language: for a default locale whose language is
	 * "en" this is "_en". It is used only when no stylesheet exists for the user's own language.
	 */
	public static final String strSTANDARD_LANGUAGE_EXTENSION = "_" + DefaultConfiguration.SYSTEM_DEFAULT_LOCALE.getLanguage();
	
	/**
	 * Stored by setHttpServlet and returned by getHttpServlet.
	 */
	public HttpServlet httpServlet;

	
	@Override
	public void doGraph(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		String strID = httpServletRequestGot.getParameter("id");
		// Only the literal texts "null" and "undefined", in any case, count as missing here and
		// get the placeholder image. An absent parameter (Java null) is not caught here and goes
		// on to the parsing below.
		if ("null".equalsIgnoreCase(strID) || "undefined".equalsIgnoreCase(strID)) {
			handleMissingParameter(httpServletRequestGot, httpServletResponseGot);
		} else {
			int iWidth = -1;
			int iHeight = -1;

			Formater format = Formater.getInstance();
			iWidth = format.getIntegerValue(httpServletRequestGot.getParameter("width"));
			iHeight	= format.getIntegerValue(httpServletRequestGot.getParameter("height"));
			// The id is parsed into a long and passed with the requested size to the process
			// definition manager. If the manager returns null, write sends the text "No Data or
			// wrong Task" instead of an image.
			byte[] img = processDefinitionManager.getProcessDefinitionImageBySize(Formater.getInstance().getLongValue(strID), iWidth,iHeight);
			
			write(img, httpServletResponseGot);
		}
	}

	@Override
    public void doGraphByProcessInstanceID(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
        String strID = httpServletRequestGot.getParameter("id");
        if ("null".equalsIgnoreCase(strID) || "undefined".equalsIgnoreCase(strID)) {
            handleMissingParameter(httpServletRequestGot, httpServletResponseGot);
        } else {
			int iWidth = -1;
			int iHeight = -1;

			Formater format = Formater.getInstance();
			iWidth = format.getIntegerValue(httpServletRequestGot.getParameter("width"));
			iHeight	= format.getIntegerValue(httpServletRequestGot.getParameter("height"));
		    // Same flow as doGraph, but the id is a process instance id and the image comes from
		    // the instance lookup.
		    byte[] img = processDefinitionManager.getProcessInstanceImageBySize(Formater.getInstance().getLongValue(strID),iWidth, iHeight);
            write(img, httpServletResponseGot);
        }
    }

	@Override
	public void doGraphByNodeInstanceID(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
	    String strID = httpServletRequestGot.getParameter("id");
	    if ("null".equalsIgnoreCase(strID) || "undefined".equalsIgnoreCase(strID)) {
	    	handleMissingParameter(httpServletRequestGot, httpServletResponseGot);
	    } else {
	    	int iWidth = -1;
	        int iHeight = -1;
	        
	        Formater format = Formater.getInstance();
	        iWidth = format.getIntegerValue(httpServletRequestGot.getParameter("width"));
	        iHeight	= format.getIntegerValue(httpServletRequestGot.getParameter("height"));
	        // Same flow again, with a node instance id, and the image is produced by the graph
	        // manager.
	        byte[] img = graphManager.getNodeInstanceImageBySize(Formater.getInstance().getLongValue(strID), iWidth, iHeight);
	    	write(img, httpServletResponseGot);
	    }
	}
	
	@Override
	public void doReportInstanceCountPerNode(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		String strID = httpServletRequestGot.getParameter("id");
		String strName = httpServletRequestGot.getParameter("name");
		SortedSet<ReportingDataContainer> setData = null;
		// A usable id selects the lookup by definition id; otherwise the "name" parameter is used.
		// For example, ?name=Order with no id calls
		// findInstanceCountPerNodeOnProcessDefinitionName("Order").
		if (strID != null && !strID.equalsIgnoreCase("undefined")) {
			setData = loomBPMReportingManager.findInstanceCountPerNode(Formater.getInstance().getLongValue(strID));
		} else {
			setData = loomBPMReportingManager.findInstanceCountPerNodeOnProcessDefinitionName(strName);
		}

		// Logs each row at debug level. The loop needs a non-null set and would throw a
		// NullPointerException if the manager returned null.
		for (ReportingDataContainer Data : setData) {
			logger.debug(Data.getName() + "   " + Data.getNumber());
		}
		// getImage returns null when no chart headline could be found. In that case this endpoint
		// answers with the placeholder image rather than the text message.
		byte[] img = getImage(httpServletRequestGot, setData);
		if(img != null){
			write(img, httpServletResponseGot);
	      } else {
	        handleMissingParameter(httpServletRequestGot, httpServletResponseGot);
	      }
	}

	@Override
	public void doReportGanttByInstance(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		String strID = httpServletRequestGot.getParameter("id");
		// For this Gantt report the client is expected to send task=reportGanttByInstance (or "2")
		// so that getImage reads the id as an instance id when building the headline.
		SortedSet<ReportingDataContainer> setData = loomBPMReportingManager.reportAsGanttPerProcessInstance(Formater.getInstance()
				.getLongValue(strID));
		byte[] img = getImage(httpServletRequestGot, setData);
		write(img, httpServletResponseGot);
	}
	
	@Override
	public void doReportGanttByDefinition(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		String strID = httpServletRequestGot.getParameter("id");
		// The id here is a process definition id, which getImage's default headline lookup also
		// expects.
		SortedSet<ReportingDataContainer> setData = loomBPMReportingManager.reportAsGanttPerProcessDefinition(Formater.getInstance().getLongValue(strID));
		byte[] img = getImage(httpServletRequestGot, setData);
		write(img, httpServletResponseGot);
	}

	@Override
	public void doReportTaskCountInProcess(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		String strID = httpServletRequestGot.getParameter("id");
		// Task counts for one process definition id, rendered by whichever chart the request
		// selects.
		SortedSet<ReportingDataContainer> setData = loomBPMReportingManager.findTaskCountInProcess(Formater.getInstance().getLongValue(strID));
		byte[] img = getImage(httpServletRequestGot, setData);
		write(img, httpServletResponseGot);
	}

	@Override
	public void doCriticalNodeInstances(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		String strID = httpServletRequestGot.getParameter("id");
		// Critical node instances for the given id, rendered the same way as the other chart
		// reports.
		SortedSet<ReportingDataContainer> setData = loomBPMReportingManager.reportCriticalNodeInstances(Formater.getInstance()
				.getLongValue(strID));
		byte[] img = getImage(httpServletRequestGot, setData);
		write(img, httpServletResponseGot);
	}

    /**
     * Returns the current user's locale; its language picks the stylesheet suffix for the PDF and
     * spreadsheet reports.
     */
    private Locale getLocale() {
        return identityManager.getCurrentUser().getLocale();
    }

	@Override
	public void doReportProcessDefinition(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws IOException {
		String strName = httpServletRequestGot.getParameter("name");

		URL urlXSLT = null;

		// Builds the stylesheet path from the user's language. For language "fr" it looks for
		// "styles/pdfProcessDefinitionReportGen_fr.xsl". When the "oem" property is set, a folder
		// made from a fixed prefix, that property and "/" is put in front.
		String strLangExtension = "_" + getLocale().getLanguage();
		String strStylePath = DefaultConfiguration.getPropertyValue("oem") != null ? "loom-portal.war" + DefaultConfiguration.getPropertyValue("oem") + "/" : "";
		logger.warn(strStylePath + "styles/pdfProcessDefinitionReportGen" + strLangExtension + ".xsl");
		urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/pdfProcessDefinitionReportGen" + strLangExtension + ".xsl");

		// Falls back to the default-language stylesheet. If that is also missing, urlXSLT stays
		// null and openStream below throws a NullPointerException.
		if (urlXSLT == null) {
			urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/pdfProcessDefinitionReportGen" + strSTANDARD_LANGUAGE_EXTENSION + ".xsl");
		}
		
		String strReport = loomBPMReportingManager.getProcessDefinitionDescriptionbyProcessDefinitionName(strName, httpServletRequestGot);

		// The XML report is turned into bytes with the platform default charset before PDF
		// conversion.
		byte[] reportFinal = loomBPMReportingManager.convertXmlToPdf(new ByteArrayInputStream(strReport.getBytes()), urlXSLT.openStream());
		// Date and German-formatted time form a timestamp for the file name. Every ':' becomes '-'
		// and every '.' becomes '_' so the timestamp is safe in a file name.
		String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_" + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE"));
		strDate = strDate.replace(":", "-").replace(".", "_");
		httpServletResponseGot.setContentType("application/pdf");
		// The inline disposition lets the browser show the PDF. The name part is passed through
		// toFileNamePart so it cannot break the quoted header value.
		httpServletResponseGot.setHeader("Content-Disposition", "inline; filename=\"tim_report_" + strDate + "_" + toFileNamePart(strName) + ".pdf\"");
		// Empty cache headers and an Expires time of epoch zero (already past) make clients treat
		// the response as stale.
		httpServletResponseGot.setHeader("Cache-Control", "");
		httpServletResponseGot.setHeader("Pragma", "");
		httpServletResponseGot.setDateHeader("Expires", 0);
		write(reportFinal, httpServletResponseGot);
	}

	@Override
	public void doReportCurrentProcessInstanceStatus(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws IOException {
		URL urlXSLT = null;
		
		logger.warn("blub");
		String strLangExtension = "_" + getLocale().getLanguage();
		String strStylePath = DefaultConfiguration.getPropertyValue("oem") != null ? "loom-portal.war" + DefaultConfiguration.getPropertyValue("oem") + "/" : "";
		urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/statusGen" + strLangExtension + ".xsl");

		if (urlXSLT == null) {
			urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/statusGen" + strSTANDARD_LANGUAGE_EXTENSION + ".xsl");
		}
		
		String strProcessDefinitionName = httpServletRequestGot.getParameter("name");
		// A null name fails the left test, because "".equalsIgnoreCase(null) is false. So both
		// null and an empty name reach the RuntimeException.
		if (!"".equalsIgnoreCase(strProcessDefinitionName) && strProcessDefinitionName != null) {

			String strReport = loomBPMReportingManager.getProcessDescriptionByProcessDefinitionName(strProcessDefinitionName);
			byte[] reportFinal = loomBPMReportingManager.convertXmlToPdf(new ByteArrayInputStream(strReport.getBytes()), urlXSLT.openStream());
			String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_" + Formater.getInstance().getTimeString(
					Calendar.getInstance(), new Locale("de", "DE"));
			strDate = strDate.replace(":", "-").replace(".", "_");
			// Unlike doReportProcessDefinition, this report is offered as a download (attachment).
			httpServletResponseGot.setHeader("Content-Disposition", "attachment; filename=\"tim_report_" + strDate + "_" +
					toFileNamePart(strProcessDefinitionName) + ".pdf\"");
			httpServletResponseGot.setContentType("application/pdf");
			httpServletResponseGot.setHeader("Cache-Control", "");
			httpServletResponseGot.setHeader("Pragma", "");
			httpServletResponseGot.setDateHeader("Expires", 0);
			// Writes straight to the response stream without closing it, unlike write(). An
			// IOException is only logged.
			try {
				httpServletResponseGot.getOutputStream().write(reportFinal);
			} catch (IOException e) {
				logger.error(e);
			}
		}else {
			throw new RuntimeException("not enough parameters, no name given");
		}
	}

	@Override
	public void doReportByProcessInstanceID(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws IOException {
		URL urlXSLT = null;
		String strLangExtension = "_" + getLocale().getLanguage();
		String strStylePath = DefaultConfiguration.getPropertyValue("oem") != null ? "loom-portal.war" + DefaultConfiguration.getPropertyValue("oem") + "/" : "";
		urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/pdfProcessInstanceReport" + strLangExtension + ".xsl");

		if (urlXSLT == null) {
			urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/pdfProcessInstanceReport" + strSTANDARD_LANGUAGE_EXTENSION + ".xsl");
		}

		String strID = httpServletRequestGot.getParameter("id");

		// Long.valueOf throws NumberFormatException for a missing or non-numeric id.
		String strReport = loomBPMReportingManager.getProcessDescriptionByProcessInstanceID(Long.valueOf(strID));
		
		// A fixed text is used as the name part of the download file name.
		String strProcessName = "pireport";
		
		byte[] report = strReport.getBytes();

		// Only type=pdf (any case) converts the XML. Any other type keeps the raw XML bytes, and
		// the headers below are the same in both cases.
		if (httpServletRequestGot.getParameter("type") != null && "pdf".equalsIgnoreCase(httpServletRequestGot.getParameter("type"))) {
			report = loomBPMReportingManager.convertXmlToPdf(new ByteArrayInputStream(strReport.getBytes()), urlXSLT.openStream());
		}
		
		String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_" + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE"));
		strDate = strDate.replace(":", "-").replace(".", "_");
		httpServletResponseGot.setContentType("application/pdf");
		httpServletResponseGot.setHeader("Content-Disposition", "attachment; filename=\"tim_report_" + strDate + "_" + strProcessName + ".pdf\"");
		httpServletResponseGot.setHeader("Cache-Control", "");
		httpServletResponseGot.setHeader("Pragma", "");
		httpServletResponseGot.setDateHeader("Expires", 0);
		write(report, httpServletResponseGot);
	}

	/**
	 * Null gives false. Otherwise the result is true only for "true" in any case, so "yes" or "1"
	 * also give false.
	 */
	private static final boolean toBoolean(String booleanStr) {
		return booleanStr != null ? Boolean.parseBoolean(booleanStr) : false;
	}

	/**
	 * Null gives 0. Non-numeric text throws NumberFormatException.
	 */
	private static final long toLong(String longStr) {
		return longStr != null ? Long.parseLong(longStr) : 0;
	}

	private static String toFileNamePart(String value) {
		// Replaces control characters, double quotes, backslashes and slashes with '_'. For
		// example, a"b/c becomes a_b_c, and null becomes the text "null".
		return value == null ? "null" : value.replaceAll("[\\p{Cntrl}\"\\\\/]", "_");
	}

	@Override
	public void doReportEffortsByProcessInstance(HttpServletRequest httpServletRequestGot,
			HttpServletResponse httpServletResponseGot) {
		URL urlXSLT = null;
		String strLangExtension = "_" + getLocale().getLanguage();
		String strStylePath = DefaultConfiguration.getPropertyValue("oem") != null ? "loom-portal.war"
				+ DefaultConfiguration.getPropertyValue("oem") + "/" : "";
		// Stylesheet resolution follows the same language-then-default pattern as the PDF reports,
		// here for the spreadsheet effort report.
		urlXSLT = getClass().getClassLoader().getResource(
				strStylePath + "styles/xlsEffortProcessInstanceReport" + strLangExtension + ".xsl");
		if (urlXSLT == null) {
			urlXSLT = getClass().getClassLoader().getResource(
					strStylePath + "styles/xlsEffortProcessInstanceReport" + strSTANDARD_LANGUAGE_EXTENSION + ".xsl");
		}
		String strID = httpServletRequestGot.getParameter("id");
		// Without bulk=true, the id is a single process instance and one report is returned
		// directly.
		boolean bulk = toBoolean(httpServletRequestGot.getParameter("bulk"));
		if (bulk == false) {
			String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_"
					+ Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE"));
			strDate = strDate.replace(":", "-").replace(".", "_");
			XmlTree xmlReport = loomBPMReportingManager.getEffortReportByProcessInstance(Long.valueOf(strID));
			String strReport = xmlReport.getDataAsString();
			String strProcessName = "effortreport";
			String reportType = httpServletRequestGot.getParameter("type");
			// Only type=xls transforms the XML through the stylesheet and sets spreadsheet
			// download headers. Otherwise the raw XML is written with no disposition header.
			if (reportType != null && "xls".equalsIgnoreCase(reportType)) {
				httpServletResponseGot.setContentType("application/vnd.ms-excel");
				httpServletResponseGot.setHeader("Content-Disposition", "attachment; filename=\"tim_report_" + strDate
						+ "_" + strProcessName + ".xls\"");
				httpServletResponseGot.setHeader("Cache-Control", "");
				httpServletResponseGot.setHeader("Pragma", "");
				httpServletResponseGot.setDateHeader("Expires", 0);
				strReport = transformXmlReport(urlXSLT, xmlReport);
			}
			write(strReport.getBytes(), httpServletResponseGot);
		} else {
			// In bulk mode the id holds comma-separated instance ids. "5,,7" gives "5", "" and
			// "7", and the empty part is skipped.
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
			String[] splitIds = strID.split(",");
			File zfile = null;
			ZipOutputStream zos = null;
			Map<String, Integer> reportNameToCounterMap = new HashMap<>();
			try {
				// The zip is built in a temporary file and read back into memory after closing.
				zfile = File.createTempFile("zip", null);
				zos = new ZipOutputStream(new FileOutputStream(zfile));
				for (String oneId : splitIds) {
					if (!oneId.isEmpty()) {
						long piId = toLong(oneId);
						XmlTree xmlReport = loomBPMReportingManager.getEffortReportByProcessInstance(piId);
						String strReport = xmlReport.getDataAsString();
						String reportType = httpServletRequestGot.getParameter("type");
						if (reportType != null && "xls".equalsIgnoreCase(reportType)) {
							strReport = transformXmlReport(urlXSLT, xmlReport);
						}
						byte[] report = strReport.getBytes();
						// The instance's name, creator and creation date form the report name. A
						// missing instance or creator throws here, which leaves the loop through
						// the outer catch and keeps only the entries already written.
						ProcessInstance pi = processInstanceManager.findProcessInstanceByID(piId);
						String reportName = "effort_report_" + pi.getName() + "_"
								+ pi.getCreationUser().getNamelast() + "-" + pi.getCreationUser().getNamefirst() + "_"
								+ dateFormat.format(pi.getCreationTimeStamp().getTime());
						// duplicate report names get a running number
						Integer ver = reportNameToCounterMap.get(reportName);
						// The map is keyed by the name without extension. The first "X" is stored
						// with 0 and becomes "X.xls"; the next "X" raises the counter to 1 and
						// becomes "X_1.xls"; a third becomes "X_2.xls".
						if (ver == null) {
							reportNameToCounterMap.put(reportName, 0);
							reportName = reportName + ".xls";
						} else {
							reportNameToCounterMap.put(reportName, ++ver);
							reportName = reportName + "_" + ver + ".xls";
						}
						// Reports are grouped in the zip under one folder per process name and
						// creator. File.separator is used inside the entry name.
						String folder = pi.getName() + "_" + pi.getCreationUser().getNamelast() + "-"
								+ pi.getCreationUser().getNamefirst() + File.separator;
						FileOutputStream fos = null;
						// Each report is written to a temporary file of the same name and copied
						// from there into the current zip entry. An exception in this block is
						// swallowed, so the loop continues with the next id.
						File entry = new File(System.getProperty("java.io.tmpdir") + File.separator + reportName);
						try {
							fos = new FileOutputStream(entry);
							IOUtils.write(report, fos);
							zos.putNextEntry(new ZipEntry(folder + reportName));
							try (FileInputStream fis = new FileInputStream(entry)) {
								IOUtils.copy(fis, zos);
							}
						} catch (Exception e) {
						} finally {
							if (fos != null) {
								fos.close();
							}
							// The temporary copy is deleted whether or not the copy succeeded.
							entry.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing the zip stream writes the zip directory. If createTempFile failed, zos
				// is still null and this close throws, which is printed.
				try {
					zos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// The finished zip is loaded fully into memory, its temporary file is deleted, and
				// the bytes are sent as "Reports.zip".
				FileInputStream zis = new FileInputStream(zfile);
				byte[] zipByteArray = IOUtils.toByteArray(zis);
				zis.close();
				zfile.delete();
				httpServletResponseGot.setContentType("application/vnd.ms-excel");
				httpServletResponseGot.setHeader("Content-Disposition",
						"attachment; filename=\"" + "Reports" + ".zip\"");
				httpServletResponseGot.setHeader("Cache-Control", "");
				httpServletResponseGot.setHeader("Pragma", "");
				httpServletResponseGot.setDateHeader("Expires", 0);
				write(zipByteArray, httpServletResponseGot);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a new TransformerFactory on each call, compiles the stylesheet and transforms the
	 * tree's input stream into a byte buffer decoded with the platform default charset. On a
	 * transformer error it returns the error message and location as the report text; on an
	 * IOException it returns an empty report.
	 */
	public static String transformXmlReport(URL urlXSLT, XmlTree xmlReport) {
		String strReport = "";
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			StreamSource xslStreamSource = new StreamSource(urlXSLT.openStream());
			Transformer transformer = tFactory.newTransformer(xslStreamSource);
			StreamSource xmlStreamSource = new StreamSource(xmlReport.toInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(baos);
			transformer.transform(xmlStreamSource, streamResult);
			strReport = new String(baos.toByteArray());
		} catch (TransformerConfigurationException e) {
			strReport = e.getMessageAndLocation();
			e.printStackTrace();
		} catch (TransformerException e) {
			strReport = e.getMessageAndLocation();
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strReport;
	}

	private byte[] getImage(HttpServletRequest httpServletRequestGot, SortedSet<ReportingDataContainer> setDataGot) {
		byte[] image = null;
		String strID = httpServletRequestGot.getParameter("id");
		String strName = httpServletRequestGot.getParameter("name");
		String strChart = httpServletRequestGot.getParameter("chart");
		String strTask = httpServletRequestGot.getParameter("task"); // needed for Gantt charts if strID holds the Instance-ID

		Chart chart = null;
		// Null data gives a null image, which callers either write as the text message or replace
		// with the placeholder image.
		if (setDataGot != null) {
			// The chart type can be named or numbered, case-insensitively: chart=3 or
			// chart=stackedbarchart gives a stacked bar chart. Absent or unknown values fall back
			// to a bar chart.
			if (strChart != null) {
				if (strChart.equalsIgnoreCase("GanttChart") || strChart.equalsIgnoreCase("1")) {
					chart = new GanttChart();
				} else if (strChart.equalsIgnoreCase("BarChart") || strChart.equalsIgnoreCase("2")) {
					chart = new BarChart();
				} else if (strChart.equalsIgnoreCase("StackedBarChart") || strChart.equalsIgnoreCase("3")) {
					chart = new StackedBarChart();
				} else if (strChart.equalsIgnoreCase("PolarChart") || strChart.equalsIgnoreCase("4")) {
					chart = new PolarChart();
				} else {
					chart = new BarChart();
				}
			} else {
				chart = new BarChart();
			}

			// Headline precedence: a Gantt-by-instance task reads the id as an instance id;
			// otherwise a usable id is read as a definition id; otherwise the name parameter is
			// used as given.
			if (strTask != null && (strTask.equalsIgnoreCase("reportGanttByInstance") || strTask.equalsIgnoreCase("2"))) {
				chart.setHeadline(loomBPMReportingManager.getProcessDefinitionNamePerInstance(Formater.getInstance().getLongValue(strID)));
			} else if (strID != null && !strID.equalsIgnoreCase("undefined")) {
				chart.setHeadline(loomBPMReportingManager.getProcessDefinitionName(Formater.getInstance().getLongValue(strID)));
			} else if (strName != null && !strName.equalsIgnoreCase("undefined")) {
				chart.setHeadline(strName);
			}

			chart.setDataContainer(setDataGot);
			String strWidth = httpServletRequestGot.getParameter("width");
			String strHeight = httpServletRequestGot.getParameter("height");
			// Only when both width and height are "-1" is the size replaced with 1280x1024. A
			// single "-1" is passed through unchanged.
			if ("-1".equalsIgnoreCase(strWidth) && "-1".equalsIgnoreCase(strHeight)) {
				strWidth = "1280";
				strHeight = "1024";
			}
			chart.setWindowSize(strWidth, strHeight);
			// A null headline means the id lookup found no name, so no image is drawn and the
			// caller receives null.
			if (chart != null && chart.getHeadline() != null) // handle invalid
																// IDs
			{
				image = chart.writeChart();
			}
		}
		return image;
	}

	/**
	 * Endpoint whose name matches the literal text "null"; it answers with the placeholder image.
	 */
	@Override
	public void donull(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		handleMissingParameter(httpServletRequestGot, httpServletResponseGot);
	}
	
	/**
	 * Endpoint whose name matches the literal text "undefined"; it answers with the same
	 * placeholder image as donull.
	 */
	@Override
	public void doundefined(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		handleMissingParameter(httpServletRequestGot, httpServletResponseGot);
	}

	/**
	 * Sends a one-pixel JPEG so that an image request still gets an image. If encoding fails, the
	 * buffer stays empty and zero bytes are written.
	 */
	@Override
	public void handleMissingParameter(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
		BufferedImage image;
		image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.drawLine(0, 0, 1, 1);
		g.dispose();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", baos);
		} catch (IOException e) {
			logger.error(e);
		}
		
		write(baos.toByteArray(), httpServletResponseGot);
	}

	/**
	 * Null data is sent as a short text message. The stream is closed afterwards, so nothing more
	 * can be written to this response, and an IOException is only logged.
	 */
	private final void write(byte[] bDataGot, HttpServletResponse httpServletResponseGot) {
		try {
			ServletOutputStream sos = httpServletResponseGot.getOutputStream();
			if (bDataGot != null) {
				sos.write(bDataGot);
			} else {
				sos.write("No Data or wrong Task".getBytes());
			}
			sos.close();
		} catch (IOException e) {
			logger.warn(e);
		}
	}

	@Override
	public void setHttpServlet(HttpServlet httpServletGot) {
		this.httpServlet = httpServletGot;
		
	}

	@Override
	public HttpServlet getHttpServlet() {
		return this.httpServlet;
	}

	@Override
	public void doReportDeploymentHistory(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot)
			throws IOException {
		String strName = httpServletRequestGot.getParameter("name");

		URL urlXSLT = null;

		String strLangExtension = "_" + getLocale().getLanguage();
		String strStylePath = DefaultConfiguration.getPropertyValue("oem") != null ? "loom-portal.war" + DefaultConfiguration.getPropertyValue("oem") + "/" : "";
		urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/pdfDeploymentHistoryGen" + strLangExtension + ".xsl");

		if (urlXSLT == null) {
			urlXSLT = getClass().getClassLoader().getResource(strStylePath + "styles/pdfDeploymentHistoryGen" + strSTANDARD_LANGUAGE_EXTENSION + ".xsl");
		}
		
		// Builds the deployment history XML for the process name given in the "name" parameter.
		String strReport = loomBPMReportingManager.getProcessDeploymentHistoryByProcessName(strName);
		logger.warn(strReport);

		byte[] reportFinal = loomBPMReportingManager.convertXmlToPdf(new ByteArrayInputStream(strReport.getBytes()), urlXSLT.openStream());

		String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_" + Formater.getInstance().getTimeString(Calendar.getInstance(),
				new Locale("de", "DE"));
		strDate = strDate.replace(":", "-").replace(".", "_");
		httpServletResponseGot.setHeader("Content-Disposition", "attachment; filename=\"tim_report_" + strDate + "_" + toFileNamePart(strName) + ".pdf\"");
		httpServletResponseGot.setContentType("application/pdf");
		httpServletResponseGot.setHeader("Cache-Control", "");
		httpServletResponseGot.setHeader("Pragma", "");
		httpServletResponseGot.setDateHeader("Expires", 0);

		// Like doReportCurrentProcessInstanceStatus, this writes directly and leaves the stream
		// open.
		try {
			httpServletResponseGot.getOutputStream().write(reportFinal);
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	@Override
	public void doGetSignavioGraphicManaged(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) {
	
		String strFileType = httpServletRequestGot.getParameter("filetype");
		// An absent filetype defaults to "svg". The combined key is id plus extension, so id=42
		// gives "42.svg".
		strFileType = strFileType == null ? "svg" : strFileType;
		String strSignavioId = httpServletRequestGot.getParameter("id") + "." + strFileType;
		
		try{
			Context context = JNDIHelper.getJNDIContext(httpServletRequestGot);
			DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, context);
			Document<?> doc = null;
			// The part before the first dot must be a numeric definition id, or parseLong throws.
			// getFileName maps "42.svg" to the document name "processimage.svg".
			doc = documentManager.getDocumentByEntity(ProcessDefinition.class, Long.parseLong(strSignavioId.split("\\."   )[0]), getFileName(strSignavioId, httpServletRequestGot));
			// The fallback appends ".png", so "42.svg.png" maps to "processimage.png".
			if (doc == null) {
				doc = documentManager.getDocumentByEntity(ProcessDefinition.class, Long.parseLong(strSignavioId.split("\\."   )[0]), getFileName(strSignavioId + ".png", httpServletRequestGot));
			}
			// A missing document or non-Blob content throws here, which leads to the 500 response
			// below.
			Blob docContent = (Blob)doc.getContent();
			httpServletResponseGot.setContentType(doc.getContentType());
			InputStream is = docContent.getBinaryStream();
			OutputStream os = httpServletResponseGot.getOutputStream(); 
			int nextChar;
	        // Copies one byte at a time. Casting to char and then calling write(int) sends the low
	        // 8 bits, so the bytes arrive unchanged.
	        while ((nextChar = is.read()) != -1) { 
	            os.write((char)nextChar); 
	        }
		} catch(Exception e){
			// Any failure along the way answers with HTTP 500 and a message naming the requested
			// key, then logs the exception.
			httpServletResponseGot.setContentType("text/plain");
			try {
				httpServletResponseGot.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No valid input or file not found for: " + strSignavioId);
			} catch (IOException e1) {}
			logger.error(e);
		}
	}
	
	
	/**
	 * Picks the stored document name from the key's extension, checked in this order: png, then js
	 * or json, then svg. Any other extension uses the text after the first dot, so "7.xml" gives
	 * "processdefinition.xml" and "7.a.b" gives "processdefinition.a".
	 */
	private static String getFileName(String strSignavioId, HttpServletRequest request){
		if(strSignavioId.endsWith(".png")){
			return "processimage.png";
		}if(strSignavioId.endsWith(".js") || strSignavioId.endsWith(".json")){
			return "processdefinition.json";
		}if(strSignavioId.endsWith(".svg")){
			return "processimage.svg";
		}else{
			return "processdefinition." + strSignavioId.split("\\.")[1];
		}
	}
	
}
