/*
 * Generates a report for the current process instance through the reporting bean, then saves it as
 * a file, attaches it as a document to the instance's folder, or both. Settings arrive as strings:
 * the file name and folder can be overridden by the process variables "report_file_name" and
 * "report_path", and the other settings get process variables substituted before use. After the
 * language and type are checked, the file name, folder and add-to-instance flag decide where the
 * bytes go. With neither a name nor a folder, the report is only attached; otherwise it is written
 * to disk and also attached when the flag parses as true.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.LoomBPMPIReportingManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.WordHelper;
import com.solsarel.util.miscs.PerformanceLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class GenerateReportActionHandler implements ActionHandler {
  private static Log logger = LogFactory.getLog(GenerateReportActionHandler.class);
  private static final long serialVersionUID = 6161556437470026816L;
  /**
   * Parsed with Boolean.parseBoolean after substitution, so only "true" in any letter case turns
   * attaching on.
   */
  private String addToInstance = "false";
  private String reportFileName;
  private String reportPath;
  private String reportType = "pdf";
  private String reportLanguage = "en";
  private String reportTimezone = null;
  private String reportLocale = null;
  private String showActivitiesTable = "true";
  private String showActivitiesNotes = "true";
  private String showInstanceNotes = "true";
  private String showSmartForm = "true";
  private String showProcessGraphic = "true";
  private String userNameDisplayMode = "realname";
  /**
   * Supported report languages; any other value falls back to "en".
   */
  private String[] language = { "de", "en", "fr", "nl", "es" };
  private static final String REPORT_CONTENT_TYPE_PDF = "application/pdf";
  private static final String REPORT_CONTENT_TYPE_XLS = "application/xls";
  private static final String REPORT_PREFIX = "tim_report_";
  private static final String REPORT_TYPE_SUFFFIX = "_pireport.";

  public void execute(ExecutionContext executionContext) throws Exception {
    PerformanceLogger perflog = new PerformanceLogger();
    DocumentManager docMan = JNDIHelper.getJNDIObject(DocumentManager.class,
        JNDIHelper.getJNDIContext(executionContext));
    Long idProcessInstance = executionContext.getProcessInstance().getId();
    Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(executionContext.getNodeInstance());
    String strFileName;
    perflog.qLog("variablesmap done");

    // A non-blank process variable overrides the configured name and is itself substituted; the
    // configured reportFileName is used without substitution.
    strFileName = (String) executionContext.getVariable("report_file_name");
    if (StringUtils.isBlank(strFileName)) {
      strFileName = this.reportFileName;
    }
    else {
      strFileName = VariablesHelper.replaceVariablesFromProperties(strFileName, executionContext
          .getProcessInstance().getContextInstance(), variablesMap);
    }
    perflog.qLog("variables Helper replace 1");
    // Same rule as the file name: a non-blank "report_path" variable is substituted and wins over
    // the configured reportPath.
    String strFolder = (String) executionContext.getVariable("report_path");
    if (StringUtils.isBlank(strFolder)) {
      strFolder = this.reportPath;
    }
    else {
      strFolder = VariablesHelper.replaceVariablesFromProperties(strFolder, executionContext
          .getProcessInstance().getContextInstance(), variablesMap);
    }
    perflog.qLog("variables Helper replace 2");
    // Substituted values are written back into the fields, so a later execute on the same object
    // starts from the substituted text instead of the configured template.
    this.addToInstance = (StringUtils.isNotBlank(this.addToInstance) ? VariablesHelper
        .replaceVariablesFromProperties(this.addToInstance, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.addToInstance);
    this.reportType = (StringUtils.isNotBlank(this.reportType) ? VariablesHelper
        .replaceVariablesFromProperties(this.reportType, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.reportType);
    this.reportLanguage = (StringUtils.isNotBlank(this.reportLanguage) ? VariablesHelper
        .replaceVariablesFromProperties(this.reportLanguage, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.reportLanguage);
    this.reportTimezone = (StringUtils.isNotBlank(this.reportTimezone) ? VariablesHelper
        .replaceVariablesFromProperties(this.reportTimezone, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.reportTimezone);
    this.reportLocale = (StringUtils.isNotBlank(this.reportLocale) ? VariablesHelper
        .replaceVariablesFromProperties(this.reportLocale, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.reportLocale);
    this.showActivitiesTable = (StringUtils.isNotBlank(this.showActivitiesTable) ? VariablesHelper
        .replaceVariablesFromProperties(this.showActivitiesTable, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.showActivitiesTable);
    this.showActivitiesNotes = (StringUtils.isNotBlank(this.showActivitiesNotes) ? VariablesHelper
        .replaceVariablesFromProperties(this.showActivitiesNotes, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.showActivitiesNotes);
    this.showInstanceNotes = (StringUtils.isNotBlank(this.showInstanceNotes) ? VariablesHelper
        .replaceVariablesFromProperties(this.showInstanceNotes, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.showInstanceNotes);
    this.showSmartForm = (StringUtils.isNotBlank(this.showSmartForm) ? VariablesHelper
        .replaceVariablesFromProperties(this.showSmartForm, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.showSmartForm);
    this.showProcessGraphic = (StringUtils.isNotBlank(this.showProcessGraphic) ? VariablesHelper
        .replaceVariablesFromProperties(this.showProcessGraphic, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.showProcessGraphic);
    this.userNameDisplayMode = (StringUtils.isNotBlank(this.userNameDisplayMode) ? VariablesHelper
        .replaceVariablesFromProperties(this.userNameDisplayMode, executionContext.getProcessInstance()
            .getContextInstance(), variablesMap) : this.userNameDisplayMode);

    // A file name without a folder goes to the server temp directory; the trailing separator
    // matters because the path is built by plain concatenation below.
    if (StringUtils.isBlank(strFolder) && StringUtils.isNotBlank(strFileName)) {
      strFolder = System.getProperty("jboss.server.temp.dir") + File.separator;
    }

    byte[] report = null;

    LoomBPMPIReportingManager reportingManager = JNDIHelper.getJNDIObject(LoomBPMPIReportingManager.class,
        "java:app/loom-ejb/LoomBPMPIReportingManagerImpl", JNDIHelper.getJNDIContext(executionContext));

    // The check is done in lower case, but the value is passed on as configured, so "DE" is
    // accepted and sent as "DE".
    if (!Arrays.asList(this.language).contains(this.reportLanguage.toLowerCase())) {
      this.reportLanguage = "en";
      logger.info("Unsupported language code in ReportActionHandler configuration. Using default language 'en'");
    }
    perflog.qLog("before creating report");
    // The type must be exactly "pdf" or "xls" in lower case; anything else throws before any file
    // is written or any document is created.
    if (("pdf".equals(this.reportType)) || ("xls".equals(this.reportType))) {
      report = reportingManager.createPIReport(idProcessInstance, this.reportType, this.reportLanguage,
          Boolean.parseBoolean(this.showActivitiesTable), Boolean.parseBoolean(this.showActivitiesNotes),
          Boolean.parseBoolean(this.showInstanceNotes), Boolean.parseBoolean(this.showSmartForm),
          Boolean.parseBoolean(this.showProcessGraphic), this.userNameDisplayMode, this.reportTimezone,
          this.reportLocale == null ? null : Locale.forLanguageTag(this.reportLocale));
    }
    else {
      throw new LoomException("ReportType not supported: " + this.reportType + " please use 'xls' or 'pdf'.");
    }
    perflog.qLog("after creating report");
    Calendar ca = Calendar.getInstance();
    // The same date and time stamps go into the generated file name and into the attached
    // document's description.
    DateFormat timeFormat = new SimpleDateFormat("HH-mm");
    DateFormat yearFormat = new SimpleDateFormat("dd_MM_yyyy");
    String date = yearFormat.format(ca.getTime());
    String time = timeFormat.format(ca.getTime());
    boolean blnAddToInstance = Boolean.parseBoolean(this.addToInstance);
    // This branch is reached only when both are blank, since a name alone already received the
    // temp folder. The report then stays in memory and is attached under a generated name like
    // "tim_report_<process name>_<dd_MM_yyyy>_<HH-mm>_pireport.pdf".
    if ((StringUtils.isBlank(strFolder)) && (StringUtils.isBlank(strFileName))) {
      blnAddToInstance = true;
      strFileName = "tim_report_"
          + WordHelper.replaceForbiddenSymbolsInFileName(executionContext.getProcessInstance().getName()) + "_" + date
          + "_" + time + "_pireport." + this.reportType;
      perflog.qLog("wordhelper 1 replaced forbidden symbols");
      logger.debug("No Filename found - Adding Report to instance.");
    }
    else {
      // A folder without a file name gets the same generated name, and the report is written into
      // that folder.
      if (StringUtils.isBlank(strFileName)) {
        strFileName = "tim_report_"
            + WordHelper.replaceForbiddenSymbolsInFileName(executionContext.getProcessInstance().getName()) + "_"
            + date + "_" + time + "_pireport." + this.reportType;
        perflog.qLog("wordhelper 2 replaced forbidden symbols");
      }
      FileOutputStream fos = null;
      logger.debug("Writing Report to: " + strFolder + strFileName);
      // strFolder must end with a separator, because folder and name are joined directly.
      try {
        fos = new FileOutputStream(new File(strFolder + strFileName));
      }
      catch (FileNotFoundException e) {
        // Only the last directory level is created, and the open is retried once; if it fails
        // again, the FileNotFoundException propagates.
        new File(strFolder).mkdir();
        fos = new FileOutputStream(new File(strFolder + strFileName));
      }
      try {
        IOUtils.write(report, fos);
      }
      finally {
        // Closed in finally so the file handle is released even when writing the bytes fails.
        fos.close();
      }
      perflog.qLog("content written to output stream");
    }

    if (blnAddToInstance) {
      List<Document> documents = executionContext.getProcessInstance().getParentFolder().getDocuments();
      perflog.qLog("fetched documents");
      if (null == documents) {
        documents = new ArrayList<Document>();
      }
      // The content type follows the report type, which by this point is either "pdf" or "xls".
      String contentType = "application/pdf";
      if (this.reportType.equals("xls")) {
        contentType = "application/xls";
      }
      // The document is created for the entity type "ProcessInstance", with a description carrying
      // the same date and time as the generated file name.
      documents.add(
          docMan.createDocumentForEntity(executionContext.getProcessInstance(), "ProcessInstance", report, strFileName,
              contentType, "Report - GenerateReportActionHandler " + date + " " + time, BlobDocument.class));
      perflog.qLog("document created and added to pi");
    }
    perflog.log("done");
  }

  public String getAddToInstance() {
    return this.addToInstance;
  }

  public void setAddToInstance(String addToInstance) {
    this.addToInstance = addToInstance;
  }

  public String getReportFileName() {
    return this.reportFileName;
  }

  public void setReportFileName(String reportFileName) {
    this.reportFileName = reportFileName;
  }

  public String getReportPath() {
    return this.reportPath;
  }

  public void setReportPath(String reportPath) {
    this.reportPath = reportPath;
  }

  public String getReportType() {
    return this.reportType;
  }

  public void setReportType(String reportType) {
    this.reportType = reportType;
  }
}
