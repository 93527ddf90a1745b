/*
 * Merges the PDF documents in the process instance's folder into one new PDF document. execute
 * first converts Office, CSV and text files to PDF when their flags allow, and drops every other
 * non-PDF file from the working list. It then sorts that list and decides which PDFs to drop and
 * which to rename with the "Merge_" prefix. Finally it logs the newly converted files and asks
 * documentManager to build the merged file under a name that getUniqueFilename has made unique.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.DocumentLog;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.WordHelper;
import com.solsarel.util.webservice.WSEntity;

import java.sql.Blob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.logging.log.LogAction;

public class MergePDFDocumentsHandler extends BaseWordTemplateHandler{
	
	// Configuration Parameter
	private String mergeDocumentName;
	/**
	 * When true, an earlier result named exactly mergeName + ".pdf" is taken out of the folder
	 * before merging.
	 */
	private boolean overwriteExisting = false;
	private boolean addTimestampToDescription = false;
	//Merge all
	private String documents = "ALL";
	//Sort documents by their natural order
	private boolean sortDocuments = false;
	/**
	 * Read only when sortDocuments is false; true sorts oldest first by creation time, false sorts
	 * newest first.
	 */
	private boolean sortChronological = true; 
	private boolean convertOfficeFilesToPdf = false;
	private boolean convertTxtFilesToPdf = false;
	private boolean convertCsvFilesToPdf = false;
	private boolean deleteOriginalOfficeFiles = false;
	/**
	 * When set, this overrides deleteOriginalOfficeFiles in shouldDeleteOriginal; null leaves the
	 * decision to that flag.
	 */
	private Boolean deleteOriginalFiles = null;
	private String excludedDocuments =null;// files whose name contains this string are left out of the merge
	
	@Override
	public void execute(ExecutionContext executionContext)  throws Exception {
		init(executionContext);

		// The millisecond timestamp makes the prefix specific to this run, e.g. "Merge_1234_", so
		// files converted now can be told apart from older "Merge_" files further down.
		String newMergePrefix = "Merge_" + System.currentTimeMillis() + "_";
		Map<String, String> map = VariablesHelper.fillVariablesMap(processInstance);
		// mergeDocumentName may hold process variable placeholders, which are filled from the
		// instance's variables before the name is used.
		String mergeName = VariablesHelper.replaceVariablesFromProperties(mergeDocumentName, processInstance.getContextInstance(), map);
		// For example "Q1/Q2" becomes "Q1 Q2".
		mergeName = mergeName.replace("/", " "); //safe check for filenames
		
		List<Document> lDocuments = processInstance.getParentFolder().getDocuments();
		// Iterating a copy lets the loop remove entries from lDocuments and add converted files to
		// the folder's list without disturbing the iteration.
		List<Document> iterList = new ArrayList<Document>(lDocuments);
		
		//Convert office, csv & txt files that should be included in merged document
		List<Document> officeConvertedList = new ArrayList<Document>();
		for (Document doc : iterList) {
			
			// A file is converted only if its type is enabled and excludedDocuments is either null
			// or a non-empty string not found in its name; an empty excludedDocuments string
			// therefore sends every file to the else branch.
			if (extensionMatchesToBeConverted(doc) && (excludedDocuments==null||(!excludedDocuments.isEmpty()&&!doc.getName().contains(excludedDocuments)))) {
				//convert only if not already converted
				Document existingPdf = processInstance.getParentFolder().getDocumentByName(WordHelper.docNameToPdf(doc.getName()));
				// Conversion is skipped when a PDF with the converted name already exists and its
				// text comment mentions this file's JAXB name.
				if (existingPdf==null || existingPdf.getTextComment()==null || !existingPdf.getTextComment().contains(doc.getJAXBName())){
					BlobDocument pdfDoc = documentManager.convertToPDF((BlobDocument) doc);
					if (pdfDoc!=null) {
						officeConvertedList.add(pdfDoc);
						// The run prefix lets the logging loop further down find this file and
						// strip the prefix again.
						pdfDoc.setName(newMergePrefix + pdfDoc.getName());
						processInstance.getParentFolder().getDocuments().add(pdfDoc);
						pdfDoc.setParentFolder(processInstance.getParentFolder());
						
						// The original is removed only after a successful conversion, and
						// shouldDeleteOriginal decides whether it is removed at all.
						if (shouldDeleteOriginal()) {
							documentManager.removeDocumentWithoutPermissionCheck(doc.getId());
						}
					} else {
						logger.warn("Attached document " + doc.getName() + " was not converted into PDF");
					} 
				} 
			} else {
				
				// Files that went through the conversion branch stay in lDocuments even when they
				// are not PDFs, but the later loops only act on names ending in "pdf".
				if (!doc.getName().toLowerCase().endsWith(".pdf")) {
					lDocuments.remove(doc);
				}
			}
		} 
		
		if (sortDocuments){
			// Natural order is whatever Document's compareTo defines.
			Collections.sort(lDocuments);
		}else if (sortChronological){
			Collections.sort(lDocuments,new Comparator<Document>() {
	
				@Override
				public int compare(Document o1, Document o2) {
					return(o1.getCreationTimeStamp().compareTo(o2.getCreationTimeStamp()));
				}
			});			
		}else{
			Collections.sort(lDocuments,new Comparator<Document>() {
				
				@Override
				public int compare(Document o1, Document o2) {
					// Multiplying by -1 reverses the order, so the newest document comes first.
					return o1.getCreationTimeStamp().compareTo(o2.getCreationTimeStamp())*-1;
				}
			});
			
		}
		 ArrayList<Document> docsToRemove = new ArrayList<Document>();
		for (Document pdfDoc : lDocuments) {
			if (pdfDoc.getName().toLowerCase().endsWith("pdf")) {
				
				System.out.println("atach 1 : " + pdfDoc.getName());
				// Converted files land in docsToRemove when overwriting, but the removal loop
				// skips converted files, so they stay in the folder with their run prefix.
				if (overwriteExisting && officeConvertedList.contains(pdfDoc)) {
					docsToRemove.add(pdfDoc);
				}else if (overwriteExisting && pdfDoc.getName().equals(mergeName + ".pdf")) {
					docsToRemove.add(pdfDoc);
				}else if (excludedDocuments!=null&&!excludedDocuments.isEmpty()&&pdfDoc.getName().contains(excludedDocuments)){
					//remove
					docsToRemove.add(pdfDoc);
				}else if (!officeConvertedList.contains(pdfDoc)){
					// Every other PDF gets the "Merge_" prefix once; this is the same prefix that
					// is passed to mergeInstancePdf below, and names that already start with it
					// are left alone.
					if (!pdfDoc.getName().startsWith("Merge_"))
						pdfDoc.setName("Merge_" + pdfDoc.getName());
				}
			}
		}
		// Removing detaches the document from the folder's list and clears its parent folder, but
		// it stays in lDocuments.
		for (Document doc : docsToRemove) {
			if (!officeConvertedList.contains(doc)){
				processInstance.getParentFolder().getDocuments().remove(doc);
				doc.setParentFolder(null);
			}
		}
		
		
		for (Document doc : lDocuments) {
			System.out.println("atach 2 : " + doc.getName());
			// Only files converted in this run carry newMergePrefix. For "Merge_1234_Offer.pdf"
			// the prefix is stripped, a CREATE log is written while the name reads "Offer.pdf",
			// and the name then becomes "Merge_Offer.pdf".
			if (doc.getName().toLowerCase().endsWith("pdf") && doc.getName().startsWith(newMergePrefix)) {
				doc.setName(doc.getName().replace(newMergePrefix, ""));
				
				entityManager.persist(new DocumentLog(executionContext.getToken(), LogAction.CREATE, executionContext.getJbpmContext().getUser(), doc));
				doc.setName("Merge_" + doc.getName());
			}
		}
		
		Document tmpDoc=null; 
		// Skipping the merge on an empty list also keeps getUniqueFilename from being called with
		// no documents.
		if (!lDocuments.isEmpty()) {
			String mergePDFName = getUniqueFilename(lDocuments, mergeName);

			tmpDoc = documentManager.mergeInstancePdf(processInstance, "New created document", "Merge_", mergePDFName);
			
			entityManager.persist(new DocumentLog(executionContext.getToken(), LogAction.CREATE, executionContext.getJbpmContext().getUser(), tmpDoc));
		}
		if (addTimestampToDescription && tmpDoc != null){
			// The pattern gives day.month.year followed by hours:minutes:seconds of the merged
			// document's creation time.
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			tmpDoc.setTextComment(formatter.format(tmpDoc.getCreationTimeStamp().getTime()));
		}
	}

	/**
	 * An explicit deleteOriginalFiles value wins; otherwise deleteOriginalOfficeFiles decides, and
	 * that also covers converted CSV and text files.
	 */
	private boolean shouldDeleteOriginal() {
		boolean res=deleteOriginalOfficeFiles;
		if (deleteOriginalFiles!=null){
			res=deleteOriginalFiles;
		}
		return res;
	}
	
	/**
	 * Because && binds tighter than ||, each group of extensions counts only when its own flag is
	 * on; a .csv file, for example, matches only with convertCsvFilesToPdf, whatever
	 * convertOfficeFilesToPdf says.
	 */
	private boolean extensionMatchesToBeConverted(Document<?> doc){
		boolean res=false;
		if(convertOfficeFilesToPdf&&
			(WordHelper.isWordRelatedExtension(doc.getName())||
			WordHelper.isExcelRelatedExtension(doc.getName())||
			WordHelper.isPowerPointRelatedExtension(doc.getName())) ||
			convertCsvFilesToPdf&&WordHelper.isCsvRelatedExtension(doc.getName()) ||
			convertTxtFilesToPdf&&WordHelper.isTxtRelatedExtension(doc.getName())){
			res=true;
		}
		return res;
	}

	/**
	 * Adds a counter suffix when "Merge_<name>.pdf" already exists, for example "Report" gives
	 * "Report_1". The loop repeats until no document matches the current name, and it never ends if
	 * lDocuments is empty.
	 */
	private String getUniqueFilename(List<Document> lDocuments, String name) {
		int i = 0;
		boolean unique = true;
		while (unique) {
			for (Document doc : lDocuments) {
				// With "Merge_Report.pdf" and "Merge_Report_1.pdf" in the list, the first pass
				// matches at i 0 and sets i to 1, and the second pass matches "_1" and sets i to
				// 2. The third pass finds no match and leaves unique false, so the method returns
				// "Report_2"; the comparison ignores case.
				if (doc.getName().equalsIgnoreCase("Merge_" + name + (i!=0?"_"+i:"") + ".pdf")) {
					i++;
					unique = true;
					break;
				} else {
					unique = false;
				}
			}
		}
		return name + (i==0?"":"_"+i);
	}

	public Blob cloneFile(Document pdfDoc) throws Exception {
		Blob blob = (Blob) pdfDoc.getContent();
		// Blob positions start at 1 and the length is cast to int, so the whole content is read
		// into memory as one array, and a new SerialBlob is built from those bytes rather than
		// returning the document's own Blob.
		byte[] binaryStream = blob.getBytes(1, (int) blob.length());
		Blob blobClone = new SerialBlob(binaryStream);
		return blobClone;
	}
	

	@Override
	protected int calculateCounter() {
		// this handler is not repeatable 
		return 0;
	}

	@Override
	protected WSEntity calculateWsVariablesForRepeat(int index) {
		// this handler is not repeatable 
		return null;
	}

	public String getMergeDocumentName() {
		return mergeDocumentName;
	}

	public void setMergeDocumentName(String mergeDocumentName) {
		this.mergeDocumentName = mergeDocumentName;
	}

	public boolean isOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting(boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}

	public boolean isAddTimestampToDescription() {
		return addTimestampToDescription;
	}

	public void setAddTimestampToDescription(boolean addTimestampToDescription) {
		this.addTimestampToDescription = addTimestampToDescription;
	}

	public String getDocuments() {
		return documents;
	}

	public void setDocuments(String documents) {
		this.documents = documents;
	}

	public boolean isSortDocuments() {
		return sortDocuments;
	}

	public void setSortDocuments(boolean sortDocuments) {
		this.sortDocuments = sortDocuments;
	}

	public boolean isConvertOfficeFilesToPdf() {
		return convertOfficeFilesToPdf;
	}

	public void setConvertOfficeFilesToPdf(boolean convertOfficeFilesToPdf) {
		this.convertOfficeFilesToPdf = convertOfficeFilesToPdf;
	}

	public boolean isDeleteOriginalOfficeFiles() {
		return deleteOriginalOfficeFiles;
	}

	public void setDeleteOriginalOfficeFiles(boolean deleteOriginalOfficeFiles) {
		this.deleteOriginalOfficeFiles = deleteOriginalOfficeFiles;
	}

	public String getExcludedDocuments() {
		return excludedDocuments;
	}

	public void setExcludedDocuments(String excludedDocuments) {
		this.excludedDocuments = excludedDocuments;
	}
	
}
