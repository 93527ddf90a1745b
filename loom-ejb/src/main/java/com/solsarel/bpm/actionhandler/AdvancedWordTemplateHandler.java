package com.solsarel.bpm.actionhandler;

import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FieldType;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.FormField;
import com.aspose.words.License;
import com.solsarel.util.webservice.WSEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This class is used to fill out a word template with values from process variables.</br>
 * 
 * Form fields whose text starts with "${richtext" are replaced by the value of the process variable of that name.
 * The value is treated as html text.
 */
public class AdvancedWordTemplateHandler extends WordTemplateHandler {

  /**
   * Fills "${richtext...}" form fields with HTML from process variables before the base template
   * handling runs.
   */
  private static final long serialVersionUID = -6590301407694389494L;
  private Log logger = LogFactory.getLog(this.getClass());

  @SuppressWarnings("unchecked")
  @Override
  protected void handleWordTemplate(ExecutionContext executionContext, WSEntity wsVariables) throws Exception {
    // The temp file must exist before replaceVariables, which saves into processed.
    createTmpFile();
    File input = new File(super.getTemplate());
    if (!input.exists()) {
      throw new IllegalArgumentException("Template does not exist!");
    }
    Map<String, Object> variables = executionContext.getContextInstance().getVariables();
    // Runs before super so the base handler works on the rich-text output.
    replaceVariables(input, variables);
    super.handleWordTemplate(executionContext, wsVariables);
  }

  @SuppressWarnings("unchecked")
  private void replaceVariables(File input, Map<String, Object> variables) throws Exception {

    // The license is loaded from the classpath on every call.
    InputStream licIS = getClass().getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");
    License license = new License();
    license.setLicense(licIS);

    Document doc = new Document(input.getPath());
    Iterator<FormField> ffIter = doc.getRange().getFormFields().iterator();
    while (ffIter.hasNext()) {
      FormField ff = ffIter.next();
      String ffLabel = ff.getResult();
      if (ffLabel.startsWith("${richtext")) {
        CompositeNode parent = ff.getParentNode();
        // The field's parent paragraph is turned into static text so its label can be found and
        // removed by text replacement.
        FieldsHelper.convertFieldsToStaticText(parent, FieldType.FIELD_FORM_TEXT_INPUT);
        // "${richtextX}" becomes the variable name "richtextX"; the value is cast to String, so
        // any other type throws.
        String pureVar = ffLabel.replace("${", "").replace("}", "");
        String val = (String) variables.get(pureVar);
        if (val != null) {
          // The placeholder text is removed only when a value exists; with no value the label
          // stays in the document.
          parent.getRange().replace(ffLabel, "", new FindReplaceOptions());

          DocumentBuilder builder = new DocumentBuilder(doc);
          builder.moveTo(parent);
          String rt = RichTextHelper.escapeForHtml(val);
          builder.insertHtml(rt, true);
        }
      }
    }
    doc.save(processed.getPath());
  }

  private void createTmpFile() {
    try {
      // The template file name is used as the temp file prefix and the current time in milliseconds as
      // the suffix; on failure processed is left unchanged and only the error is logged.
      processed = File.createTempFile(new File(super.getTemplate()).getName(), String.valueOf(new Date().getTime()) + ".docx");
    } catch (IOException e) {
      logger.error(e);
    }
  }

}
