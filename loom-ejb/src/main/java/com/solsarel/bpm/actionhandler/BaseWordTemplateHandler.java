package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.dms.entities.DocumentLog;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.resource.dao.ResourceDAO;
import com.solsarel.resource.entities.Resource;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.WordHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.persistence.EntityManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.logging.log.LogAction;

/**
 * Base jBPM action that fills a Word template with process variables and attaches the result to
 * the process folder, optionally once per loop index and optionally converted to PDF. Subclasses
 * supply the loop count and the per-index variables.
 */
public abstract class  BaseWordTemplateHandler implements ActionHandler {
	
	protected Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = 2684051981444179515L;
	private String template;
	private Boolean overwriteExisting = false;
	private Boolean repeat = false;
	private Boolean pdf = false;
	private String documentPrefix;
	
	private Boolean interpretNummbersAsBoolean = true;
	
	// per default aus
	protected Boolean interpretBooleanAsHuman= false;
		
	protected String locale = "de";
	private String finalName;

	private String target;

	protected Context jndiContext;
	protected ProcessVariableManager variableManager;
	protected DocumentManager documentManager;
	protected IdentityManager identityManager;
	protected TranslationManager translationManager;

	protected ProcessInstance processInstance;

	protected WSEntity wsVariables;
	
	protected EntityManager entityManager;

	private String fileNamePrefix;

	private List<String> listOfTokens;
	private String attachedFileName;
	
	private BlobDocument attachedDocx;
	// the converted pdf, if any
	protected BlobDocument attachedPdf;
	
	private Boolean attach = true;
	protected Boolean open = false;
	
	// open this Document
	protected BlobDocument docToOpen = null;
	
	// if pdf, generated docx's are getting removed
	private List<BlobDocument> attachedDocxList = new ArrayList<>(); 
	private List<Document<?>> attachedImgList = new ArrayList<>(); 

	// additional field to indicate if certain token is part of a loop
	// then the value of that variable will be appended to the .docx-file name
	private int repeatPostfixCounter = -1;

	protected File processed = null;
	
	// Will be set to the template working file
	private String resolvedTemplate;

	private boolean removeEmptyTableRows = false;


	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// With "docconverter-rollback" not "true", any failure here is only logged and the process
		// keeps going without a document.
		try {
			init(executionContext);
	
			// some variables as beans have no field which is being set .
			addVariablesFromVariablesHelper(executionContext);
	
			// create file name
			fileNamePrefix = defineFileNamePrefix(executionContext.getNode().getName());
	
			// find all loops in word document
			listOfTokens = WordHelper.getTokensInFile(resolvedTemplate);
	
			// collect the images of the process folder
			Folder fld = executionContext.getProcessInstance().getParentFolder();
			
			if (fld!= null && fld.getDocuments() != null) {
				for (Document<?> doc : fld.getDocuments() ) {
						if (WordHelper.isImageRelatedExtension(doc.getName())) {
							attachedImgList.add(doc);
						}
				}
			}
			// if token is in loop generate more
			if (repeat && listOfTokens != null && listOfTokens.size() > 0) {
				// The loop runs from getLoopStartValue() up to count minus one; a count at or
				// below the start value produces no document at all.
				int count = calculateCounter();
				for (int i = getLoopStartValue(); i < count; i++) {
					
					WSEntity wsVariables2 = calculateWsVariablesForRepeat(i);
					
					// Set before handleWordTemplate so getPersistedWordDocumentName appends this
					// index to the file name.
					repeatPostfixCounter = i;

					handleWordTemplate(executionContext, wsVariables2);
					
				}
			}
			// ..or better one .docx
			else {
				handleWordTemplate(executionContext, wsVariables);
			}

			// convert the generated documents to pdf
			if (pdf) {
				
				// remove an existing pdf with the same name
				if (overwriteExisting != null && overwriteExisting) {
					// Strips the last five characters, which assumes attachedFileName ends in
					// ".docx"; "report.docx" becomes "report.pdf". Only the name of the last
					// generated docx is used.
					String pdfName = attachedFileName.substring(0, attachedFileName.length() - 5) + ".pdf";

					Folder folder = processInstance.getParentFolder();
					Document<?> pdfOld = null;
					if (folder.getDocumentByName(pdfName) != null) {
						pdfOld = documentManager.getDocumentByEntity(ProcessInstance.class, processInstance.getId(), pdfName);
					}

					if (pdfOld != null) {
						documentManager.removeDocument(pdfOld.getId(), true);
						processInstance.getParentFolder().getDocuments().remove(pdfOld);
					}
				}
				
				// attachedPdf keeps only the last conversion, so with several loop documents only
				// the last PDF is logged, opened or removed when attach is false.
				for (BlobDocument blobDoc : attachedDocxList) {
					attachedPdf = documentManager.convertToPDF(blobDoc);
				}
				
				// log generated pdf
				if (attachedPdf != null) {	
					entityManager.persist(new DocumentLog(executionContext.getToken(), LogAction.CREATE, 
							executionContext.getJbpmContext().getUser(), attachedPdf));
				}

				// optionally open the pdf
				if (open != null && open) {
					docToOpen = attachedPdf;
				}

				// remove generated word document(s)
				for (BlobDocument blobDoc : attachedDocxList) {
					// remove own / original document
					documentManager.removeDocument(blobDoc.getId(), true);
					// The folder's in-memory document list is updated as well, so later lookups by
					// name in this run no longer see the removed entry.
					processInstance.getParentFolder().getDocuments().remove(blobDoc);
				}				
			}
			// log generated word(s)
			else {
				for (BlobDocument blobDoc : attachedDocxList) {	
					entityManager.persist(new DocumentLog(executionContext.getToken(), LogAction.CREATE, 
							executionContext.getJbpmContext().getUser(), blobDoc));
				}
			}
	
			// post processing (e.g. replace some token with figures)
			merge();
	
			// If attachment is unwanted for tests etz. remove the result
			if (!attach && attachedDocx != null) {
				// When pdf is set, attachedDocx was already removed above, so this removes it a
				// second time.
				documentManager.removeDocument(attachedDocx.getId(), true);
				processInstance.getParentFolder().getDocuments().remove(attachedDocx);
			}
			if (!attach && attachedPdf != null) {
				documentManager.removeDocument(attachedPdf.getId(), true);
				processInstance.getParentFolder().getDocuments().remove(attachedPdf);
			}
		}
		catch (Exception e) {

			// A missing property gives Boolean.valueOf(null), which is false, so errors are
			// swallowed by default.
			String rollback = DefaultConfiguration.getPropertyValue("docconverter-rollback");
			if (Boolean.valueOf(rollback)) {
				throw e;
			}else {
				logger.error(e);
			}
		}
	}

	//Auslagerung des Word-Handlings aus der Standard Methode execute
	protected void handleWordTemplate(ExecutionContext executionContext, WSEntity wsVariables) throws Exception {

		// add the change log of the process variables
		String variablesLog = variableManager.getChangeLogByProcessInstance(executionContext.getProcessInstance().getId());
		// Set on the passed entity before conversion so the log is available as a template token.
		wsVariables.setPropertyStringValue("SYS.processVariablesLog", variablesLog);
		
		// mVariables Map with all available variables from wsVariables and some system variables
		Map<String, String> mVariables = WordHelper.convertToVariablesMap(wsVariables);
		// Keys are regex patterns, not literal tokens, so "$", "{" and "}" are escaped.
		mVariables.put("\\$\\{SYS.ALL_VARIABLES\\}", getAllVariables());
		mVariables.put("\\$\\{SYS.DOC_HISTORY\\}", getDocHistory());
		
		// Unterstützung der lokalisierung über processvariablen
		locale = VariablesHelper.replaceVariablesFromProperties(locale, executionContext.getContextInstance(), VariablesHelper.fillVariablesMap(executionContext.getProcessInstance() ));
			
				
		// create localization of some values in list "translations".
		Map<String, String> translations = new HashMap<>();
		
		String templatePath = resolvedTemplate;
		
		// Once a subclass sets processed, that file replaces the resolved template as the source.
		if (processed !=null) {
			templatePath = processed.getAbsolutePath();
		}
		
		boolean pdfSet = false;
		if (pdf != null && pdf == true )
			pdfSet = true;
		
		/*
		 *  This block finds the word "yes" or "no" translated in the current user's locale. 
		 *  If there is no translation it will be retrieved from the client's default language
		 */
		String strYes = translationManager.getFrontEndTranslation("standard", this.identityManager.getCurrentUser().getLocale().toLanguageTag(), "yes");
		String strNo = translationManager.getFrontEndTranslation("standard", this.identityManager.getCurrentUser().getLocale().toLanguageTag(), "no");
		
		
		// if locales for current user are not set, than take the client's default language
		if (StringUtils.isBlank(strYes)) {
			strYes = translationManager.getFrontEndTranslation("standard", this.identityManager.getCurrentUser().getClient().getClientProfile().getDefaultLanguage().toLanguageTag(), "yes");	
		}
		
		if (StringUtils.isBlank(strNo)) {
			strNo = translationManager.getFrontEndTranslation("standard", this.identityManager.getCurrentUser().getClient().getClientProfile().getDefaultLanguage().toLanguageTag(), "no");	
		}
		
		// In case there still is no translation found use the hardcoded values
		translations.put("yes", (!StringUtils.isBlank(strYes)) ? strYes: "Yes" );
		translations.put("no", (!StringUtils.isBlank(strNo)) ? strNo: "No" );
				
		// fill the variables into the template
		File fileTmp = WordHelper.replaceTokensInFile(templatePath, resolvedTemplate+"_"+System.currentTimeMillis()+".docx", mVariables, interpretNummbersAsBoolean,
				interpretBooleanAsHuman, attachedImgList, pdfSet, translations, removeEmptyTableRows);
		
		// Convert prepared file into a byte stream
		FileInputStream fis = new FileInputStream(fileTmp);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int len;
		// The stream is not closed if read throws; fis and baos are only closed after the document
		// is created.
		while ((len = fis.read(buf)) > 0) {
			baos.write(buf, 0, len);
		}

		// get file name, check if variables needs to be replaced
		String strName = getTemplateName();
		String wordTemplateName = getPersistedWordDocumentName(strName);
		wordTemplateName = WordHelper.replaceVariablesInText(mVariables, 
				interpretNummbersAsBoolean, wordTemplateName, false, interpretBooleanAsHuman, false, translations);
		
		// replace forbidden symbols in the file name
		wordTemplateName = WordHelper.replaceForbiddenSymbolsInFileName(wordTemplateName);
		
		Folder foldDoc = processInstance.getParentFolder();
		Document<?> docOld = null;
		try {
			// Abfragener Document-Name für die Version nach Übersetzung
			if (foldDoc.getDocumentByName(wordTemplateName.replace(".docx", ".pdf")) != null)
				docOld = documentManager.getDocumentByEntity(ProcessInstance.class, processInstance.getId(),
						wordTemplateName.replace(".docx", ".pdf"));
			
			 if (docOld == null) 		
			docOld = documentManager.getDocumentByEntity(ProcessInstance.class, processInstance.getId(), wordTemplateName);
		}
		catch (Exception e) {
			logger.warn("Document nicht vorhanden erstelle neues.");
		}
		// overwrite an existing document with this name
		if (overwriteExisting != null && overwriteExisting == true && docOld != null) {
			documentManager.removeDocumentWithoutPermissionCheck(docOld.getId());
			processInstance.getParentFolder().getDocuments().remove(docOld);
		}
		// if not overwritten extend the name by a number
		else if (docOld != null) {
			int i = 0;

			// "_n.pdf" and "_n.docx" names are probed, e.g. "a.docx" checks "a_1.pdf", "a_1.docx",
			// "a_2.pdf" and so on until one is free. The part before the first dot is kept, so
			// "a.b.docx" becomes "a_1.docx".
			while (docOld != null) {
				String numberedName = wordTemplateName.split("\\.")[0] + "_" + ++i;
				docOld = documentManager.getDocumentByEntity(ProcessInstance.class, processInstance.getId(), numberedName + ".pdf");
				if (docOld == null) {
					docOld = documentManager.getDocumentByEntity(ProcessInstance.class, processInstance.getId(), numberedName + ".docx");
				}
			}
			wordTemplateName = wordTemplateName.split("\\.")[0] + "_" + i + ".docx";
		}

		// update and persist in the DB
		entityManager.flush();
		
		attachedDocx = documentManager.createDocumentForEntity(processInstance, ProcessInstance.class.getSimpleName(),
				baos.toByteArray(), wordTemplateName, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", null, BlobDocument.class);
		baos.close();
		fis.close();

		//Bereinigung von temporären Dokumenten die bei der Übersetzung entstanden sind.
		Path path = FileSystems.getDefault().getPath(fileTmp.getPath());
		try {
			Files.delete(path);
		} catch (Exception e) {
			logger.error(e);	      
		}
		
		attachedFileName = wordTemplateName;	
		attachedDocxList.add(attachedDocx);	
		
		
		if (open) {
			docToOpen = attachedDocx;
		}
	
	}
	

	/**
	 * Must run first: every later step relies on the managers, the process instance, wsVariables
	 * and resolvedTemplate set here.
	 */
	protected void init(ExecutionContext executionContext) throws Exception {

		jndiContext = JNDIHelper.getJNDIContext(executionContext);

		variableManager = JNDIHelper.getJNDIObject(ProcessVariableManager.class, jndiContext);
		documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
		identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		translationManager = JNDIHelper.getJNDIObject(TranslationManager.class, jndiContext);

		processInstance = executionContext.getProcessInstance();
		wsVariables = variableManager.getProcessVariablesByProcessInstance(processInstance.getId());

		entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), 
				EntityManager.class);

		resolveTemplate(executionContext);

	}

	
	/**
	 * Leaves resolvedTemplate empty when template is blank. A relative name is tried as a client
	 * resource, first with variables replaced and then raw, and after that under the external path
	 * in the same order. Absolute paths, those starting with "/" or with a drive letter colon at
	 * index 1, are used directly.
	 */
	private void resolveTemplate(ExecutionContext executionContext) {
		resolvedTemplate  = "";
		if (!StringUtils.isBlank(template)) {
			// Try to find resource from here
			if(!(template.startsWith("/") || template.indexOf(":") == 1)) {
				String cleanTemplate = template;
				// filter the template name ../../../some/place/folder/xyz 
				if(template.contains("../")) {
					// Keeps only the text after the last "../", e.g. "../../x/t.docx" becomes
					// "x/t.docx".
					cleanTemplate = template.substring(template.lastIndexOf("../") + 3);
				}		
				try {

					ResourceDAO resourceDAO= JNDIHelper.getJNDIObject(ResourceDAO.class, "java:app/loom-ejb/"+ResourceDAO.class.getSimpleName(), jndiContext);

					resolvedTemplate = lookupTemplateAsResource(resourceDAO, replaceVariablesInTemplateName(cleanTemplate, executionContext));
					if (!templateResolved()) {
						// fallback below should be considered deprecated
						logger.warn("Variable notation in template name and external file path for templates are deprecated");
						resolvedTemplate = lookupTemplateAsResource(resourceDAO, cleanTemplate);
						if (!templateResolved()) {
							resolvedTemplate = lookupTemplateInExternalPath(replaceVariablesInTemplateName(cleanTemplate, executionContext));
							if (!templateResolved()) {
								resolvedTemplate = lookupTemplateInExternalPath(cleanTemplate);
							}
						}
					}



				}catch(Exception ex) {
					logger.warn(ex);
				}

			}else {
				// fallback below should be considered deprecated
				logger.warn("Variable notation in template name and external file path for templates are deprecated");
				// allways replace variables for external path
				resolvedTemplate = replaceVariablesInTemplateName(template, executionContext);
				if (!templateResolved()) {
					// If the replaced path does not exist, the raw template path is used even
					// though it may not exist either.
					resolvedTemplate = template;

				}
			}

		}
	}


	private String lookupTemplateInExternalPath(String cleanTemplate) throws IOException {

		String extFilePath = DefaultConfiguration.getPropertyValue("externalfilepath");
		// This is plain concatenation, so the configured path must end with a separator. Existence
		// is checked afterwards by templateResolved.
		return extFilePath + cleanTemplate;
	}


	private String lookupTemplateAsResource(ResourceDAO resourceDAO,  String cleanTemplate) throws IOException {
		Resource rs = null;
		// Returns null without a client resource folder, which makes the caller fall through to
		// the next option.
		if(identityManager.getCurrentClient().getResourceFolder() != null) {
			rs = resourceDAO.lookup(identityManager.getCurrentClient().getResourceFolder(), cleanTemplate.split("/"));
		}

		if(rs != null) {

			// As a temp local copy of the template file from the database is needed 
			// for processing create one in a temp dir
			String dirs = System.getProperty("jboss.server.temp.dir") + File.separator + "templates" + File.separator + System.currentTimeMillis();
			new File(dirs).mkdirs();
			String filePath = dirs + File.separator + rs.getName();

			FileOutputStream fos = new FileOutputStream(new File(filePath));
			fos.write(rs.getContent());
			fos.close();
			return filePath;
		}
		return null;
	}



	private String replaceVariablesInTemplateName(String templateName, ExecutionContext executionContext) {
		String replacedTemplate = VariablesHelper.replaceVariablesFromProperties(templateName, executionContext.getContextInstance(),
				VariablesHelper.fillVariablesMap(executionContext.getNodeInstance()));
		return replacedTemplate;
	}

	private boolean templateResolved() {
		boolean res = false;
		try {
			if(resolvedTemplate == null || !new File(resolvedTemplate).exists()) {
				res = false;

			}else {
				res = true;
			}
		}catch(Exception ex) {
			// ignore this file does not exist or no sufficient access rights or 
			// not found .....
			// proceed with other options
			logger.warn(ex);
		}

		return res;
	}


	private void addVariablesFromVariablesHelper(ExecutionContext executionContext) {


		Map<String, String > variablesMap = VariablesHelper.fillVariablesMap(executionContext.getNodeInstance());
		Set<String> varNames = variablesMap.keySet();

		// strip the leading "${" and the trailing "}" from the variable names
		for (String name : varNames) {
			// Assumes every key has the form "${name}"; "${a.b}" becomes "a.b".
			String trimmedName = name.substring(2,name.length() - 1);
			wsVariables.addPropertie(trimmedName,variablesMap.get(name));
		}

	}




	/**
	 * Number of loop iterations used when repeat is enabled and the template contains tokens.
	 */
	protected abstract int calculateCounter();

	/**
	 * Builds the variables for loop index i; these replace wsVariables for that document.
	 */
	protected abstract WSEntity calculateWsVariablesForRepeat(int index);

	protected void merge() throws Exception {
		// can be used for post processing
	}

	protected String defineFileNamePrefix(String nodeName) {
		String prefix = getDocumentPrefix();
		if (!StringUtils.isEmpty(prefix)) {
			// The "#{" notation is rewritten to "${" so it is picked up later by the variable
			// replacement in the file name.
			prefix = prefix.replace("#{", "${");
			return prefix;
		} else {
			return nodeName;
		}
	}


	protected int getLoopStartValue() {

		// In case of loop start with 0 element which is normal
		// This value can be overridden by especial needs 

		return 0;
	}

	/**
	 * Example: prefix "Offer", part "t.docx", index 2 gives "Offer_t_2.docx". The name needs a dot
	 * when repeat is used, otherwise lastIndexOf returns -1 and substring throws.
	 */
	protected String getPersistedWordDocumentName(String part) {

		String res = part;
		if (!StringUtils.isEmpty(fileNamePrefix)) {
			res = fileNamePrefix + "_" + part;
		}

		// if generated by loops, add counter value to the word file
		if (repeat && repeatPostfixCounter > -1) {
			int dotPos = res.lastIndexOf(".");
			String docName = res.substring(0, dotPos);
			String docExt = res.substring(dotPos + 1);
			res = docName + "_" + repeatPostfixCounter + "." + docExt;
		}

		return res;
	}

	protected String getTemplateName() {

		// if there is no import name, the original name will be used
		if (StringUtils.isEmpty(target)) {
			// Takes the last segment after "/" if there is one, otherwise the last one after "\";
			// "C:\\t\\a.docx" gives "a.docx".
			String[] split = resolvedTemplate.split("/");
			if (split.length > 1) {
				return split[split.length - 1];
			} else {
				split = resolvedTemplate.split("\\\\");
				if (split.length > 0) {
					return split[split.length - 1];
				} else {
					return resolvedTemplate;
				}
			}
		}
		String tmp = target.replace("#{", "${");
		// The target gets the template's extension, e.g. target "out" with "a.docx" gives
		// "out.docx".
		return tmp + "." + FilenameUtils.getExtension(resolvedTemplate);
	}

	protected String getAllVariables() {
		StringBuilder sb = new StringBuilder();

		ContextInstance context = processInstance.getContextInstance();
		Map<String,Object> allVariables = context.getVariables();
		String label, value;
		for (String key: allVariables.keySet()) {
			VariableInstance variable = context.getVariableInstance(key, processInstance.getRootToken());
			// Every process variable is written as its string form, whatever its type.
			value = String.valueOf(allVariables.get(key));
			label = variable.getLabel();
			if (label == null || StringUtils.isEmpty(label)) {
				label = key;
			}
			// One line per variable with the label, a tab and the value; the label falls back to
			// the key.
			sb.append(label +"\t"+value+"\n");
		}

		return sb.toString();
	}


	protected String getDocHistory() {
		StringBuilder sb = new StringBuilder();
		long piId = processInstance.getId();

		String format = "dd.MM.yyyy HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		for (DocumentLog.DocLog log : documentManager.getDocumentLogEntries(piId, null)) {

			if (log != null) {
				sb.append(sdf.format(log.getDate()));
				sb.append(" / ");
				sb.append(log.getActor());
				sb.append(" / ");
				sb.append(log.getAction());
				sb.append(" / ");
				sb.append(log.getDocName());
				sb.append("\n");
			}
		}

		return sb.toString();
	}


	/**
	 * Returns the resolved path, not the configured template value.
	 */
	public String getTemplate() {
		return resolvedTemplate;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public Boolean getOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting(Boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}

	public Boolean getRepeat() {
		return repeat;
	}

	public void setRepeat(Boolean repeat) {
		this.repeat = repeat;
	}

	public Boolean getPdf() {
		return pdf;
	}

	public void setPdf(Boolean pdf) {
		this.pdf = pdf;
	}

	public String getDocumentPrefix() {
		return documentPrefix;
	}

	public void setDocumentPrefix(String documentPrefix) {
		this.documentPrefix = documentPrefix;
	}

	public Boolean getInterpretNummbersAsBoolean() {
		return interpretNummbersAsBoolean;
	}
	public void setInterpretNummbersAsBoolean(Boolean interpretNummbersAsBoolean) {
		this.interpretNummbersAsBoolean = interpretNummbersAsBoolean;
	}
	public List<String> getListOfTokens() {
		return listOfTokens;
	}
	public void setListOfTokens(List<String> listOfTokens) {
		this.listOfTokens = listOfTokens;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getFileNamePrefix() {
		return fileNamePrefix;
	}

	public Boolean getInterpretBooleanAsHuman() {
		return interpretBooleanAsHuman;
	}

	public void setInterpretBooleanAsHuman(Boolean interpretBooleanAsHuman) {
		this.interpretBooleanAsHuman = interpretBooleanAsHuman;
	}

	public Boolean getAttach() {
		return attach;
	}

	public void setAttach(Boolean attach) {
		this.attach = attach;
	}

	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public BlobDocument getDocToOpen() {
		return docToOpen;
	}

	public String getFinalName() {
		return finalName;
	}

	public void setFinalName(String finalName) {
		this.finalName = finalName;
	}
}
