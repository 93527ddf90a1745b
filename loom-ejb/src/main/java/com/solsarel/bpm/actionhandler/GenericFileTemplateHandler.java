/*
 * Fills a text template file with process data and writes the result to an output file, optionally
 * attaching that file to the process instance's folder as a blob document. execute reads the input
 * line by line and replaces "${name}" placeholders through exchangeVariablesRecursive. It applies
 * the same replacement to the output path, writes the text, and uploads the file when
 * uploadToProcess is true. The getters resolve relative input and output paths against the
 * "externalfilepath" configuration property.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class GenericFileTemplateHandler implements ActionHandler {

  private Log logger = LogFactory.getLog(getClass());
  private static final long serialVersionUID = -4939163713996289009L;
  private String outputFilePath;
  private String inputFilePath;
  private Boolean uploadToProcess;

  public void execute(ExecutionContext executionContext) throws Exception {
    ProcessInstance processInstance = executionContext.getProcessInstance();
    ContextInstance contextPI = processInstance.getContextInstance();

    // Each line gets "\n" appended, so the output uses "\n" separators and ends with one whenever
    // the template is non-empty.
    Scanner scanner = new Scanner(new FileReader(getInputFilePath()));
    String strReturn = "";
    try {
      while (scanner.hasNextLine()) {
        String strActualLine = scanner.nextLine();

        strReturn += exchangeVariablesRecursive(strActualLine, contextPI) + "\n";
      }
    }
    finally {
      scanner.close();
    }
    // Any "${var_date}" in the output path is already replaced here by the current time in epoch
    // milliseconds.
    String strOutputPath = exchangeVariablesRecursive(getOutputFilePath(), contextPI);
    writeToFile(strReturn, strOutputPath);

    // A null flag counts as false, so nothing is uploaded.
    if (Boolean.TRUE.equals(uploadToProcess)) {
      uploadFileToProcess(strOutputPath, processInstance, executionContext);
    }
  }

  /**
   * Special placeholders are replaced first: "${timStartProcess}" with the process start date's
   * toString, "${timEndProcess}" with the current time, and "${var_date}" with the current epoch
   * milliseconds. Then the first "${...}" of the input is looked up as a process variable and
   * replaced, and the method recurses on the result until no "${" remains or no closing brace
   * follows. Example: "Hi ${name}, ${x}" with name "Ann " and x unset gives "Hi Ann, ${x}", then
   * "Hi Ann, ", then stops.
   */
  private String exchangeVariablesRecursive(String strGot, ContextInstance contextGot) {
    String strReturn = strGot;
    if (strGot.contains("${")) {
      if (strGot.contains("${timStartProcess}")) {
        strReturn = strReturn.replace("${timStartProcess}", contextGot.getProcessInstance().getStart().toString());
      }
      if (strGot.contains("${timEndProcess}")) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        strReturn = strReturn.replace("${timEndProcess}", sdf.format(cal.getTime()));
      }
      if (strGot.contains("${var_date}")) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        strReturn = strReturn.replace("${var_date}", cal.getTimeInMillis() + "");
      }

      String strVar = strGot;
      // The closing brace is searched from the first "${"; without one, the line is returned with
      // only the special placeholders replaced.
      int intVarEnd = strVar.indexOf("}", strVar.indexOf("${"));
      if (intVarEnd < 0) {
        return strReturn;
      }
      // The name comes from the method's input, not from strReturn, so a special placeholder in
      // first position is looked up again as a variable; its text is already gone, so the replace
      // does nothing and the recursion moves on.
      strVar = strVar.substring(strVar.indexOf("${"), intVarEnd);
      // get variable name
      strVar = strVar.substring(2, strVar.length());
      // only the first variable is replaced here; the recursive call below handles the rest of the line
      Object objVarUse = contextGot.getVariable(strVar);
      // A missing variable leaves strVarUse null; the trim below then throws, and the catch
      // replaces the placeholder with an empty string.
      String strVarUse = objVarUse == null ? null : objVarUse.toString();
      if (strVar != null && strVar != "null" && strVar != "") {
        try {
          strReturn = strReturn.replace("${" + strVar + "}", strVarUse.trim());
        }
        catch (Exception e) {
          // if variable is empty - just replace with empty string
          strReturn = strReturn.replace("${" + strVar + "}", "");
        }
      }
      strReturn = exchangeVariablesRecursive(strReturn, contextGot);
    }
    return strReturn;
  }

  /**
   * The file is created or overwritten using the platform default charset. An IOException is only
   * logged as a warning, so execute continues and the caller is not told.
   */
  private void writeToFile(String strGot, String strPathGot) throws Exception {
    String strPath = strPathGot;
    if (strPath.contains("${var_date}")) {
      strPath = strPath.replace("${var_date}", new SimpleDateFormat("yyyy_MM__dd_hhmm").format(new Date()));
    }
    try {
      File ausgabedatei = new File(strPath);
      FileWriter fw = new FileWriter(ausgabedatei);
      BufferedWriter bw = new BufferedWriter(fw);

      bw.write(strGot);
      bw.close(); // closing BufferWriter
      fw.close();
    }
    catch (IOException ioe) {
      logger.warn("Habe gefangen: " + ioe);
    }

  }

  private void uploadFileToProcess(String strFilePathGot, ProcessInstance processInstanceGot,
      ExecutionContext executionContext) throws NamingException, IOException {
    Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
    DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
    EntityManager entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext()
        .getCurrentSessionBean(), EntityManager.class);

    // The whole file is read into memory in 2048-byte chunks before it becomes a blob.
    FileInputStream fis = new FileInputStream(strFilePathGot);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] buf = new byte[2048];
    int len;
    try {
      while ( (len = fis.read(buf)) > 0) {
        baos.write(buf, 0, len);
      }
    }
    finally {
      fis.close();
    }

    SerialBlob blob = null;
    try {
      blob = new SerialBlob(baos.toByteArray());
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    // The document name is the text after the last "/" in the path; a path that uses only
    // backslashes keeps its full text.
    BlobDocument doc = documentManager.createBlobDocument(blob,
        strFilePathGot.split("/")[strFilePathGot.split("/").length - 1], "word/document.xml", null, BlobDocument.class);
    doc.setParentFolder(processInstanceGot.getParentFolder());

    List<Document> documents = processInstanceGot.getParentFolder().getDocuments();
    if (documents == null) {
      documents = new ArrayList<Document>();
    }
    // The document is added only if the folder's list does not already hold it, and the list is
    // set back on the folder so a newly created list is kept.
    if (!documents.contains(doc)) {
      documents.add(doc);
    }
    processInstanceGot.getParentFolder().setDocuments(documents);
    doc.setParentFolder(processInstanceGot.getParentFolder());
  }

  public String getOutputFilePath() {
    String externalFileDirectory;
    // A path counts as absolute when it starts with "/" or has a drive colon at index 1, as in
    // "C:\out.txt". Otherwise the configured directory is prefixed and the result is stored back
    // in the field, so another call adds the prefix again unless the prefix made the path
    // absolute.
    if (this.outputFilePath.startsWith("/") || this.outputFilePath.indexOf(":") == 1) {
      return outputFilePath;
    }
    else {
      externalFileDirectory = DefaultConfiguration.getPropertyValue("externalfilepath");
      outputFilePath = externalFileDirectory + outputFilePath;

    }
    return outputFilePath;
  }

  public void setOutputFilePath(String outputFilePath) {
    this.outputFilePath = outputFilePath;
  }

  public String getInputFilePath() {
    String externalFileDirectory;
    // Same resolution as getOutputFilePath, applied to the template path that execute reads.
    if (this.inputFilePath.startsWith("/") || this.inputFilePath.indexOf(":") == 1) {
      return inputFilePath;
    }
    else {
      externalFileDirectory = DefaultConfiguration.getPropertyValue("externalfilepath");
      inputFilePath = externalFileDirectory + inputFilePath;

    }
    return inputFilePath;
  }

  public void setInputFilePath(String inputFilePath) {
    this.inputFilePath = inputFilePath;
  }

  public Boolean isUploadToProcess() {
    return uploadToProcess;
  }

  public void setUploadToProcess(Boolean uploadToProcess) {
    this.uploadToProcess = uploadToProcess;
  }

}
