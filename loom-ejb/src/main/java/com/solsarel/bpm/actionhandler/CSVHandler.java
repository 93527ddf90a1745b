/*
 * Turns process variables into CSV text, writes it as a UTF-8 file with byte-order mark under the
 * export directory and, by default, attaches it as a blob document to the process instance's
 * parent folder. execute resolves ${...} tokens in the configured file name, then builds the
 * optional heading line with getHeading and the data rows with getVariablesList. createCSVString
 * joins these, and the text goes to writeToFile and the document manager. The comma-separated
 * parameter and heading properties name the variables to read, and repeatLines switches from one
 * row to rows read from indexed variables such as name[0], name[1]. writeToFile stores a prefixed
 * filePath back in the field, so that change persists on the instance.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class CSVHandler implements ActionHandler {

    private Log logger = LogFactory.getLog(this.getClass());

    private String filePath;
    private String fileName;
    private String parameter;
    private String heading;
    /**
     * When true, heading lists variable names whose values become the headings; when false, its
     * items are the headings themselves.
     */
    private boolean fieldHeadings = false;
    /**
     * When true, rows are read from indexed variables until the first parameter has no value at
     * the next index.
     */
    private boolean repeatLines = false;
    /**
     * Written after every value, including the last one of each line.
     */
    private String separator = ";";
    private boolean attachCSV = true;
    /**
     * Controls writing to disk independently of attachCSV.
     */
    private boolean saveFile = true;


    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
        ProcessInstance processInstance = executionContext.getProcessInstance();
        processInstance.getContextInstance().getVariables();
        ContextInstance contextPI = processInstance.getContextInstance();
        DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);

        // Placeholders written as ${...} in the file name are resolved from process variables
        // before it is used as a file name or a document name.
        // The resolved name is a local, as the engine reuses this handler instance.
        String fileName = this.fileName;
        // The configured fileName must not be null, since contains() is called on it.
        if (fileName.contains("${")) {
            Map<String, String> map = VariablesHelper.fillVariablesMap(processInstance);
            fileName = VariablesHelper.replaceVariablesFromProperties(fileName, contextPI, map);
        }

        Arrays.asList(parameter.split(","));

        List<String> headings = null;
        if (heading != null) {
            // Headings are built only when a heading property is set. Otherwise headings stays
            // null and no heading line is written.
            headings = getHeading(contextPI);
        }
        List<List<String>> variableList = getVariablesList(contextPI);

        String csvString = createCSVString(headings, variableList);

        if (this.saveFile) {
            writeToFile(csvString, fileName);
        }

        if (this.attachCSV) {
            // getBytes() uses the platform default charset and adds no byte-order mark, unlike the
            // saved file.
            byte[] byteArray = csvString.getBytes();

            // This fallback applies only to the document name; a saved file has already been
            // written under the empty name.
            if (fileName == null || fileName.equalsIgnoreCase("")) {
                fileName = "daten";
            }

            SerialBlob blob = new SerialBlob(byteArray);
            BlobDocument doc = documentManager.createBlobDocument(blob, fileName + ".csv", "text/comma-separated-values", null, BlobDocument.class);

            doc.setParentFolder(processInstance.getParentFolder());
            List<Document> documents = processInstance.getParentFolder().getDocuments();
            if (documents == null) {
                documents = new ArrayList<Document>();
            }
            if (!documents.contains(doc)) {
                documents.add(doc);
            }
            processInstance.getParentFolder().setDocuments(documents);
            doc.setParentFolder(processInstance.getParentFolder());
        }

    }

    private List<String> getHeading(ContextInstance contextPI) {
        List<String> headings = null;
        if (!fieldHeadings) {
            // Items are split on commas with no trimming, so "A, B" gives "A" and " B".
            headings = Arrays.asList(heading.split(","));
        } else {
            List<String> headingVariables = Arrays.asList(heading.split(","));
            headings = new ArrayList<String>();
            for (int i = 0; i < headingVariables.size(); i++) {
                String varibaleI = (String) contextPI.getVariable(headingVariables.get(i));
                // A missing variable gives an empty heading, so the heading count still matches
                // the configured list.
                if (varibaleI == null) {
                    varibaleI = "";
                }
                headings.add(i, varibaleI);
            }
        }
        return headings;
    }

    private List<List<String>> getVariablesList(ContextInstance contextPI) {
        List<List<String>> lineList = new ArrayList<List<String>>();
        List<String> varibableForOneLine = new ArrayList<String>();
        List<String> parameterList = Arrays.asList(parameter.split(","));

        // Single-row mode: one line holding the value of each named variable, or "" where a
        // variable is unset.
        if (!repeatLines) {
            for (int i = 0; i < parameterList.size(); i++) {
                String varibaleI = (String) contextPI.getVariable(parameterList.get(i));
                if (varibaleI == null) {
                    varibaleI = "";
                }
                varibableForOneLine.add(i, varibaleI);
            }
            lineList.add(0, varibableForOneLine);
        } else if (repeatLines) {
            int i = 0;
            // Rows continue while the first parameter has a value at index i. With parameter
            // "name,age" and variables name[0], name[1] and age[0], the result is two rows:
            // [name[0], age[0]] and [name[1], ""]. A gap at name[k] ends the list even if later
            // indices exist.
            while (contextPI.getVariable(parameterList.get(0) + "[" + String.valueOf(i) + "]") != null) {
                varibableForOneLine = new ArrayList<String>();
                for (int x = 0; x < parameterList.size(); x++) {
                    String variableI = (String) contextPI.getVariable(parameterList.get(x) + "[" + String.valueOf(i) + "]");
                    if (variableI == null) {
                        variableI = "";
                    }
                    varibableForOneLine.add(x, variableI);
                }
                lineList.add(i, varibableForOneLine);
                i++;
            }
        }
        return lineList;
    }

    /**
     * 1. if exist heading -> headingValues
     * 2. parameter values
     */
    private String createCSVString(List<String> heading, List<List<String>> values) {
        // Every value, headings included, is followed by the separator, and each line ends with
        // "\n". Headings [A, B] and one row [1, 2] with ";" give "A;B;\n1;2;\n". Values are
        // written without quoting.
        String csvString = "";
        if (heading != null) {
            for (String headline : heading) {
                csvString += headline;
                csvString += this.separator;
            }
            csvString += "\n";
        }
        for (List<String> line : values) {
            for (String variable : line) {
                csvString += variable;
                csvString += this.separator;
            }
            csvString += "\n";
        }
        return csvString;
    }



    /*****************************
     * writetofile *
     *****************************/

    private void writeToFile(String strGot, String strPathGot) throws Exception {
        // A relative filePath (no leading "/" and no drive colon at index 1) is prefixed with the
        // externalfilepath property and stored back in the field. The name is appended with no
        // separator added.
        if (!this.filePath.startsWith("/") && this.filePath.indexOf(":") != 1) {
            String path = DefaultConfiguration.getPropertyValue("externalfilepath");
            this.filePath = path + this.filePath;
        }
        try {
            // Erzeuge Objekte
            String csvPath = this.filePath + strPathGot + ".csv";
            // A name that resolves outside the export directory raises an IOException, which is
            // only logged below.
            if (!isInFolder(this.filePath, new File(csvPath))) {
                throw new IOException("Dateiname liegt ausserhalb des Exportverzeichnisses: " + strPathGot);
            }
            // Append is false, so an existing file is overwritten. The UTF-8 text starts with the
            // byte-order mark U+FEFF.
            FileOutputStream fos = new FileOutputStream(csvPath, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write("");
            osw.write('\ufeff');
            osw.write(strGot);

            //close streams
            osw.close();
            fos.close();
        } catch (IOException ioe) {
            logger.warn("Habe gefangen: " + ioe);
        }
    }

    private static boolean isInFolder(String folderPrefix, File target) throws IOException {
        // The export directory is the parent of folderPrefix plus "x", so a prefix ending in a
        // separator names that directory itself. The canonical target path must start with it plus
        // a separator.
        File base = new File(folderPrefix + "x").getAbsoluteFile().getParentFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }


    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * @return the heading
     */
    public String getHeading() {
        return heading;
    }

    /**
     * @param heading the heading to set
     */
    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * @return the fieldHeadings
     */
    public boolean isFieldHeadings() {
        return fieldHeadings;
    }

    /**
     * @param fieldHeadings the fieldHeadings to set
     */
    public void setFieldHeadings(boolean fieldHeadings) {
        this.fieldHeadings = fieldHeadings;
    }

    /**
     * @return the repeatLines
     */
    public boolean isRepeatLines() {
        return repeatLines;
    }

    /**
     * @param repeatLines the repeatLines to set
     */
    public void setRepeatLines(boolean repeatLines) {
        this.repeatLines = repeatLines;
    }

}
