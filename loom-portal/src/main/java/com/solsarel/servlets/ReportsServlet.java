/*
 * Builds process instance reports on request and sends them back as a download, either as one
 * report or as a zip of several. doExecute reads reportType, accepts only the process instance
 * type, and hands the request to createProcessInstanceReport; once that returns it invalidates any
 * existing session, and it maps failures to HTTP error codes. The single path asks the injected
 * reporting bean for one report and writes its bytes with type and file-name headers. The bulk
 * path writes, for each comma-separated instance id, an instance report, an effort report made by
 * an XSLT transform and, if asked, the instance's documents into a temporary zip file, then sends
 * that file's bytes.
 */
package com.solsarel.servlets;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.LoomBPMPIReportingManager;
import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.mail.beans.impl.AttachmentManagerImpl;
import com.solsarel.mail.util.EmailHelper;
import com.solsarel.servlets.beans.impl.ReportingServletImpl;
import com.solsarel.util.ExceptionLogHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.xml.XmlTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.EJBAccessException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;

public class ReportsServlet extends BasicServlet {

	private static final Log logger = LogFactory.getLog(ReportsServlet.class.getName());

	/**
	 * Names of the request parameters that createProcessInstanceReport reads; the show flags go
	 * through toBoolean, so an absent flag means false.
	 */
	public static final String PARAMETER_NAME_REPORT_TYPE = "reportType";
	public static final String PARAMETER_NAME_REPORT_FORMAT = "reportFormat";
	public static final String PARAMETER_NAME_PI_ID = "piId";
	public static final String PARAMETER_NAME_REPORT_LANGUAGE = "reportLanguage";
	public static final String PARAMETER_NAME_SHOW_ACTIVITIES_TABLE = "showActivitiesTable";
	public static final String PARAMETER_NAME_SHOW_ACTIVITIES_NOTES = "showActivitiesNotes";
	public static final String PARAMETER_NAME_SHOW_INSTANCE_NOTES = "showInstanceNotes";
	public static final String PARAMETER_NAME_SHOW_SMART_FORM = "showSmartForm";
	public static final String PARAMETER_NAME_SHOW_PROCESS_GRAPHIC = "showProcessGraphic";
	public static final String PARAMETER_NAME_USER_NAME_DISPLAY_MODE = "userNameDisplayMode";
	
	public static final String REPORT_PDF_XSLT_PATH = "styles/pdfProcessInstanceReport";
	public static final String REPORT_EXEL_XSLT_PATH = "styles/pdfProcessInstanceReport";
	/**
	 * Only this reportType value is served; doExecute throws for any other value, and the request
	 * ends with status 500.
	 */
	public static final String REPORT_TYPE_PROCESSINSTANCE = "PIReport";
	public static final String DEFAULT_LANGUAGE_EXTENSION = "_de";
	public static final String REPORT_FORMAT_PDF = "pdf";
	public static final String REPORT_FORMAT_XLS = "xls";

	/**
	 * Fixed last part of the single report's download name, after the timestamp.
	 */
	private static final String REPORT_NAME = "pireport";

	/**
	 * With bulk=true, piId holds a comma-separated list of ids and the answer is a zip; with
	 * addAttachments=true each instance's documents are added to it.
	 */
	public static final String PARAMETER_NAME_BULK = "bulk";
	public static final String PARAMETER_NAME_ADD_ATTACHMENTS = "addAttachments";

	
	@EJB
	private ProcessInstanceManager processInstanceManager;
	
	@EJB
	private LoomBPMPIReportingManager reportingManager;

	@EJB
	private TranslationManager translationManager;

	@EJB
	private IdentityManager identityManager;

	@EJB
	private DocumentManager documentManager;
	
	@EJB
	private LoomBPMReportingManager loomBPMReportingManager;
	
	/**
	 * 
	 * @see com.solsarel.servlets.BasicServlet#doExecute(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doExecute(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
	    
		try {
			
			String reportType = request.getParameter(PARAMETER_NAME_REPORT_TYPE);

			// Passing false fetches the session only if one already exists, so no new session is
			// created just to be invalidated below.
			HttpSession session = request.getSession(false);

			// These inherited steps run before the report is built, and any exception they throw
			// is mapped to an error status by the catch blocks below.
			this.performeMultipartRequest(request, response);
			this.performeJaxBEntity(request, response);

			// do report
			// TODO we must decide if we use exception or boolean for different report types
			if (REPORT_TYPE_PROCESSINSTANCE.equals(reportType)) {
				createProcessInstanceReport(request, response);

			} else {
				// This runs before any output is written, so sendError in the catch below can
				// still set status 500.
				throw new RuntimeException("Currently only process instance report is supported");
			}

			// invalidate servlet session
			if (session != null) {
				
				// The session may already have been invalidated during the request; in that case
				// IllegalStateException is only logged.
				try {
					session.invalidate();	
				} catch (IllegalStateException e) {
					logger.info("Session has been invalidated already");	
				}
				
			}

			
		} catch (SecurityException e) {
			// SecurityException and EJBAccessException both answer 403 with the exception message;
			// every other exception falls through to 500.
			logger.error(ExceptionLogHelper.formatException(e),e);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());

		} catch (EJBAccessException e) {
			logger.error(ExceptionLogHelper.formatException(e),e);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		
		} catch (Exception e) {
			logger.error(ExceptionLogHelper.formatException(e),e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		
		}
	}

	/**
	 * A null parameter gives false; otherwise Boolean.parseBoolean applies, so "TRUE" gives true
	 * and "yes" or "1" give false.
	 */
	private static final boolean toBoolean(final String booleanStr) {
		return booleanStr != null ? Boolean.parseBoolean(booleanStr) : false;
	}

	/**
	 * A null parameter gives 0; non-numeric text throws NumberFormatException, which doExecute
	 * answers with status 500.
	 */
	private static final long toLong(final String longStr) {
		return longStr != null ? Long.parseLong(longStr) : 0L;
	}

	private void createProcessInstanceReport(HttpServletRequest request, HttpServletResponse response) throws NamingException, IOException {

		String reportFormat = request.getParameter(PARAMETER_NAME_REPORT_FORMAT);
		String reportLanguage = request.getParameter(PARAMETER_NAME_REPORT_LANGUAGE);
		boolean showActivitiesTable = toBoolean(request.getParameter(PARAMETER_NAME_SHOW_ACTIVITIES_TABLE));
		boolean showActivitiesNotes = toBoolean(request.getParameter(PARAMETER_NAME_SHOW_ACTIVITIES_NOTES));
		boolean showInstanceNotes = toBoolean(request.getParameter(PARAMETER_NAME_SHOW_INSTANCE_NOTES));
		boolean showSmartForm = toBoolean(request.getParameter(PARAMETER_NAME_SHOW_SMART_FORM));
		boolean showProcessGraphic = toBoolean(request.getParameter(PARAMETER_NAME_SHOW_PROCESS_GRAPHIC));
		String userNameDisplayMode = request.getParameter(PARAMETER_NAME_USER_NAME_DISPLAY_MODE);
		boolean bulk = toBoolean(request.getParameter(PARAMETER_NAME_BULK));
		boolean addAttachments = toBoolean(request.getParameter(PARAMETER_NAME_ADD_ATTACHMENTS));
		
		// Single mode: one report for one id, sent directly without a zip.
		if(bulk == false){//Common single report per instance
			
			// A missing piId becomes 0 here instead of failing.
			long piId = toLong(request.getParameter(PARAMETER_NAME_PI_ID));
			byte[] report = null;
			
			report = reportingManager.createPIReport(piId, reportFormat, reportLanguage, showActivitiesTable, showActivitiesNotes,
					showInstanceNotes, showSmartForm, showProcessGraphic, userNameDisplayMode);
			
			// The current date and time become part of the download file name so that successive
			// downloads do not share one name.
			String strDate = Formater.getInstance().getDateString(Calendar.getInstance()) + "_"
					+ Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE"));

			// Turns every colon into a hyphen and every dot into an underscore, so the formatted
			// date and time can sit in a file name.
			strDate = strDate.replace(":", "-").replace(".", "_");
			if (REPORT_FORMAT_PDF.equals(reportFormat)) {
				response.setContentType("application/pdf");

				// The attachment disposition makes the browser save the report under the built
				// name.
				response.setHeader("Content-Disposition", "attachment; filename=\"tim_report_" + strDate + "_"
						+ REPORT_NAME + ".pdf\"");
				response.setHeader("Cache-Control", "");
				response.setHeader("Pragma", "");
				response.setDateHeader("Expires", 0);
			} else if (REPORT_FORMAT_XLS.equals(reportFormat)) {
				response.setContentType("application/vnd.ms-excel");

				response.setHeader("Content-Disposition", "attachment; filename=\"tim_report_" + strDate + "_"
						+ REPORT_NAME + ".xls\"");
				response.setHeader("Cache-Control", "");
				response.setHeader("Pragma", "");
				response.setDateHeader("Expires", 0);

			}
			// Runs for any format; for a format other than pdf or xls no content type is set, and
			// a null report sends a short text message instead.
			write(report, response);
		} else { //bulk report creation
			
			// Day-month-year of each instance's creation time goes into the entry names.
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
			String piIds = request.getParameter(PARAMETER_NAME_PI_ID);
			// A missing piId throws NullPointerException here, before the zip exists.
			String[] splitIds = piIds.split(",");

			File zfile = null;
			 ZipOutputStream zos = null;
			
			Map<String,Integer> reportNameToCounterMap = new HashMap<String,Integer>();
			
			  try {
				  // The zip is built in a temporary file rather than in memory; the file is read
				  // back and deleted after the loop.
				  zfile = File.createTempFile("zip", null);
				  zos= new ZipOutputStream(new FileOutputStream(zfile));
				  
				  for(String oneId: splitIds){
					  // Skips empty ids, so "12,,34" yields entries only for 12 and 34.
					  if(oneId.isEmpty()){
						continue; 
					  }
					  long piId = toLong(oneId);
					  
					  ProcessInstance pi = processInstanceManager.findProcessInstanceByID(piId);
					  
					  // All entries of one instance go into a folder named after the instance name
					  // and its creator's last and first names.
					  String folder = pi.getName() + "_" + pi.getCreationUser().getNamelast() + "-" + pi.getCreationUser().getNamefirst() + 
							  			File.separator;
					  
					  //Instance report
					  byte[] report = reportingManager.createPIReport(piId, reportFormat, reportLanguage, showActivitiesTable, showActivitiesNotes,
								showInstanceNotes, showSmartForm, showProcessGraphic, userNameDisplayMode);
					  
					  // A null instance report adds no entry; the effort report and attachments
					  // for the same id are still processed.
					  if(report != null){
					  String reportName = "tim_report" + "_" + pi.getName() + "_" + pi.getCreationUser().getNamelast() + "-" + pi.getCreationUser().getNamefirst() + "_" + dateFormat.format(pi.getCreationTimeStamp().getTime());
					  
					  // The counter map is shared by every entry of the request; the first entry
					  // with a base name X gets X.pdf, the second X_1.pdf, the third X_2.pdf.
					  Integer ver = reportNameToCounterMap.get(reportName);
					  if(ver == null){
						  reportNameToCounterMap.put(reportName, 0);
						  reportName = reportName + "." + reportFormat;
					  } else {
						  reportNameToCounterMap.put(reportName, ++ver);
						  reportName = reportName + "_" + ver + "."  + reportFormat;
					  }
					  
					  
					  
					  writeReportInZip(report, reportName, folder, zos);
					  }
					  
					  //Effort report
					  XmlTree xmlReport = loomBPMReportingManager.getEffortReportByProcessInstance(piId);

						// The stylesheet has to be compatible with the xml structure.
						String strReport = xmlReport.getDataAsString();
						
						// Language of the current user, for example "_de", chooses the stylesheet
						// variant.
						String strLangExtension = "_" + identityManager.getCurrentUser().getLocale().getLanguage();
						// With an oem property set, stylesheets are looked up under a prefix built
						// from that value; otherwise the plain styles path is used.
						String strStylePath = DefaultConfiguration.getPropertyValue("oem") != null ? "loom-portal.war" + DefaultConfiguration.getPropertyValue("oem") + "/" : ""; 

						// First try language resources
						URL urlXSLT = this.getClass().getClassLoader().getResource(strStylePath + "styles/xlsEffortProcessInstanceReport" + strLangExtension + ".xsl");

						// Fallback to standard
						if (urlXSLT == null) {
							// No stylesheet for the user's language, so the standard language
							// variant is loaded instead.
							urlXSLT = this.getClass().getClassLoader().getResource(
									strStylePath 
									+ "styles/xlsEffortProcessInstanceReport"
									+ ReportingServletImpl.strSTANDARD_LANGUAGE_EXTENSION + ".xsl");
						}

						// The transformed text, not the raw XML, becomes the effort report's
						// bytes.
						strReport = ReportingServletImpl.transformXmlReport(urlXSLT, xmlReport);
					  byte[] effReport = strReport.getBytes(); 
					  
					  // An empty transform result adds no effort report entry.
					  if(effReport.length > 0){
						  String effReportName = "effort_report" + "_" + pi.getName() + "_" + pi.getCreationUser().getNamelast() + "-" + pi.getCreationUser().getNamefirst() + "_" + dateFormat.format(pi.getCreationTimeStamp().getTime());
						  
						  // Same counter scheme as the instance report, but the extension is
						  // always .xls.
						  Integer ver = reportNameToCounterMap.get(effReportName);
						  if(ver == null){
							  reportNameToCounterMap.put(effReportName, 0);
							  effReportName = effReportName + ".xls";
						  } else {
							  reportNameToCounterMap.put(effReportName, ++ver);
							  effReportName = effReportName + "_" + ver + ".xls";
						  }
						  
						  
						  
						  writeReportInZip(effReport, effReportName, folder, zos);
					  }
					  
					  //Attachments
					  if(addAttachments == true){
						  // Every document in the instance's parent folder is added to the zip.
						  List<Document> docs = documentManager.getDocumentsByFolder(pi.getParentFolder().getId());
						  for(Document<?> doc : docs){

							// Each document is wrapped in its own try, so one failing document is
							// printed and skipped while the rest are still added.
							try{
							  String docNamePure = AttachmentManagerImpl.removeExtension(doc.getName());
							  String docExt = AttachmentManagerImpl.getExtension(doc.getName());
							  
							  // Key is the instance name, creation date and full document name;
							  // the first document with that key keeps its name, later ones get
							  // _1, _2 before the extension.
							  String reportSample = pi.getName() + "_" + dateFormat.format(pi.getCreationTimeStamp().getTime()) + "_";
							  String reportName = reportSample + doc.getName();
							  
							  Integer ver = reportNameToCounterMap.get(reportName);
							  if(ver == null){
								  reportNameToCounterMap.put(reportName, 0);
							  } else {
								  reportNameToCounterMap.put(reportName, ++ver);
								  reportName = reportSample + docNamePure + "_" + ver + "." + docExt;
							  }
							  
							  
							  // The document is first written out to a file and then copied into
							  // the current zip entry.
							  File file = EmailHelper.writeOutCurrentDocument(doc);
							  zos.putNextEntry(new ZipEntry(folder + reportName));
							  FileInputStream fis = new FileInputStream(file);
							  try {
								  IOUtils.copy(fis, zos);
							  } finally {
								  IOUtils.closeQuietly(fis);
							  }
							} catch(Exception ex){
								ex.printStackTrace();							  
							}
						  }
					  }
					  
				  }
				  
				  
			} catch (Exception e) {
				// the failure reaches doExecute, which answers it with an error status
				IOUtils.closeQuietly(zos);
				FileUtils.deleteQuietly(zfile);
				throw e;
			} finally{
				try {
					zos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
				
				// Runs after the zip stream has been closed in the finally above, so the file
				// holds the complete archive.
				try{
					FileInputStream zis = new FileInputStream(zfile);
					// The whole zip is loaded into memory before the temporary file is deleted and
					// the bytes are sent.
					byte[] zipByteArray = IOUtils.toByteArray(zis);
					zis.close();
					zfile.delete();

					// Sends the bytes as the download Reports.zip; failures in this block are only
					// printed, not rethrown.
					response.setContentType("application/vnd.ms-excel");
					response.setHeader("Content-Disposition", "attachment; filename=\"Reports.zip\"" );
					response.setHeader("Cache-Control", "");
					response.setHeader("Pragma", "");
					response.setDateHeader("Expires", 0);
					
					write(zipByteArray, response);
					
				} catch(Exception ex){
					ex.printStackTrace();
				}
				
				
			
			
		}
				
	}//end function
	
	/**
	 * Writes the bytes to a temporary file, copies that file into a new entry folder+reportName of
	 * the open zip, and deletes the file in the finally block.
	 */
	private void writeReportInZip(byte[] reportBytes, String reportName, String folder, ZipOutputStream zos) throws IOException{
		FileOutputStream fos = null;
		File file = null;
		
		try{
				// A new temporary file per entry, so two entries never share one file.
				file = File.createTempFile("report", null);
				
				fos = new FileOutputStream(file);
				
				IOUtils.write(reportBytes, fos);
				
			  	// putNextEntry ends the previous entry, so entries must be written one after
			  	// another into the single open stream.
			  	zos.putNextEntry(new ZipEntry(folder + reportName));
			  	FileInputStream fis = new FileInputStream(file);
			  	try {
			  		IOUtils.copy(fis, zos);
			  	} finally {
			  		IOUtils.closeQuietly(fis);
			  	}
				
		} catch(Exception e){
			// Errors are printed and not rethrown, so a failed entry leaves the zip without it and
			// the loop goes on.
			e.printStackTrace();
			
		} finally{
			fos.close();
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Datei Rückgabe
	 * 
	 * @param data
	 * @param response
	 */
	private final void write(byte[] data, HttpServletResponse response) {

		// Writes the bytes and closes the stream; an IOException is only logged as a warning.
		try {
			ServletOutputStream sos = response.getOutputStream();

			// Null data sends a fixed text message instead of an empty body.
			if (data != null) {
				sos.write(data);
			} else {
				sos.write("No Data or wrong Task".getBytes());
			}
			sos.close();
		} catch (IOException e) {
			logger.warn(e);
		}

	}

	/**
	 * Returns Standard Response format
	 * 
	 * @param response
	 * @param strMessage
	 */
	private void respondCustomizedError(HttpServletResponse response, String strMessage) {
		// The template path is built from the jboss.home.dir and jboss.server.name system
		// properties.
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
					System.getProperty("jboss.home.dir") + "/server/" + System.getProperty("jboss.server.name")
							+ "/deploy/loom.ear/loom-portal.war/custom/super/" + "response_template.htm")));

			String line = null;
			StringBuffer contentOfFile = new StringBuffer();
			// readLine drops line breaks, so the template's lines are joined into a single line.
			while ((line = br.readLine()) != null) {
				contentOfFile.append(line);
			}
			String content = contentOfFile.toString();

			response.setContentType("text/html");
			PrintWriter out = response.getWriter();

			// Every occurrence of the placeholder word in the template is replaced by the message
			// before the page is written as HTML.
			content = content.replace("Fehlermeldung", strMessage);

			out.println(content);
		} catch (FileNotFoundException e) {
			logger.error(ExceptionLogHelper.formatException(e),e);
		} catch (IOException e) {
			logger.error(ExceptionLogHelper.formatException(e),e);
		}

	}

}
