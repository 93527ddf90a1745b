package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.LoomException;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.beans.LoomBPMPIReportingManager;
import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.PDApproachibilityMatrixBuilder;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.beans.dao.LoomBPMPIReportDAO;
import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.ExceptionLogHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.solsarel.util.xml.XmlTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Blob;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.rowset.serial.SerialBlob;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.jboss.crypto.CryptoUtil;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.matrix.ProcessDefinitionApproachibilityMatrix;
import org.jbpm.graph.exe.Comment;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.exe.TaskInstance;

@Stateless
@SecurityDomain("loom")
public class LoomBPMPIReportingManagerImpl implements LoomBPMPIReportingManager {	
	
	/** Stylesheet path for process instance report. */
	private static final String PI_REPORT_NAME_TEMPLATE = "styles/reports/processinstance/processInstanceReport";
	
	/** Stylesheet path for the translation labels. */
	private static final String PI_REPORT_LABELS_TEMPLATE = "styles/reports/processinstance/lang_resources/report_labels";
	
	/** war file name for images */
	private static final String PI_REPORT_WAR_FILE_NAME = "loom-portal.war";
	
	public static final String REPORT_FORMAT_PDF = "pdf";
	
	public static final String REPORT_FORMAT_XSL = "xls";
	
	/** URL to the needed images. */
	private static final URL ampelGruen = LoomBPMReportingManagerImpl.class.getClassLoader().getResource(PI_REPORT_WAR_FILE_NAME+"/resrc/img/png/ampelGruen.png");
	private static final URL ampelGelb = LoomBPMReportingManagerImpl.class.getClassLoader().getResource(PI_REPORT_WAR_FILE_NAME+"/resrc/img/png/ampelGelb.png");
	private static final URL ampelRot = LoomBPMReportingManagerImpl.class.getClassLoader().getResource(PI_REPORT_WAR_FILE_NAME+"/resrc/img/png/ampelRot.png");
	private static final URL ampelLeer = LoomBPMReportingManagerImpl.class.getClassLoader().getResource(PI_REPORT_WAR_FILE_NAME+"/resrc/img/png/ampelLeer.png");
	
	// datetimeformat
	private static final String PATTERN_TASK_CREATION_TIME_FORMAT_DE = "dd.MM.yyyy - HH:mm";

	private static final String PATTERN_TASK_CREATION_TIME_FORMAT_EN = "MM/dd/yyyy - hh:mm a";
	
	/** ampel xml status. */
	private static final String ampelGreen = "green";
	private static final String ampelYellow = "yellow";
	private static final String ampelRed = "red";
	private static final String ampelBlick = "look";

	/** status names.
	 * !!! DO NOT CHANGE - FIXED GIVEN BY THE REPORT TEMPLATE !!!
	 * */
	private static final String STATUS_OPEN = "open";   
	private static final String STATUS_CLOSED = "closed";
	private static final String STATUS_NOT_GENERATED = "notgenerated";
	
	private static final String NO_USER = "kein Bearbeiter gesetzt";
	private static final String NO_GROUP = "Keine Gruppe";
	
	private static final String SHOW_REAL_USER_NAME = "realname";
	private static final String SHOW_SYATEM_USER_NAME = "systemname";
	
	/** fixed fillers for not set cases. */
	private static final String NO_DATA = "-";
	
	private static final int HEADER_EXEL_ROWS = 13;
	
	/** logger. */
	private static final Log logger = LogFactory.getLog(LoomBPMPIReportingManagerImpl.class.getName());

	/** language en or de */
	private String language = "en";
	
	@EJB
	private LoomBPMReportingManager loomBPMReportingManager;
	@EJB
	private ProcessInstanceManager processInstanceManager;
	@EJB
	private NodeManager nodeManager;
	@EJB
	private IdentityManager identityManager;
	@EJB
	private TaskManager taskManager;
	@EJB
	private BlogManager blogManager;
	@EJB
	private ProcessVariableManager processVariableManager;
	@EJB
	private LoomBPMPIReportDAO loomBPMPIReportDAO;
	@EJB
	private PDApproachibilityMatrixBuilder pdApproachibilityMatrixBuilder;
	@EJB
	private DocumentManager documentManager;
	
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;		
	
	/**
	 * @see {@link LoomBPMPIReportingManager#createPIReport(Long, String, String, boolean, boolean, boolean, boolean, boolean, String)}
	 */
	@Override
	@ContextualRolesAllowed({@ContextualRole(name = "owner", target=ProcessDefinition.class)})	
	@Interceptors(CommonContextualRoleInterceptor.class)
	public byte[] createPIReport(	@ContextParameter(Class=ProcessInstance.class) Long piId,
									String format, String language, boolean showActivitiesTable, 
									boolean showActivitiesNotes, boolean showInstanceNotes, 
									boolean showSmartForm, boolean showProcessGraphic,  String userDisplayMode) {
		
		return this.createPIReport(piId, format, language, showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic, userDisplayMode, null, null);
		
	}
	
	 @Override
	 @ContextualRolesAllowed({@ContextualRole(name = "owner", target=ProcessDefinition.class)})	
	 @Interceptors(CommonContextualRoleInterceptor.class)
	 public byte[] createPIReport(@ContextParameter(Class=ProcessInstance.class) Long piId,
									String format, String language, boolean showActivitiesTable, boolean showActivitiesNotes, 
									boolean showInstanceNotes, boolean showSmartForm, boolean showProcessGraphic,  String userDisplayMode, 
									String timezone, Locale locale) {
		
		// The chosen language is kept in a field of a stateless bean, so its value is only
		// meaningful within this call.
		this.language = language;
		
		boolean showUserRealName = ( userDisplayMode.equals(SHOW_REAL_USER_NAME) ) ? true : false;
		
		// With an "oem" property set, stylesheets are looked up under the war name followed by
		// that value; otherwise the path is the template name (a class loader finds no "/..." name).
		String rootPath = (DefaultConfiguration.getPropertyValue("oem") != null) ? PI_REPORT_WAR_FILE_NAME + DefaultConfiguration.getPropertyValue("oem") + "/" : "";
		
		String strStylePath = String.format("%s%s_%s.xsl", rootPath, PI_REPORT_NAME_TEMPLATE, format);
		
		String strLabelsPath = String.format("%s%s_%s.xsl", rootPath, PI_REPORT_LABELS_TEMPLATE, language);
		
		try {
			
			// fails if there is no labels file for the requested language
			getClass().getClassLoader().getResource(strLabelsPath).getFile();
	    	
		} catch ( Exception e ) {
			
			this.language = new Locale("en").getLanguage();
			
			strLabelsPath = String.format("%s%s_%s.xsl", rootPath, PI_REPORT_LABELS_TEMPLATE, this.language);
			
		}						
				
		URL urlLabels = getClass().getClassLoader().getResource(strLabelsPath);		
		
		// The labels stylesheet is copied to a temp file because the transformer receives it as a
		// file path parameter, not as a stream. The millisecond timestamp keeps names apart, but
		// two calls in the same millisecond would share a file.
		String xsltLabelsFilePath =  System.getProperty("jboss.server.temp.dir") + "/+tmp" + System.currentTimeMillis() + ".xsl";
		
		File tmpXslFile = new File(xsltLabelsFilePath);
		
		PrintWriter pw;
		
		try {
			
			pw = new PrintWriter(tmpXslFile);
			
			StreamSource xslStreamSource = new StreamSource(urlLabels.openStream());
			
			Scanner sc = new Scanner(xslStreamSource.getInputStream());
				
			while(sc.hasNextLine())
			{
				pw.println(sc.nextLine());
			}
			
			pw.close();
			sc.close();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}		
		
		InputStream styleSheetStream = getClass().getClassLoader().getResourceAsStream(strStylePath);		
		
		String reportXML = getProcessDescriptionForPI(piId, showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic, showUserRealName, timezone, locale);		
		
		ByteArrayInputStream reportDataInputStream = new ByteArrayInputStream(reportXML.getBytes());
		
		byte[] returnValue = null;
		
		// Any format other than "pdf" or "xls" returns null.
		if ("pdf".equals(format)) {
			
			returnValue = createPDFReport(piId, reportDataInputStream, styleSheetStream, xsltLabelsFilePath,
											showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic);
		} else if ("xls".equals(format)) {
			
			returnValue = createExelReport(reportDataInputStream, styleSheetStream, xsltLabelsFilePath,
											showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic);
		}
		
		// The temp file is deleted only when closing the streams succeeds, and only after the
		// report bytes have been produced.
		try {
			
			styleSheetStream.close();
			reportDataInputStream.close();
			tmpXslFile.delete();
			
			return returnValue;
			
		} catch (IOException ex) {
			
			throw new LoomException("LoomBPMPIReportingManagerImpl:createPIReport - error when trying to close data input stream");
		}
	}

	/** Creates a pdf report for the given process instance ID, with given language and style data.
	 * @param piId process instance ID, for which report should be created.
	 * @param reportDataInputStream special data input stream, which contains description of a process instance(name, tasks, nodes etc).
	 * @param styleSheetStream stylesheet input stream used for the transformation.
	 * @param xsltLabelsFilePath path to the label xsl files.
	 * @return generated pdf report document.
	 */
	private byte[]
		createPDFReport(Long piId, InputStream reportDataInputStream, InputStream styleSheetStream, String xsltLabelsFilePath,
							boolean showActivitiesTable, boolean showActivitiesNotes, boolean showInstanceNotes, boolean showSmartForm, boolean showProcessGraphic) {
		
		ByteArrayOutputStream out = null;
		FopFactory fopFactory = FopFactory.newInstance();
		out = new ByteArrayOutputStream();
		byte[] returnValue = null;
		try {
			try {
				Fop fop = fopFactory.newFop("application/pdf", out);

				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = factory.newTransformer(new StreamSource(styleSheetStream));
				
				transformer.setParameter("languageFile", xsltLabelsFilePath);
				transformer.setParameter("showActivitiesTable", showActivitiesTable);
				transformer.setParameter("showActivitiesNotes", showActivitiesNotes);
				transformer.setParameter("showInstanceNotes", showInstanceNotes);
				transformer.setParameter("showSmartForm", showSmartForm);
				transformer.setParameter("showProcessGraphic", showProcessGraphic);
				
				// The process graphic is passed as a base64 parameter and only read when
				// requested; an empty string is passed if the image cannot be loaded.
				if (showProcessGraphic){
					ProcessInstance processInstance = loomBPMPIReportDAO.findEntityById(ProcessInstance.class, piId);
					ProcessDefinition processDefinition = processInstance.getProcessDefinition();
					transformer.setParameter("imageData", getProcessGraphic(processDefinition));
				}
				//ResultSource, ohne Pdf Envelope
				Source src = new StreamSource(reportDataInputStream);
				// FOP consumes the transformer's SAX events directly, so the PDF is written into
				// out during transform.
				Result res = new SAXResult(fop.getDefaultHandler());
				
				transformer.transform(src, res);
				returnValue = out.toByteArray();

			} catch (Exception e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
				throw new RuntimeException(e);
			}
		} catch (Throwable e) {
			try {
				out.close();
				
			} catch (IOException ex) {
			
				throw new RuntimeException(ex);
			}
			throw e;
		}
		try {
			out.close();
			return returnValue;
			
		} catch (IOException ex) {
		
			throw new RuntimeException(ex);
		}
	}
	
	/** creates an exel report for given process instance.
	 * @param reportDataInputStream special data input stream, which contains description of a process instance(name, tasks, nodes etc).
	 * @param styleSheetStream stylesheet input stream used for the transformation.
	 * @param xsltLabelsFilePath path to the label xsl file.
	 * @return the exel report of the process instance.
	 */
	private byte[] createExelReport(InputStream reportDataInputStream, InputStream styleSheetStream, String xsltLabelsFilePath,
			boolean showActivitiesTable, boolean showActivitiesNotes, boolean showInstanceNotes, boolean showSmartForm, boolean showProcessGraphic) {
		
		/* to collect the results */
		ByteArrayOutputStream baos = null;
		byte[] returnValue;
				
		try {
			try {
				
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer(new StreamSource(styleSheetStream));
				
				transformer.setParameter("languageFile", xsltLabelsFilePath);
				transformer.setParameter("showActivitiesTable", showActivitiesTable);
				transformer.setParameter("showActivitiesNotes", showActivitiesNotes);
				transformer.setParameter("showInstanceNotes", showInstanceNotes);
				transformer.setParameter("showSmartForm", showSmartForm);
				transformer.setParameter("showProcessGraphic", showProcessGraphic);
				
				StreamSource xmlStreamSource = new StreamSource(reportDataInputStream);
				
				baos = new ByteArrayOutputStream();
				StreamResult streamResult = new StreamResult(baos);
				
				transformer.transform(xmlStreamSource, streamResult);
				
				returnValue = baos.toByteArray();
				
				/*
				 * Excel line breaks: line breaks already escaped before the
				 * transformation get escaped a second time, so undo that here.
				 */
				String strToAddTransform = new String(returnValue);			
				// Line breaks written as "&#10;" get escaped again by the transformer to
				// "&amp;#10;"; this turns them back so the spreadsheet shows real line breaks.
				strToAddTransform = strToAddTransform.replaceAll("&amp;#10;", "&#10;");
				returnValue = strToAddTransform.getBytes();
				
			} catch (TransformerConfigurationException e) {
				
				logger.error(com.solsarel.util.formating.ExceptionLogHelper.formatException(e), e);
				throw new RuntimeException(e);
				
			} catch (TransformerException e) {
				
				logger.error(com.solsarel.util.formating.ExceptionLogHelper.formatException(e), e);
				throw new RuntimeException(e);
				
			}
		} catch (Throwable e) {
			try {
				
				if (baos != null) {
					baos.close();
				}
				
			} catch (IOException ex) {				
				
				throw new RuntimeException(ex);
			}
			throw e;
		}
		try {
			
			if (baos != null) {
				baos.close();
			}
			
			return returnValue;
			
		} catch (IOException ex) {
		
			throw new RuntimeException(ex);
		}
		
	}	
	
	/**
	 * Cleans given string from not allowed letters for exel worksheet names.
	 * Special signs \ / * [ ] : ? are replaced with blank spaces.
	 * @param name given worksheets string.
	 * @return clean worksheet string.
	 */
	private String createWorksheetName(String name) {
		// Matches the characters \ / * [ ] : ? that spreadsheet sheet names may not contain; each
		// is replaced by a blank, so "a/b?" becomes "a b ".
		String specialChars = "[\\\\\\/\\*\\[\\]\\:\\?]";
		return name.replaceAll(specialChars, " ");
	}

	/**
	 * @param piId process instance ID, for which the report should be created.
	 * @param showActivitiesTable flag which indicates, if the report should contain the activities table.
	 * @param showActivitiesNotes flag which indicated, if th report should contain Notes.
	 * @param showInstanceNotes flag which indicates, if the report should contain notes.
	 * @param showSmartForm flag which indicates, if the report should contain smartform.
	 * @param showProcessGraphic flag which indicates, if the report should contain the process graphic.
	 * @return XML representation of the given process instance and its children.
	 */
	private String getProcessDescriptionForPI(Long piId, boolean showActivitiesTable, boolean showActivitiesNotes, boolean showInstanceNotes, boolean showSmartForm, boolean showProcessGraphic, boolean showUserRealName, String timezone, Locale locale) {
		
		XmlTree report = new XmlTree("loomreport");
		User user = identityManager.getCurrentUser();

		report.addAttribute("datetime", getFormattedTimeStrForReport(Calendar.getInstance(), user, timezone, locale));
		report.addAttribute("timezone", getZoneOffSet(user, timezone));
		
		ProcessInstance pi = entityManager.find(ProcessInstance.class, piId);
		
		report.addAttribute("rootpiname", pi.getName());
		
		report.addAttribute("worksheetpiname", createWorksheetName(pi.getName()));
		
		String strLogoPath = (DefaultConfiguration.getPropertyValue("oem") == null)
				? "/resrc/img/png" : DefaultConfiguration.getPropertyValue("oem");

		report.addAttribute("logolink",	getClass().getClassLoader().getResource(PI_REPORT_WAR_FILE_NAME + strLogoPath + "/logo_report.png"));
				
		// collect all results into one report tree
		XmlTree reportXmlTree = getInstanceReportCascade(report, piId, showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic, showUserRealName, timezone, locale);
		
		return getReportXmlAsString(reportXmlTree);
	}
	
	/**
	 * Creates string representation of a given report.
	 * @param report given report.
	 * @return string representation of a given report.
	 */
	private String getReportXmlAsString(XmlTree report){
		
		// Two processing instructions are placed before the report tree; the transformers used
		// here take their stylesheet from the code, not from the href.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <?xml-stylesheet type=\"text/xsl\" href=\"report2html.xsl\" ?>" + report.toString();
	}	
	
	/**
	 * Adds the report of the given process instance and, recursively, of all its sub process instances to the report.
	 * @param report report tree to add to.
	 * @param processInstanceID process instance ID.
	 * @return the given report tree.
	 */
	private XmlTree getInstanceReportCascade(XmlTree report, Long processInstanceID, boolean showActivitiesTable,
																					boolean showActivitiesNotes,
																					boolean showInstanceNotes,
																					boolean showSmartForm,
																					boolean showProcessGraphic,
																					boolean showUserRealName,
																					String timezone, Locale locale) {
		
		// Get the process instance subtree report
		XmlTree piReport = getProcessInstanceReportXml(processInstanceID, showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic, showUserRealName, timezone, locale);
		report.addChild(piReport);
		
		// Get sub processes and recursively compute their reports
		ProcessInstance processInstance = loomBPMPIReportDAO.findEntityById(ProcessInstance.class, processInstanceID);
		List<ProcessInstance> subInstances = this.processInstanceManager.getSubProcessInstances(processInstance);
		for (ProcessInstance subInstance : subInstances) {
			// Recursion has no depth guard, so it follows the sub process chain as far as it goes.
			this.getInstanceReportCascade(report, subInstance.getId(), showActivitiesTable, showActivitiesNotes, showInstanceNotes, showSmartForm, showProcessGraphic, showUserRealName, timezone, locale);
		}
		
		return report;	
	}
	
	/**
	 * @param processInstanceID process instance ID, for which the report should be created.
	 * @param showActivitiesTable flag if the table with activities data should be included into the report.
	 * @param showInstanceNotes flag if the instance notes should be included into the report.
	 * @param showSmartForm flag if the smartform should be included into the report.
	 * @param showProcessGraphic flag if the report should include the process graphic
	 * @return XML representation of a process instance.
	 */
	private XmlTree getProcessInstanceReportXml(Long processInstanceID, boolean showActivitiesTable,
																		boolean showActivitiesNotes,
																		boolean showInstanceNotes,
																		boolean showSmartForm,
																		boolean showProcessGraphic,
																		boolean showUserRealName,
																		String timezone, Locale locale) {
		
		ProcessInstance processInstance = 
				loomBPMPIReportDAO.findEntityById(ProcessInstance.class, processInstanceID);
		
		User user = identityManager.getCurrentUser();
		
		XmlTree instance = new XmlTree("processinstance");
		
		if (processInstance.getEnd() != null) {
			
			Calendar calInstEnd = Calendar.getInstance();
			calInstEnd.setTime(processInstance.getEnd());			
			instance.addAttribute("end", getFormattedTimeStrForReport(calInstEnd, user, timezone, locale));
			
		} else {
			
			instance.addAttribute("end", "");
		}
		
		if (processInstance.getStart() != null) {
			
			Calendar calInstStart = Calendar.getInstance();
			calInstStart.setTime(processInstance.getStart());
			instance.addAttribute("start", getFormattedTimeStrForReport(calInstStart, user, timezone, locale));
			
		} else {
			
			instance.addAttribute("start", "");
		}
		
		instance.addAttribute("id", processInstance.getId());
		instance.addAttribute("definitionname", processInstance.getProcessDefinition().getName());
		instance.addAttribute("instancename", processInstance.getName());
		// Newlines become "&#13;" so the XSL output keeps line breaks.
		instance.addAttribute("desc", (processInstance.getDescription() != null) 
																	? processInstance.getDescription().replaceAll("\n", "&#13;")
																	: "");
		// The creation date is the time the report is built, not the instance's own creation.
		instance.addAttribute("creationdate", getFormattedTimeStrForReport(Calendar.getInstance(), user, timezone, locale));
		instance.addAttribute("timezone", getZoneOffSet(user, timezone));
		instance.addAttribute("token", processInstance.getRootToken().getId());
		instance.addAttribute("parenttoken", (processInstance.getSuperProcessToken() != null) 
																			? processInstance.getSuperProcessToken().getId()
																			: "");
		
		
		if (showActivitiesTable) {
			XmlTree activities = getActivitiesXmlTree(processInstanceID, showUserRealName, timezone, locale);
			instance.addChild(activities);
		}
		
		if (showActivitiesNotes) {
			XmlTree activitiesNotes = createActivitiesNotesXmlTree(processInstanceID, showUserRealName, timezone, locale);
			instance.addChild(activitiesNotes);
		}
		if (showInstanceNotes) {
			XmlTree instanceNotes = createInstanceNotesXmlTree(processInstanceID, showUserRealName, timezone, locale);
			instance.addChild(instanceNotes);
		}
		
		if (showSmartForm) {
			XmlTree variables = getVariablesAsReport("ProcessInstance", processInstance.getId());
			instance.addChild(variables);
		}
		
		if (showProcessGraphic) {
			// fill in graphic value into the sheet template here
			XmlTree graphicTree = new XmlTree("graph");
			instance.addChild(graphicTree);
		}
		
		long openActivityCount = nodeManager.findOpenNodeInstancesCountByProcessInstanceID(processInstanceID);
		long activityCount = nodeManager.findOpenNodeActivityCountByProcessInstanceID(processInstanceID);
		
		instance.addAttribute("openActivitiesCount", openActivityCount);
		instance.addAttribute("activitiesCount", activityCount);
		
		// Archived instances get status -1; otherwise 1 while any activity is open, else 0.
		if (processInstance.isArchive()) {
			
			instance.addAttribute("status", -1);
			
		} else {
			
			instance.addAttribute("status", (openActivityCount > 0) ? "1" : "0");
		}
		
		return instance;
	}

	/**
	 * Formats the given calendar as a short localized date time, using the given time zone and locale
	 * or, if not both are set, the user's time zone offset and the client's default language.
	 * @param calendar time to format, may be null.
	 * @param user current user.
	 * @return formatted time or an empty string.
	 */
	private String getFormattedTimeStrForReport(Calendar calendar, User user, String timezone, Locale locale) {
		
		if (calendar == null) {
			
			return "";
		}
		
		ZonedDateTime zdt;
		// An explicit zone is used only when both timezone and locale are given; a timezone
		// without a locale falls back to the user's profile offset and client language.
		if(timezone != null && locale != null) {
			// ZoneId.of throws for an unknown zone id, which aborts the whole report.
			ZoneId zoneId = ZoneId.of(timezone);
			LocalDateTime ldt = LocalDateTime.ofInstant(calendar.toInstant(), zoneId);
			zdt = ldt.atZone(zoneId);
		} else {
			ZoneId zoneId = ZoneId.systemDefault();
			locale = user.getClient().getClientProfile().getDefaultLanguage();
			LocalDateTime ldt = LocalDateTime.ofInstant(calendar.toInstant(), zoneId);
			// Without an explicit zone and locale, the instant is re-expressed at the user's fixed
			// profile offset and formatted with the client's default language, so the system zone
			// only serves as an intermediate step and does not change the printed time.
			zdt = ZonedDateTime.ofInstant(ldt.atZone(zoneId).toInstant(), getZoneOffSet(user));
		}
		
		final DateTimeFormatter pattern = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale);
		return zdt.format(pattern);
	}
	
	/**
	 * <p>
	 * Determines the ZoneOffset from the user time zone.
	 * </p>
	 * @param user The session user whose offset is to be determined.
	 * @return ZoneOffset from the user timezone.
	 */
	private ZoneOffset getZoneOffSet(User user) {
	  
		return getZoneOffSet(user, null);
	}
	
	private ZoneOffset getZoneOffSet(User user, String timezone) {
	  
		ZoneOffset offset;
		
		if(timezone != null) {
			
			ZoneId timeZoneId = ZoneId.of(timezone);
			offset = timeZoneId.getRules().getOffset(Instant.now()); 
		} else if(user != null) {
			
			// The profile offset is negated and split into hours and minutes; for a stored value
			// of -90, timeZoneOffset is 90, giving +01:30. Both parts keep the same sign, as
			// ZoneOffset.ofHoursMinutes requires, so -330 becomes 5 hours 30 minutes.
			int timeZoneOffset = (int) user.getUserProfile().getTimezoneOffset() * -1;
	    	int timeZoneOffsetHours = timeZoneOffset / 60;
	    	int timeZoneOffsetMinutes = timeZoneOffset % 60;
	    	offset = ZoneOffset.ofHoursMinutes(timeZoneOffsetHours, timeZoneOffsetMinutes);
		} else {
			ZoneId systemZone = ZoneId.systemDefault();
			offset = systemZone.getRules().getOffset(Instant.now());
		}
		
		return  offset;
	}
	
	/**
	 * Determines the status from the real start and end.
	 * @param realStart real start
	 * @param realEnd real end
	 * @return status string
	 */
	private String getStatusForRealStartEnd(Date realStart, Date realEnd) {
		
		String activityStatus = null;
		
		// A start without an end is open, both set is closed, neither is not generated. An end
		// without a start matches no branch and yields null, which makes the node status equals
		// call throw.
		if ((realEnd == null) && (realStart == null)) {
			
			activityStatus = STATUS_NOT_GENERATED;
			
		} else if ((realEnd == null) && (realStart != null)) {
			
			activityStatus = STATUS_OPEN;
			
		} else if ((realEnd != null) && (realStart != null)) {
			
			activityStatus = STATUS_CLOSED;
		}
		
		return activityStatus;
	}
	
	private String getUserStringRepresentation(User user, String noUserStr, boolean showRealUserName) {
		
		if (user == null) {
			
			return noUserStr;
		}	
		
		// Builds the "first last(login)" form that the string overload splits apart again; the
		// real name part keeps the trailing blank before "(".
		return getUserStringRepresentation(user.getNamefirst()+" "+user.getNamelast() + "(" + user.getName() + ")", noUserStr, showRealUserName);
	}
	
	private String getUserStringRepresentation(String user, String noUserStr, boolean showRealUserName) {
		
		if (user == null) {
			
			return noUserStr;
		}	
		
		if( showRealUserName ) {
			
			// The string is expected as "real name(login)": real name mode keeps everything before
			// the first "(", otherwise the text between the first "(" and the last ")" is kept. A
			// string without parentheses makes substring throw.
			return user.substring(0, user.indexOf("("));
		} else {
			
			return user.substring(user.indexOf("(") + 1, user.lastIndexOf(")"));
		}
	}

	private XmlTree createInstanceNotesXmlTree(Long processInstanceID, boolean showUserRealName, String timezone, Locale locale) {
		
		ProcessInstance processInstance = 
					loomBPMPIReportDAO.findEntityById(ProcessInstance.class, processInstanceID);
		return getDocumentsAsReport("instancenotes", "instancenote", 
												processInstance.getName(), "ProcessInstance", processInstance.getId(), showUserRealName, timezone, locale);
	}
	
	private XmlTree createActivitiesNotesXmlTree(Long processInstanceID, boolean showUserRealName, String timezone, Locale locale) {
		
		/* user locale */
		User user = identityManager.getCurrentUser();
		GregorianCalendar cal = new GregorianCalendar(user.getLocale());
		TimeZone timeZone = cal.getTimeZone();
		
		XmlTree activityNotes = new XmlTree("activitynotes");		
		
		List<NodeInstance> nodeInstances = 
			nodeManager.findNodeInstancesByProcessInstanceIDQuery(processInstanceID, "order by o.name, o.calFAZ, o.calFEZ, o.id");
				
		for (NodeInstance nodeInstance : nodeInstances) {
			
			// Nodes that never ended in a finished instance are skipped, since they can no longer
			// run.
			if (nodeInstance.getProcessInstance().hasEnded() && nodeInstance.getRealEnd() == null) {
				
				continue;
			}
			
			Node node = loomBPMPIReportDAO.findEntityById(Node.class, nodeInstance.getNode().getId());
				
			// Only task nodes and start states are reported; other node types are skipped.
			if (!(TaskNode.class.isAssignableFrom(node.getClass()))
					&& !(StartState.class.isAssignableFrom(node.getClass()))) {
				
				continue;
			}
			
			activityNotes.addChild(getDocumentsAsReport("notes", "activitynote", node.getName(), "NodeInstance", nodeInstance.getId(), showUserRealName, timezone, locale));
		}
		return activityNotes;
	}
	
	
	private void addStartEndTimeAttribute(XmlTree xmlTree, String attributeName, Date time, String timezone, Locale locale) {
		
		String timeStr = "";
		
		if (time != null) {
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			
			timeStr = getFormattedTimeStrForReport(cal, identityManager.getCurrentUser(), timezone, locale);
			
		} else {
			
			// Writes an empty value first for a null time; the later call writes the empty value
			// again.
			xmlTree.addAttribute(attributeName, "");
		}		
		
		xmlTree.addAttribute(attributeName, timeStr);
	}
	
	private XmlTree getActivitiesXmlTree(Long processInstanceID, boolean showUserRealName, String timezone, Locale locale) {
		
		/* user locale */
		User user = identityManager.getCurrentUser();
		
		/* involved process instance */
		ProcessInstance processInstance = 
				loomBPMPIReportDAO.findEntityById(ProcessInstance.class, processInstanceID);
		
		/* involved process definition */
		ProcessDefinition processDefinition = processInstance.getProcessDefinition();
		
		/* approachibility matrixt of the involved process definition */
		ProcessDefinitionApproachibilityMatrix approachibilityMatrix = processDefinition.getApproachibilityMatrix();

		/* build matrix for process definition if its not representedin DB*/
		if (approachibilityMatrix == null) {						
			
			this.pdApproachibilityMatrixBuilder.buildMatrixForProcessDefinition(processDefinition.getId());
			processDefinition = this.entityManager.merge(processDefinition);
			
			approachibilityMatrix = processDefinition.getApproachibilityMatrix();
		}
		
		GregorianCalendar cal = new GregorianCalendar(user.getLocale());
		TimeZone userTimeZone = cal.getTimeZone();		
		
		XmlTree activities = new XmlTree("activities");		
		
		List<NodeInstance> nodeInstances = 
				nodeManager.findNodeInstancesByProcessInstanceIDQuery(processInstanceID, "order by o.name, o.calFAZ, o.calFEZ, o.id");
					
		List<NodeInstance> activeNodeInstances = 
				this.nodeManager.findOpenNodeInstancesByProcessInstanceID(processInstanceID);
		
		for (NodeInstance nodeInstance : nodeInstances) {
			
			if (nodeInstance.getProcessInstance().hasEnded() && nodeInstance.getRealEnd() == null) {				
				
				continue;
			}
			
			Node node = loomBPMPIReportDAO.findEntityById(Node.class, nodeInstance.getNode().getId());
					
			if (!(TaskNode.class.isAssignableFrom(node.getClass()))
					&& !(StartState.class.isAssignableFrom(node.getClass()))) {
				
				continue;
			}
			
			/** fallback */
			String strEscalationStatus = null;
			
			/** logo link */	
			URL escalationLogoLink = null;
			
			/* determining escalation logo */				
			switch ( nodeInstance.getEscalationStatus() ) {
			
				case 1:
					
					escalationLogoLink = ampelGruen;
					
					strEscalationStatus = ampelGreen;
					
					break;
					
				case 2:						
					
					escalationLogoLink = ampelGelb;
					
					strEscalationStatus = ampelYellow;
					
					break;
					
				case 3:
					
					escalationLogoLink = ampelRot;
					
					strEscalationStatus = ampelRed;
					
					break;
					
				default:
					
					escalationLogoLink = ampelLeer;
					
					strEscalationStatus = ampelBlick;
			}		
			
			/** fallback-status */
			String activityStatus = null;			
			
			/* determinig activity status */
			activityStatus = 
						getStatusForRealStartEnd(
								(nodeInstance.getRealStart() != null) ? nodeInstance.getRealStart().getTime() : null, 
								(nodeInstance.getRealEnd() != null) ? nodeInstance.getRealEnd().getTime() : null);

			/* if a node is not approachible from the current active nodes and will be not triggered, then its not shown */
			if (activityStatus.equals(STATUS_NOT_GENERATED) 
					&& this.isNotApproachibleNode(node, activeNodeInstances, approachibilityMatrix)) {
				
				continue;
			}
			
			List<TaskInstance> taskInstances = 
					loomBPMPIReportDAO.getTaskInstanceListNode(processInstance.getId(), nodeInstance.getId());
			
			// A node without task instances gets a single row with only node fields; otherwise one
			// row is produced per task.
			if (taskInstances.isEmpty()) {
							
				XmlTree activity = new XmlTree("activity");
								
				activity.addAttribute("node.escalation", strEscalationStatus);
				activity.addAttribute("node.SEZ", getFormattedTimeStrForReport(nodeInstance.getCalSEZ(), user, timezone, locale));
				activity.addAttribute("node.FEZ", getFormattedTimeStrForReport(nodeInstance.getCalFEZ(), user, timezone, locale));
				activity.addAttribute("node.SAZ", getFormattedTimeStrForReport(nodeInstance.getCalSAZ(), user, timezone, locale));
				activity.addAttribute("node.FAZ", getFormattedTimeStrForReport(nodeInstance.getCalFAZ(), user, timezone, locale));
				activity.addAttribute("node.name", nodeInstance.getName());
				activity.addAttribute("node.status", activityStatus);
				activity.addAttribute("logolink", escalationLogoLink);
				
				activities.addChild(activity);
										
			} else {
				
				for (TaskInstance task : taskInstances) {
					
					XmlTree activity = new XmlTree("activity");
					
					activity.addAttribute("node.SEZ", getFormattedTimeStrForReport(nodeInstance.getCalSEZ(), user, timezone, locale));
					activity.addAttribute("node.FEZ", getFormattedTimeStrForReport(nodeInstance.getCalFEZ(), user, timezone, locale));
					activity.addAttribute("node.SAZ", getFormattedTimeStrForReport(nodeInstance.getCalSAZ(), user, timezone, locale));
					activity.addAttribute("node.FAZ", getFormattedTimeStrForReport(nodeInstance.getCalFAZ(), user, timezone, locale));
					activity.addAttribute("node.id", nodeInstance.getId());
					activity.addAttribute("node.name", nodeInstance.getName());
					activity.addAttribute("node.status", activityStatus);
					activity.addAttribute("node.logolink", escalationLogoLink);
					activity.addAttribute("node.escalation", strEscalationStatus);
					
					activity.addAttribute("node.realend", (nodeInstance.getRealEnd() != null) 
															? getFormattedTimeStrForReport(nodeInstance.getRealEnd(), user, timezone, locale) : NO_DATA);
					activity.addAttribute("node.realstart", (nodeInstance.getRealStart() != null) 
																? getFormattedTimeStrForReport(nodeInstance.getRealStart(), user, timezone, locale) : NO_DATA);
	
					activity.addAttribute("task.desc", (task.getDescription() != null) ? 	task.getDescription().replaceAll("\n", "&#13;") : NO_DATA);
					activity.addAttribute("task.duedate", task.getDueDate());
					
					String taskStatus = getStatusForRealStartEnd(task.getStart(), task.getEnd());
					
					activity.addAttribute("task.status", taskStatus);
					
					
					this.addStartEndTimeAttribute(activity, "task.start", task.getStart(), timezone, locale);
					this.addStartEndTimeAttribute(activity, "task.end", task.getEnd(), timezone, locale);
					
					activity.addAttribute("task.duration",
							(task.getElapsedTime() != null ) ? task.getElapsedTime() : "");		
					
					activity.addAttribute("task.remainingtime", task.getRemainingTime());
					
					// Closed tasks show the actor, open tasks an empty string, and any other
					// status the "no user" filler.
					String actorStr = NO_USER;
					if ( STATUS_CLOSED.equals(taskStatus) ) {					
						actorStr = getUserStringRepresentation(task.getActor(), NO_USER, showUserRealName);
					} else if( STATUS_OPEN.equals(taskStatus) ) {
						actorStr = new String();
					}
					activity.addAttribute("task.actor", actorStr);
					
					activity.addAttribute("task.id", task.getId());
					activity.addAttribute("task.name", task.getName());					
										
					XmlTree taskDocuments =  
							getDocumentsAsReport("taskinstance.notes", "taskinstance.note", task.getName(), 
									"TaskInstance", task.getId(), showUserRealName, timezone, locale);
					activity.addChild(taskDocuments);
					
					// Writes the string "true" or the Boolean false, so the attribute holds "true"
					// or whatever false turns into.
					activity.addAttribute("task.isadhoc", (task.getTask().isAdhoc()) ? "true" : false);	
										
					Calendar endTime = (task.getEnd() != null) ? Calendar.getInstance() : null;
					if (endTime != null) {
			    	
						endTime.setTime(task.getEnd());
						endTime.setTimeZone(userTimeZone);
					}
					
					String endTimeStr = getFormattedTimeStrForReport(endTime, user, timezone, locale);
					activity.addAttribute("task.endtime", endTimeStr);
					
					/* task assignment logs */
					XmlTree taskAssignmentLogs = new XmlTree("task.assignmentlogs");
					List<AssignmentLog> assignmentLogs = this.taskManager.getAssignmentHistoryForTaskInstance(task.getId());								
					
					for (AssignmentLog log : assignmentLogs) {
						
						/* single task assignment log */
						XmlTree taskAssignmentLog = new XmlTree("assignmentlog");
						
						Calendar calAssign = log.getCreationTimeStamp();
						String calAssignStr = getFormattedTimeStrForReport(calAssign, user, timezone, locale);
						
						String assigmentActorStr = getUserStringRepresentation(log.getActor(), NO_DATA, showUserRealName);
						
						taskAssignmentLog.addAttribute("user", assigmentActorStr);
						
						// The group is only shown for pooled assignments; a pooled log without a
						// group gets the "no group" filler.
						if ( log.getPooledLog() != null 
													&& !(log.getPooledLog().equals(false)) ) {
							taskAssignmentLog.addAttribute("group", 
															(log.getPooledActor() != null ) ? log.getPooledActor() : NO_GROUP);
						} else {
							taskAssignmentLog.addAttribute("group", NO_GROUP);
						}
						
						taskAssignmentLog.addAttribute("creator", 
								getUserStringRepresentation(log.getCreationUser(), NO_DATA, showUserRealName));
						taskAssignmentLog.addAttribute("creationtime", calAssignStr);
						
						taskAssignmentLogs.addChild(taskAssignmentLog);
					}		
					
					activity.addChild(taskAssignmentLogs);
					
					/* task comments */
					XmlTree taskComments = new XmlTree("task.comments");
					List<Comment> comments = task.getComments();
					for( Comment comment : comments ) {
						XmlTree commentXML = new XmlTree("comment");
						commentXML.addAttribute("message", comment.getMessage());
						taskComments.addChild(commentXML);
					}		
					
					activity.addChild(taskComments);
					
					activities.addChild(activity);
				}
			}
		}
		
		return activities;
	}
	
	/**
	 * Defines, if a given node of a node instance is apprachible from the current active nodes.
	 * 
	 * @param node node to check if its apprachibilty.
	 * @param activeNodeInstances active node instances.
	 * @param approachibilityMatrix approachibility matrix of the process definition.
	 * @return <code>true</code> if the node not approachible from the active nodes, otherwise if <code>false</code>.
	 */
	private boolean isNotApproachibleNode(Node node, List<NodeInstance> activeNodeInstances, 
						ProcessDefinitionApproachibilityMatrix approachibilityMatrix) {
		
		for (NodeInstance activeNodeInstance : activeNodeInstances) {
			
			Node activeNode = activeNodeInstance.getNode();
			
			// One reachable path from any open node is enough to count the node as approachable.
			if (approachibilityMatrix.isNodeAppriachibleFromNode(node.getId(), activeNode.getId())) {
				
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Creates an XML tree of the blog notes attached to the given entity.
	 * @param xmlTreeNodeName name of the root node
	 * @param xmlNotesNodeName name of a single note node
	 * @param entityName entity name written into each note
	 * @param strEntityClassNameGot entity class name
	 * @param entityIdGot entity ID
	 * @return notes tree
	 */
	private XmlTree getDocumentsAsReport(String xmlTreeNodeName, String xmlNotesNodeName, String entityName, 
			String strEntityClassNameGot, Long entityIdGot, boolean showUserRealName, String timezone, Locale locale) {
		
		XmlTree xmlDocuments = new XmlTree(xmlTreeNodeName);
		
		List<BlogArticle> blogs = blogManager.getBlogArticlesByEntity(strEntityClassNameGot, entityIdGot);
		
		// An entity without notes still yields an empty root node, so the report structure stays
		// the same.
		if ((blogs == null) || (blogs.size() <= 0)) {
			
			return xmlDocuments;
		}
		
		for (BlogArticle document : blogs) {
			
			XmlTree xmlDoc = new XmlTree(xmlNotesNodeName);
			
			if (document.getCreationTimeStamp() != null) {
				xmlDoc.addAttribute("time", getFormattedTimeStrForReport(document.getCreationTimeStamp(), identityManager.getCurrentUser(), timezone, locale));
			}
			if (entityName != null) {
				xmlDoc.addAttribute("name", entityName);
			}
			xmlDoc.addAttribute("user", getUserStringRepresentation(
														document.getCreationUser(), NO_DATA, showUserRealName));
			xmlDoc.addAttribute("content", (document.getContent() != null) ? document.getContent()
																	.replaceAll("\n", "&#13;") : "");
			// The entity label mixes languages as given and falls back to "object" for other class
			// names.
			String strEntity = ("ProcessInstance".equalsIgnoreCase(strEntityClassNameGot)) ?
					"Prozessinstanz"
					: ("NodeInstance".equalsIgnoreCase(strEntityClassNameGot))
								? "activity" :
									("TaskInstance".equalsIgnoreCase(strEntityClassNameGot))
								? "Aufgabe"
								: "object";
			xmlDoc.addAttribute("entity", strEntity);
			
			/** parent entity type string */
			/* information, on which activity or task the notes were done */			
			BasicEntity blogParent = (BasicEntity) document.getBlogParent();			
			
			if (blogParent != null) {				
				
				// The resulting key names a label for the parent's type; a parent of another type
				// keeps only the bare prefix.
				String entityType = "processinstance.notes.parent.";					
								
				if (TaskInstance.class.isAssignableFrom(blogParent.getClass())) {
									
					entityType += "taskinstance";
					
				} else if (NodeInstance.class.isAssignableFrom(blogParent.getClass())) {
									
					entityType += "nodeinstance";
					
				} else if (ProcessInstance.class.isAssignableFrom(blogParent.getClass())) {
					
					entityType += "processinstance";
				}
					
				xmlDoc.addAttribute("entityType", entityType);
				xmlDoc.addAttribute("entityName", blogParent.getName());				
			}
			
			xmlDocuments.addChild(xmlDoc);
		}
		
		return xmlDocuments;
	}

	/**
	 * Creates an XML tree of the process variables of the given entity.
	 * @param className entity class name (ProcessInstance, Token or NodeInstance)
	 * @param idGot entity ID
	 * @return variables tree or null
	 */
	private XmlTree getVariablesAsReport(String className, Long idGot) {
		
		WSEntity vars = null;
		
		if ("ProcessInstance".equalsIgnoreCase(className)) {
			
			vars = this.processVariableManager.getProcessVariablesByProcessInstance(idGot);
			
		} else if ("Token".equalsIgnoreCase(className)) {
			
			vars = this.processVariableManager.getProcessVariablesByToken(idGot);
			
		} else if ("NodeInstance".equalsIgnoreCase(className)) {
			
			vars = this.processVariableManager.getProcessVariablesByNodeInstance(idGot);
			
		} else {
			
			// Unknown class names and missing variables both return null rather than an empty
			// tree.
			return null;
		}
	
		XmlTree xmlVariables = new XmlTree("processvariables");
		
		if (vars == null) {
			
			return null;
		}
		
		for (Iterator i = vars.getProperties().iterator(); i.hasNext();) {
			
			WSEntityProperty property = (WSEntityProperty) i.next();  	
			if (property.getValue() != null &&
					property.getValue().indexOf("java.util.GregorianCalendar")!=-1) {
				
				String strDate = property.getValue();
				strDate = strDate.split("time=")[1];
				strDate = strDate.split(",")[0];
				Date date = new Date();
				date.setTime(Formater.getInstance().getLongValue(strDate));
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy (HH:mm)");
				property.setValue(dateFormat.format(date));
				
			} else if ("processInstanceId".equalsIgnoreCase(property.getName())) {
				
				continue;
			}
			
			XmlTree xmlVariable = new XmlTree("processvariable");
			xmlVariable.setAttribute("name", property.getName());
			xmlVariable.setAttribute("label", property.getLabel());
			xmlVariable.setAttribute("type", property.getType());
			
			String varValue;
			try {
				
				// Values are stored URL encoded and decoded here; empty or missing values show " -
				// ".
				varValue = (property.getValue() != null && !"".equals(property.getValue()))
						? URLDecoder.decode(property.getValue(), "UTF-8") : " - ";
			} catch (UnsupportedEncodingException e) {
				
				varValue = " - ";
				e.printStackTrace();
			}
			
			xmlVariable.setAttribute("value", varValue);
			
			xmlVariables.addChild(xmlVariable);
		}
		
		return xmlVariables;
	}
	
	/**
	 * Returns the base64 encoded process image of a given process definition.
	 * 
	 * @param processDefinition the process defintion, for wich the image should be computed	
	 * @return the process graph image as base64 string.
	 */
	private String getProcessGraphic(ProcessDefinition processDefinition) {
		
		String image = "";
		
		try {
			
            Document<?> doc = documentManager.getDocumentByEntity(ProcessDefinition.class, processDefinition.getId(), "processimage.png");
            
			Object docContent = doc.getContent();
			InputStream is = null;
			
			// Only blob contents are read; any other content leaves the stream null, and the
			// resulting failure is logged, leaving an empty image.
			if (docContent instanceof Blob){
				is = ((Blob) docContent).getBinaryStream();
			} else if (docContent instanceof SerialBlob){
				is = ((SerialBlob) docContent).getBinaryStream();
			}
			
			image = CryptoUtil.encodeBase64(IOUtils.toByteArray(is));
			
        } catch (Exception e) {
        	
            logger.error(e);
        }
		
		return image;
  }
}
