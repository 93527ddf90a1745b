package com.solsarel.bpm.actionhandler;

import com.aspose.cells.License;
import com.aspose.cells.SaveFormat;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.solsarel.base.entities.Folder;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.WordHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Converts an Excel(.xls|.xlsx) document to CSV format. If multiple tabs were found, each tab will be saved in its own CSV file
 * named after the tab.
 * If pathToSave is set, the CSV files are copied to that path.
 * In case pathToSave is empty, the new CSV documents will be added to the parent folder of the process instance.
 * Process instance variables in the CSV file names are resolved by this class.
 * 
 */
public class Excel2CSVHandler implements ActionHandler {

	protected Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Name of the file to be loaded and converted.
	 */
	private String fileName;
	
	/**
	 * Path to save the CSV files to. If empty, the files will be added to the parent folder of the process instance
	 */
	private String pathToSave;
	
	/**
	 * Suffix that will be appended to the CSV file name 
	 */
	private String csvSuffix;
	
	/**
	 * Prefix that will be prepended to the CSV file name
	 */
	private String csvPrefix;

	/**
	 * Mapping which holds the process instance variable names as keys and values.
	 * 
	 */
	private Map<String, String> varMap;
	
	private DocumentManager documentManager;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		
		// Without a non-blank fileName with an Excel extension, nothing is read or written and
		// only a warning is logged.
		if (StringUtils.isNotBlank(fileName) && WordHelper.isExcelRelatedExtension(fileName)){
			init(executionContext);
			// Get the document
			List<Document> docs = documentManager.getDocumentsByEntity(
					ProcessInstance.class,
					executionContext.getProcessInstance().getId());
			
			// simple get the newest document
			Document<?> doc = null;
			// Among the documents named exactly fileName, the one with the latest creation
			// timestamp wins. On equal timestamps the first in list order is kept.
			for (Document<?> one : docs){
				if (one.getName().equals(fileName)) {
					if (doc == null){
						doc = one;
					} else if (one.getCreationTimeStamp().after(doc.getCreationTimeStamp())) {
						doc = one;
					}
				}
			}
			
			// If no document with that name is attached, nothing is written and nothing is logged.
			if (doc != null){
				// save temporary excel file
				String dirs = System.getProperty("jboss.server.temp.dir")+File.separator+"templates"+File.separator+System.currentTimeMillis();
				(new File(dirs)).mkdirs();
				
				// Only the last path part of the stored name is used, so the temporary file stays
				// inside the timestamped directory.
				String filePath = dirs + File.separator+ FilenameUtils.getName(doc.getName());
				
				FileOutputStream fos = new FileOutputStream(new File(filePath));
				Blob blob = (Blob) doc.getContent();
				fos.write(IOUtils.toByteArray(blob.getBinaryStream()));
				fos.close();
				
				InputStream licIS = getClass().getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");

				com.aspose.cells.License license = new com.aspose.cells.License();
				license.setLicense(licIS);
				
				Workbook workbook = new Workbook(filePath);
				
				WorksheetCollection worksheets = workbook.getWorksheets();
				
				// Before the loop only sheet 0 is visible. Each pass saves, then shows sheet i+1
				// and hides sheet i, so exactly one sheet is visible at every save.
				if (worksheets.getCount() > 1) {
					for (int i = 1; i < worksheets.getCount(); i++) {
						worksheets.get(i).setVisible(false);
					}
					
					for (int i = 0; i < worksheets.getCount(); i++) {
						Worksheet sheet = worksheets.get(i);
						
						// Every sheet reuses the same tmp.csv path. resolveAndReplace deletes it
						// before the next save.
						String tmpPath = dirs + File.separator + "tmp.csv";
						
						// save format 1: CSV
						workbook.save(tmpPath, SaveFormat.CSV);
						
						// ".xlsx" is appended only so that resolveAndReplace has an extension to
						// strip. A sheet named "Q1.2024" gives the base name "Q1.2024".
						resolveAndReplace(tmpPath, sheet.getName() + ".xlsx" , executionContext);

						if (i < worksheets.getCount() - 1) {
							worksheets.get(i + 1).setVisible(true);
							worksheets.get(i).setVisible(false);
						}
					}
				}else{
					String tmpPath = dirs + File.separator + "tmp.csv";
					workbook.save(tmpPath, SaveFormat.CSV);
					// With one sheet the CSV is named after the Excel file, so "report.xlsx"
					// becomes "report" plus prefix and suffix, then ".csv".
					resolveAndReplace(tmpPath, fileName , executionContext);
				}
				
			}
			
		}else{
			logger.warn("Extension mismatch or parameter 'fileName' must be set");
		}
	}

	/**
	 * Must run before resolveAndReplace, which uses both documentManager and varMap.
	 */
	private void init(ExecutionContext executionContext) throws NamingException {
		
		documentManager = JNDIHelper.getJNDIObject(
				DocumentManager.class,
				JNDIHelper.getJNDIContext(executionContext));
		
		varMap = VariablesHelper.fillVariablesMap(executionContext
				.getNodeInstance());

	}

	/**
	 * The name is prefix + base without its last extension + suffix, with variables resolved, then
	 * ".csv". For example, prefix "out_", base "Sheet1.xlsx" and suffix "_v" give
	 * "out_Sheet1_v.csv". base must contain a dot, otherwise substring throws.
	 */
	private void resolveAndReplace(final String tmpCsv , final String base  , final ExecutionContext executionContext) throws IOException{
		File tmpCsvFile = new File(tmpCsv);
		String fn = base.substring(0 , base.lastIndexOf("."));
		
		if (StringUtils.isNotBlank(csvPrefix)) {
			fn = csvPrefix + fn;
		}
		
		if (StringUtils.isNotBlank(csvSuffix)) {
			fn = fn + csvSuffix;
		}
		 
		String finalName = VariablesHelper.replaceVariablesFromProperties(fn, executionContext.getContextInstance() , varMap) + ".csv";
		
		// A separator is added only when pathToSave lacks one. Without pathToSave, the CSV becomes
		// a document in the parent folder of the process instance.
		if (StringUtils.isNotBlank(pathToSave)) {
			File fOut = null;
			if (pathToSave.endsWith(File.separator)) {
				fOut = new File(pathToSave + finalName);
			}else{
				fOut = new File(pathToSave + File.separator + finalName);
			}
			try {
				FileUtils.copyFile(tmpCsvFile, fOut);
			} catch (IOException e) {
				logger.error("Could not copy CSV file to " + fOut.getPath(), e);
				// Rethrown after logging, so the step fails and the temporary CSV is left in
				// place.
				throw e;
			}
		}else{
			Folder parentFolder = executionContext.getProcessInstance().getParentFolder();
			documentManager.createDocument(
					parentFolder.getId(),
					FileUtils.readFileToByteArray(tmpCsvFile),
					finalName,
					"text/csv",
					"",
					BlobDocument.class);
		}
		
		tmpCsvFile.delete();
	}
}
