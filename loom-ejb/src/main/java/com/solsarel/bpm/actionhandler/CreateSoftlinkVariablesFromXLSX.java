/*
 * Copies the first worksheet of a spreadsheet attached to the current process instance into
 * indexed process variables. Services are looked up through JNDI. The document is chosen by
 * largest id among the instance's documents that match docName, or among any .xls/.xlsx document
 * when docName is empty. Each header cell in row 0 becomes a variable-name prefix, and each cell
 * below it is stored as header + suffix + [index]. The number of data rows per column is capped by
 * maxRowCount, and that capped count is stored under the variable named by softLinkCount, or "0"
 * when no document matches.
 */
package com.solsarel.bpm.actionhandler;

import com.aspose.cells.Cell;
import com.aspose.cells.License;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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

public class CreateSoftlinkVariablesFromXLSX implements ActionHandler {

	private static final long serialVersionUID = 1L;

	protected IdentityManager identityManager;

	protected javax.naming.Context jndiContext;

	protected ProcessInstance processInstance;
	
	protected DocumentManager documentManager;

	protected Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Name of the document to read; placeholders are resolved in execute and the result is written
	 * back into this field. An empty value means any .xls or .xlsx document.
	 */
	private String docName = "";

	/**
	 * Inserted between the column header and the [index] part of each generated variable name.
	 */
	private String softLinkSuffix = "";

	/**
	 * Name of the process variable that receives the number of rows copied.
	 */
	private String softLinkCount = "";
	
	/**
	 * Default cap on data rows read per column; replaced by the "xlsx-to-variables-max-count"
	 * setting when it is present.
	 */
	private int maxRowCount = 50;

	@SuppressWarnings("unchecked")
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		jndiContext = JNDIHelper.getJNDIContext(executionContext);
		identityManager = JNDIHelper.getJNDIObject(IdentityManager.class,
				jndiContext);
		processInstance = executionContext.getProcessInstance();
		this.documentManager = JNDIHelper.getJNDIObject(DocumentManager.class,
				jndiContext);
		
		if (DefaultConfiguration.getPropertyValueByPath(new String[] { "xlsx-to-variables-max-count" }) != null){
			// Integer.parseInt throws NumberFormatException on a non-numeric setting, which aborts
			// the action.
			maxRowCount = Integer.parseInt(DefaultConfiguration.getPropertyValueByPath(new String[] { "xlsx-to-variables-max-count" }));
		}
		
		Map<String, String> map = VariablesHelper
				.fillVariablesMap(executionContext.getNodeInstance());

		docName = VariablesHelper.replaceVariablesFromProperties(docName, map,
				executionContext);
		
		// The Aspose license is loaded from the classpath before any workbook is opened.
		InputStream licIS = getClass().getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");

		com.aspose.cells.License license = new com.aspose.cells.License();
		license.setLicense(licIS);
		
		
		Document tmpDoc = null;
		// Starting at 0 lets any document with a positive id be picked; the loops keep the
		// document with the largest id.
		long tmpId = 0;

		List<Document> docList = documentManager.getDocumentsByEntity(
				"ProcessInstance", processInstance.getId());

		// Iterate only through xls documents
		if ("".equals(docName)) {
			for (Document doc : docList) {
				// endsWith is case-sensitive, so a name such as "DATA.XLSX" is not matched here.
				if ((doc.getName().endsWith(".xls") || doc.getName().endsWith(
						".xlsx"))
						&& doc.getId() > tmpId) {
					tmpDoc = doc;
					tmpId = doc.getId();
				}
			}
		} else {
			for (Document doc : docList) {
				if (doc.getName().equals(docName) && doc.getId() > tmpId) {
					tmpDoc = doc;
					tmpId = doc.getId();
				}
			}
		}

		if (tmpDoc != null) {
			Blob blob = (Blob) tmpDoc.getContent();
			// The whole blob is read into memory before Aspose parses it.
			byte[] bytes = IOUtils.toByteArray(blob.getBinaryStream());

			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			Workbook workbook = new Workbook(bis);
			Worksheet ws = workbook.getWorksheets().get(0);
			String curHeadline = "";
			// Columns run from 0 through getMaxColumn inclusive, so every used column of the first
			// sheet is visited.
			for (int i = 0; i <= ws.getCells().getMaxColumn(); i++) {
				Cell headlineCell = ws.getCells().getCell(0, i);
				logger.info("Found headlines: " + headlineCell.getStringValue());
				curHeadline = headlineCell.getStringValue();
				// Row 0 holds headers, so x starts at 1. With getMaxRow 120 and maxRowCount 50, x
				// runs 1..50 and indexes [0]..[49] are written.
				for (int x = 1; x <= ws.getCells().getMaxRow() && x < maxRowCount + 1; x++){
					Cell valueCell = ws.getCells().getCell(x, i);
					// For header "Name" and suffix "_sl", row 1 becomes variable "Name_sl[0]".
					processInstance.getContextInstance().setVariable(
							curHeadline + softLinkSuffix + "[" + (x-1) + "]", valueCell.getStringValue());
				}
				
			}
			// The count equals the number of data rows actually written: min(120, 50) gives "50",
			// and a sheet with only a header row gives "0".
			processInstance.getContextInstance()
					.setVariable(softLinkCount, String.valueOf(Math.min(ws.getCells().getMaxRow(), maxRowCount)));
		} else {
			// Without a matching document the count is still set, to "0", so later steps can rely
			// on it being present.
			processInstance.getContextInstance().setVariable(softLinkCount, "0");
		}
	}
}
