package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.CreateProcessInstanceHandler;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.SessionBeanHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

/**
 * Starts process instances from the first sheet of an Excel (xls) document that XLSProcessStartServlet
 * stored: the rows become the lines of a CSV file (cells joined by ";", the first row holds the
 * variable names), from which {@link CreateProcessInstancebyCSVHandler} starts the instances.
 * The parameter is "documentId;processDefinitionName;namePattern".
 */
public class CreateProcessInstancebyXLSHandler implements CreateProcessInstanceHandler {

	private static Log logger = LogFactory.getLog(CreateProcessInstancebyXLSHandler.class);

	@Override
	public void create(ProcessInstanceManager processInstanceManagerGot, String parameter) throws Exception {
		// The limit of 2 keeps "processDefinitionName;namePattern" together in split[1], which is
		// passed on unchanged.
		String[] split = parameter.split(";", 2);
		DocumentManager documentManager = SessionBeanHelper.getManagerBean(processInstanceManagerGot, DocumentManager.class);
		Document document = documentManager.getDocument(Long.parseLong(split[0]));
		InputStream xls = new ByteArrayInputStream(documentManager.getDocumentByteArrayContent(document.getId()));

		DataFormatter formatter = new DataFormatter();
		List<String> lines = new ArrayList<String>();
		// Only the first sheet is read. Rows absent from the sheet are skipped, not written as
		// empty lines.
		for (Row row : new HSSFWorkbook(xls).getSheetAt(0)) {
			List<String> cells = new ArrayList<String>();
			// getLastCellNum is one past the last cell, so every column up to it is written.
			// Absent cells become empty text, which keeps the columns aligned. A row with no cells
			// gives an empty line.
			for (int i = 0; i < row.getLastCellNum(); i++) {
				// Cells are written in their displayed form, with their formatting applied.
				cells.add(formatter.formatCellValue(row.getCell(i)));
			}
			lines.add(StringUtils.join(cells, ";"));
		}

		// the CSV handler reads the file in the platform encoding
		File csv = File.createTempFile("xls2start", ".csv");
		try {
			FileUtils.writeLines(csv, null, lines);
			logger.info(lines.size() + " rows of " + document.getName() + " handed to the CSV handler");
			// The CSV handler gets the same parameter shape, with the file path in place of the
			// document id.
			new CreateProcessInstancebyCSVHandler().create(processInstanceManagerGot, csv.getPath() + ";" + split[1]);
		} finally {
			// Deleting in finally removes the temporary file whether the CSV handler returns or
			// throws.
			csv.delete();
		}
	}
}
