/*
 * Copies every PDF document in the process instance's parent folder to a directory on disk. The
 * configured filePath is resolved against process variables. A relative result is prefixed with
 * the "externalfilepath" setting, and each document is written there under a sanitized file name.
 * Read and write failures are logged per document, and the loop moves on to the next document.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class ExportPDFHandler implements ActionHandler {


	private static final long serialVersionUID = -4939163713996289009L;
	private Log logger = LogFactory.getLog(this.getClass());


    @Override
	public void execute(ExecutionContext executionContext) throws Exception {
        Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());
        String resolvedPath = VariablesHelper.replaceVariablesFromProperties(filePath, executionContext.getProcessInstance().getContextInstance(), variablesMap);
        // A path counts as absolute when it starts with "/" or has a colon at index 1, as in
        // "C:\out\". "exports/" becomes the externalfilepath setting followed by "exports/".
        if (!resolvedPath.startsWith("/") && resolvedPath.indexOf(":") != 1) {
            resolvedPath = DefaultConfiguration.getPropertyValue("externalfilepath") + resolvedPath;
        }
        Context jndiContext = JNDIHelper.getJNDIContext(executionContext);

        DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);

        ProcessInstance pi = executionContext.getProcessInstance();

        List<Document> lDoc = pi.getParentFolder().getDocuments();

        for (Document doc : lDoc) {
            // The extension check is case-insensitive, so "A.PDF" is exported too.
            if (!doc.getName().toLowerCase().endsWith(".pdf")) {
                continue;
            }
            byte[] docData = null;
            // A document whose content cannot be read is logged as a warning and skipped, because
            // docData stays null.
            try {
                Blob blob = (Blob) doc.getContent();
                docData = IOUtils.toByteArray(blob.getBinaryStream());
            }
            catch (Exception e) {
                logger.warn(e);
            }
            FileOutputStream out = null;
            if (docData != null) {
                 try {
                    // The path and file name are joined directly, so the path needs a trailing
                    // separator. Disallowed characters become underscores, for example "Report
                    // 2.pdf" becomes "Report_2.pdf".
                    out = new FileOutputStream(new File(resolvedPath + doc.getName().replaceAll("[^A-Za-z0-9-_\\.]", "_")));
                    IOUtils.write(docData, out);
                }
                catch (Exception e) {
                    logger.error(e);
                }
                finally {
                    // The stream is closed in finally even when the write fails.
                    if (out != null) {
                        out.close();
                    }
                }
            }

        }
    }

    public String getFilePath() {
        // The same absolute-path test as in execute, but the prefixed path is stored back into the
        // field.
        if (!filePath.startsWith("/") && filePath.indexOf(":") != 1) {
            String path = DefaultConfiguration.getPropertyValue("externalfilepath");
            filePath = path + filePath;

        }
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Target directory, which may contain process variable placeholders.
     */
    private String filePath;
}
