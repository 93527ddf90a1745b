/*
 * Fills DOCX templates by treating word/document.xml as text: each ${name} token is looked up in a
 * variables map whose keys are the regex-escaped token (\$\{name\}, as built by
 * convertToVariablesMap) and replaced with an XML-escaped value, then leftover tokens are stripped
 * and the zip is rewritten with the new document.xml. replaceTokensInFile drives the whole path.
 * An optional Aspose pass first drops table rows whose indexed variables are empty,
 * writeWordDocument swaps $img{...} markers for images through docx4j, and a final Aspose pass
 * substitutes tokens in the first section's headers and footers. The remaining static helpers
 * classify file names by extension, turn them into PDF names and sanitise them.
 */
package com.solsarel.util.formating;

import com.aspose.words.HeaderFooter;
import com.aspose.words.License;
import com.aspose.words.NodeType;
import com.aspose.words.Row;
import com.aspose.words.Table;
import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

public  class WordHelper 
{	
		/**
		 * Zip entry holding the main body; readWordDocument reads only this entry and
		 * writeWordDocument replaces only this entry, copying all others unchanged.
		 */
		public final static String strPATH_DOCUMENT_IN_DOCX = "word/document.xml";
		public final static String strPATH_MEDIA_IN_DOCX = "word/media/";
		public final static String strMIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		
		/**
		 * Chunk size in bytes used when copying zip entries in writeWordDocument.
		 */
		public static int BUFFER = 2048;
		/**
		 * Stands in for $ inside a value while replaceAll runs, so a value such as $100 is not
		 * read as a group reference. It is turned back into $ across the whole content afterwards,
		 * so this text must not appear literally in a template.
		 */
		public static final String DOLLAR_SIGN_REPLACEMENT = "VVVDSVVV";
		
		public static Log logger = LogFactory.getLog(WordHelper.class);
		
		
		
		/**
		 * l√§dt das Dokument und schreibt den Content raus
		 * @param strDocumentPath
		 * @throws Exception
		 */
		public static String readWordDocument(String strDocumentPath) throws Exception
		{
			// Reads the body entry line by line and re-joins the lines with \n, so line endings
			// are normalised and a non-empty result always ends with a newline.
			ZipFile zipfile = new ZipFile(strDocumentPath);
			ZipEntry entry = zipfile.getEntry(WordHelper.strPATH_DOCUMENT_IN_DOCX);
			String strReturn = "";
			
			BufferedReader in = new BufferedReader(new InputStreamReader(zipfile.getInputStream(entry),Charset.forName("UTF-8")));
			
			String line;
		    while ((line = in.readLine()) != null) {
		    	strReturn += line + "\n";
		    }
		 
		    zipfile.close();
		    
			return strReturn;
		}
		

		/**
		 * 
		 * @param variables
		 * @param strFrom
		 * @param strTo
		 * @throws Exception
		 */
		public static File replaceTokensInFile(String strFrom, String strTo, Map<String, String> variables,boolean interpretNummbersAsBoolean, boolean interpretBooleanAsHuman,List<Document<?>> attachedImgList, boolean pdfSet, Map<String, String> translations, boolean removeEmptyTableRows) throws Exception
		{
			if(variables == null) throw new IllegalArgumentException("Variables are null");
			
			// When the template path does not exist as given, both paths are first treated as text
			// with tokens; e.g. /tpl/${client}.docx with key \$\{client\} mapped to ACME becomes
			// /tpl/ACME.docx. Only then is existence enforced.
			if(!new File(strFrom).exists())
			{	
				//Falls Template-Pfad mit Variablen angegeben wurde -> Pfade mit den Variablen ersetzen
				strFrom = replaceVariablesInText(variables, interpretNummbersAsBoolean,strFrom, false, interpretBooleanAsHuman, false, translations);
				strTo = replaceVariablesInText(variables, interpretNummbersAsBoolean,strTo, false, interpretBooleanAsHuman, false, translations);
			}
			if(!new File(strFrom).exists()) throw new IllegalArgumentException("Template does not exist!");
				
			File in = null;
			String strContent;
			// Row removal runs on a temporary copy, and that copy becomes the zip source for
			// writeWordDocument so the removed rows survive into the output; the copy is deleted
			// once the output is complete.
			if (removeEmptyTableRows) {
			 in = replaceVariablesInTables(variables, strFrom);
			 strContent = readWordDocument(in.getAbsolutePath());
			 strFrom = in.getAbsolutePath();
			} else {			
				strContent = readWordDocument(strFrom);
			}
			// Order matters: values are substituted first, then every remaining ${...} is either
			// turned into an $img{...} marker or dropped. Only then is the zip written, because
			// writeWordDocument looks for $img{ in the final content.
			strContent = replaceVariablesInText(variables, interpretNummbersAsBoolean,strContent, true, interpretBooleanAsHuman, pdfSet, translations);
			strContent = removeNotInstantiatedVariables(strContent, attachedImgList);
			File file = writeWordDocument(strFrom, strTo, strContent, attachedImgList);
			
			// replace variables in headers and footers
			try {
				// Reopens the written output with Aspose, substitutes tokens in each header and
				// footer of the first section only, and saves over the same file. Any failure here
				// is only logged, so the body-substituted file is still returned.
				InputStream licIS = WordHelper.class.getClassLoader().getResourceAsStream("Aspose.Total.Java.lic");
				License license = new License();
				license.setLicense(licIS);
				
				com.aspose.words.Document doc = new com.aspose.words.Document(file.getPath());
				
				Iterator<HeaderFooter> it = doc.getFirstSection().getHeadersFooters().iterator();
				
				while (it.hasNext()) {
					HeaderFooter hf = it.next();
					System.out.println(String.format("Original HF: %s", hf.getRange().getText()));						
					replaceVariablesInHeader(variables, interpretNummbersAsBoolean,hf, interpretBooleanAsHuman, translations);
					System.out.println(String.format("Final HF: %s", hf.getRange().getText()));
				}
				
	
				doc.save(doc.getOriginalFileName());
				}catch(Exception e) {
					logger.error(e);
				}

			// Removes the temporary row-filtered copy, which exists only when removeEmptyTableRows
			// was set.
			if (in!=null) {			
			 in.delete();
			}
			
			return file;
		}


/**
 * Remove strings: ${TimeNow}  (and other non instantiated) and $img{xyz}  (and other non instantiated)
 */
		private static String removeNotInstantiatedVariables (String strContent,List<Document<?>> imgList) {
			// Each pass takes the text from the first ${ to the following }, rewrites it to an
			// $img{...} marker when it names an attached image or is ${addAllImages}, then deletes
			// all remaining copies of it. Because replace acts on every occurrence, each pass
			// removes that ${ and the loop ends. Example: a ${logo} b ${TimeNow} with an image
			// named logo gives a $img{logo} b. The image list is iterated, so it must be non-null
			// whenever a ${ is left.
			String placeHolder;
			String str = strContent;
			while (str.indexOf("${")>-1) {
				placeHolder = str.substring(str.indexOf("${"), str.indexOf("}",str.indexOf("${"))+1);
				for (Document<?> doc: imgList) {
					if (("${"+doc.getName()+"}").equalsIgnoreCase(placeHolder)) {
						str = str.replace (placeHolder, "$img{"+doc.getName()+"}");
					} else {
						if (placeHolder.equalsIgnoreCase("${addAllImages}")) {
							str = str.replace (placeHolder, "$img{addAllImages}");
						}
					}
				}				
				str = str.replace(placeHolder,"");
			}
			return str;
		}
		
/**
 * replace mailmerge variables inside tables or remove table row			 
 */
		public static File replaceVariablesInTables(Map<String, String> variables,String strFrom) {
		try {
			// Matches a first cell whose trimmed text contains $, # or | followed by
			// {...[digits]}, e.g. ${items[3]}. Group 2 is the token, and the greedy .* inside it
			// runs to the last ]} in the cell.
			Pattern variableP = Pattern
					.compile("(.*?)([\\$|\\#]\\{.*\\[\\d+\\]\\})(.*)");

			InputStream licIS = WordHelper.class.getClassLoader()
					.getResourceAsStream("Aspose.Total.Java.lic");
			License license = new License();
			license.setLicense(licIS);
			com.aspose.words.Document doc = new com.aspose.words.Document(
					strFrom);

			Table table = null;
			int tIndex = 0;
			// Walks every table in the document by deep index until getChild returns null; the
			// tIndex == 0 test lets the first lookup happen while table is still null.
			while (tIndex == 0 || table != null) {
				table = (Table) doc.getChild(NodeType.TABLE, tIndex, true);
				if (table != null) {
					String txt;
					String lastMatch = null;
					Matcher variableM;
					// Iterates a snapshot array, so removing a row inside the loop does not
					// disturb the iteration.
					for (Row row : table.getRows().toArray()) {
						txt = row.getCells().get(0).getText();
						variableM = variableP.matcher(StringUtils
								.trimToEmpty(txt));
						if (variableM.matches()) {
							// escape the variable so it matches the keys of the variables map
							lastMatch = variableM
									.group(2)
									.replaceAll("(\\$|\\#|\\{|\\[|\\]|\\})",
											"\\\\$1");
							// A row is removed when its escaped token, e.g. \$\{items\[3\]\}, has
							// no entry or an empty value. The lookup uses the given map directly,
							// without the case-insensitive copy made in replaceVariablesInText.
							if (!variables.containsKey(lastMatch)
									|| StringUtils.isEmpty(variables
											.get(lastMatch))) {
								table.getRows().remove(row);
							}
						}
					}
				}
				tIndex++;
			}
			// Saves in the original load format so the temporary file is still a DOCX zip that
			// readWordDocument can open; any exception yields null instead of a file.
			File tmp = File.createTempFile("word-template-handler", ".tmp");
			OutputStream out = new FileOutputStream(tmp);
			doc.save(out, doc.getOriginalLoadFormat());
			out.close();

			return tmp;
		} catch (Exception e) {
			logger.error(e);
		}
	 return null;
}
		
		/**
		 * Replaces the ${...} tokens in the given text with the values of the variables.
		 */
		public static String replaceVariablesInText(Map<String, String> variables,boolean interpretNummbersAsBoolean, String strContent, boolean docxContent, boolean interpretBooleanAsHuman, boolean pdfSet, Map<String, String> translations)
		{
			// Copies the variables into a case-insensitive map so ${Name} in a template finds a
			// key written as \$\{name\}. The escaped key built for each token serves both as this
			// lookup key and as the regex passed to replaceAll.
			TreeMap ciVariablesMap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		    ciVariablesMap.putAll(variables);
			try
			{
				List<String> tokens = getTokensInContent(strContent);
				
				for(String one:tokens)
				{
					// Example: token items[2] gives key \$\{items\[2\]\}, a regex that matches the
					// literal ${items[2]}.
					String key = "\\$\\{"+one.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]")+"\\}";
					// now is always replaced with today's date as dd.MM.yyyy, whatever the map
					// holds.
					if(one.equalsIgnoreCase("now")){
						final Date dt = new Date();
						final SimpleDateFormat resultFormat = new SimpleDateFormat( "dd.MM.yyyy" );
						strContent = strContent.replaceAll(key, resultFormat.format( dt ));
					}else{
					String varValue = (String)ciVariablesMap.get(key);
					// Missing or empty values leave the token in place, for
					// removeNotInstantiatedVariables to strip later.
					if( varValue != null &&  !varValue.isEmpty() )
					{
						//To avoid interpreting $ sign as a replacement subexpression, 
						//unlikely string is temporally put in place:
						//Example: value = "$100"
						
						varValue = varValue.replace("$", DOLLAR_SIGN_REPLACEMENT);
						
						// When a yes/no translation replaces the token here, later replaceAll
						// calls for the same key find nothing, so the translated word wins.
						// Translations must hold yes and no for these branches.
						if(interpretBooleanAsHuman){
							if (varValue.equalsIgnoreCase("true")){
								strContent = strContent.replaceAll(key, translations.get("yes"));
							}
							else if (varValue.equalsIgnoreCase("false")){
								strContent = strContent.replaceAll(key, translations.get("no"));
							}
						}
						
						// Applies only to tokens whose name starts with bool, mapping true or 1 to
						// yes and false or 0 to no.
						if (interpretNummbersAsBoolean){
							if(key.startsWith("\\$\\{bool")){
								if (varValue.equalsIgnoreCase("true") || varValue.equalsIgnoreCase("1")){
									strContent = strContent.replaceAll(key, translations.get("yes"));
								}
								else if (varValue.equalsIgnoreCase("false")  || varValue.equalsIgnoreCase("0") || varValue.equalsIgnoreCase("")  || varValue == null){
									strContent = strContent.replaceAll(key, translations.get("no"));
								}
							}
						}
						// In DOCX text the token sits inside an existing w:t element, so every
						// value emitted below must begin by closing it and end with an open w:t
						// for the template's own closing tag.
						if(docxContent)
						{
							String clearValue = varValue.replace("\n", "");
						
							// Quoted occurrences, such as a token used as an attribute value, get
							// the XML-escaped value with newlines dropped and keep their quotes,
							// so the attribute stays one valid string. This runs before the
							// general replacement consumes the token.
							strContent = strContent.replaceAll("\""+key+"\"", Matcher.quoteReplacement("\""+StringEscapeUtils.escapeXml(clearValue)+"\""));
					
							
							
							String finVar = "";
							// The configured PDF converter decides how line breaks and characters
							// are encoded below.
							final PdfConverterType converterType = PdfConverterType.fromString(DefaultConfiguration.getPropertyValue("timPdfConverter"));
					        
							if (converterType == PdfConverterType.DOCX4J)
					        {	
					            final StringTokenizer st = new StringTokenizer( varValue, "\n", true );

					            final StringBuilder sb = new StringBuilder();

					            while (st.hasMoreTokens()){
					                final String tok = st.nextToken();
					                if ( tok.equals( "\n" ) ) {
					                    sb.append( "</w:t><w:br/><w:t xml:space=\"preserve\">" );
					                }
					                else{
					                    sb.append( StringEscapeUtils.escapeXml(addSpaces(tok)) );
					                }
					            }
					            
					            finVar = sb.toString(); 
					            
					        }
					        else
					        {
					        	// remove the FORMTEXT markers of form fields
					        	if ((converterType == PdfConverterType.OO) && pdfSet){
					        		// For the OO converter with PDF output, every FORMTEXT in the
					        		// whole document is removed, not just text near this token.
					        		strContent = strContent.replaceAll("FORMTEXT", "");					
					        	}
					        	
					        	finVar = StringEscapeUtils.escapeXml( varValue );
					            finVar = finVar.replace( "\n", "</w:t><w:br/><w:t xml:space=\"preserve\">" );
					        }	
							// Tabs become a w:tab between text elements.
							finVar = finVar.replaceAll( "\t", "</w:t><w:tab /><w:t>" );
							// A translation keyed by the lowercased, already encoded value
							// replaces it entirely; translations must therefore be non-null for
							// DOCX content.
							final String finVarTranslation = translations.get(finVar.toLowerCase());
							finVar = (StringUtils.isNotEmpty(finVarTranslation)) ? finVarTranslation : finVar;
							// Values without a leading break still get a closing w:t and a
							// space-preserving opening one, so leading and trailing spaces of the
							// value are kept.
							if (!finVar.startsWith( "</w:t>" ))
							{
								finVar = ("</w:t><w:t xml:space=\"preserve\">" + finVar);
							}
							
							strContent = strContent.replaceAll(key, Matcher.quoteReplacement(finVar));
						}
						else
						{
							// Plain text, such as a file path, gets the raw value.
							strContent = strContent.replaceAll(key, Matcher.quoteReplacement(varValue));
						}
						//Back-substitute UNLIKELY STRING with real symbol:
						//Example: VVVDSVVV -> $
						
									
							strContent = strContent.replace(DOLLAR_SIGN_REPLACEMENT, "$");
							
						
						
					}
				}
				}
			}
			catch(Exception e)
			{
				// Any failure is logged, and the content as substituted so far is returned.
				logger.warn(e);
			}
			
			return strContent;
		}
		
		/**
		 * Replaces the ${...} tokens in the given header or footer with the values of the variables.
		 */
		public static void replaceVariablesInHeader(Map<String, String> variables,boolean interpretNummbersAsBoolean, HeaderFooter headerFooter, boolean interpretBooleanAsHuman, Map<String, String> translations)
		{
			// Works on Aspose's document model instead of XML, so values are inserted without
			// escaping, and each replace call is literal with case and whole-word matching off.
			// The literal key ${name} is what gets searched, while tKey, the escaped form, is used
			// only for the map lookup.
			TreeMap ciVariablesMap = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
		    ciVariablesMap.putAll(variables);
			try
			{
				List<String> tokens = getTokensInHeader(headerFooter.getRange().getText());
				
				for(String one:tokens)
				{					
					String key = "${"+one.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]")+"}";
					String tKey = "\\$\\{"+one.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]")+"\\}";
					// As in the body, now becomes today's date as dd.MM.yyyy.
					if(one.equalsIgnoreCase("now")){
						final Date dt = new Date();
						final SimpleDateFormat resultFormat = new SimpleDateFormat( "dd.MM.yyyy" );
						headerFooter.getRange().replace(key, resultFormat.format( dt ), false, false);
					}else{
					String varValue = (String)ciVariablesMap.get(tKey);
					if( varValue != null &&  !varValue.isEmpty() )
					{
						varValue = varValue.replace("$", DOLLAR_SIGN_REPLACEMENT);
						if(interpretBooleanAsHuman){
							if (varValue.equalsIgnoreCase("true")){
								headerFooter.getRange().replace(key, translations.get("yes"), false, false);
							}
							else if (varValue.equalsIgnoreCase("false")){
								headerFooter.getRange().replace(key, translations.get("no"), false, false);
							}
						}
						
						if (interpretNummbersAsBoolean){
							if(key.startsWith("${bool")){
								if (varValue.equalsIgnoreCase("true") || varValue.equalsIgnoreCase("1")){
									headerFooter.getRange().replace(key, translations.get("yes"), false, false);
								}
								else if (varValue.equalsIgnoreCase("false")  || varValue.equalsIgnoreCase("0") || varValue.equalsIgnoreCase("")  || varValue == null){
									headerFooter.getRange().replace(key, translations.get("no"), false, false);
								}
							}
						}
						// Replaces the token with the value, then turns the dollar marker back
						// into $ throughout the header or footer.
						headerFooter.getRange().replace(key, varValue, false, false);
						headerFooter.getRange().replace(DOLLAR_SIGN_REPLACEMENT, "$", false, false);
					}
				}
				}
			}
			catch(Exception e)
			{
				logger.warn(e);
			}
		}		
		
		/**
		 * Appends a zero-width space after every character, e.g. ab becomes a, ZWSP, b, ZWSP,
		 * which lets a renderer wrap a long value at any position without a visible change.
		 */
		private static String addSpaces(String str)
	    {
	        StringBuffer sb = new StringBuffer();
	        for (int i=0; i < str.length(); i++) {
	            sb.append(str.charAt(i))
                    .append('\u200b');// ZERO WIDTH SPACE
	        }
	        return sb.toString();
	    }
		
		/**
		 * 
		 * @param strFrom
		 * @throws Exception
		 */
		public static List<String> getTokensInFile(String strFrom) throws Exception
		{
			// Lists the distinct tokens of a template's body, failing for a null or missing path.
			if(strFrom == null || !new File(strFrom).exists()) throw new IllegalArgumentException("Template does not exist! "+strFrom);

			String strContent = readWordDocument(strFrom);
			
			return getTokensInContent(strContent);
		}
		
		
		/**
		 * 
		 * @param strContent
		 * @return
		 */
		private static List<String> getTokensInContent(String strContent)
		{
			// Splits on ${ and drops the first piece, which is the text before any token. Each
			// later piece is cut at its first }, and duplicates are skipped while first-seen order
			// is kept; e.g. a ${x} b ${y} ${x} gives [x, y]. Tokens come from raw XML, so a token
			// split across several runs carries markup and matches no key.
			List<String> lTokens = new ArrayList<String>();
			
			String[] arContent = strContent.split("\\$\\{");
			
			boolean blnFirst = true;
			for(String strTokenSplit:arContent)
			{
				if(blnFirst) blnFirst = false; else
				{
					String strToken = strTokenSplit.split("\\}")[0];
					
					if(!lTokens.contains(strToken))
					{
					 lTokens.add(strToken);
					}
				}
			}
			return lTokens;
		}
        /**
         * Same scan as getTokensInContent, applied to the plain text of a header or footer.
         */
        private static List<String> getTokensInHeader(String header) {
            List<String> lTokens = new ArrayList<String>();
            String[] arContent = header.split("\\$\\{");
            boolean blnFirst = true;
            for (String strTokenSplit : arContent) {
                if (blnFirst)
                    blnFirst = false;
                else {
                    String strToken = strTokenSplit.split("}")[0];

                    if (!lTokens.contains(strToken)) {
                        lTokens.add(strToken);
                    }
                }
            }
            return lTokens;
        }
		
		/**
		 * 
		 * @param strDocumentPath
		 * @param strTo
		 * @param strDocumentContent
		 * @throws IOException
		 */
		public static File writeWordDocument(String strDocumentPath,String strTo,String strDocumentContent,List<Document<?>> imgList) throws IOException
		{
			  
			  // Truncates or creates the output file, copies each entry of the source zip except
			  // document.xml into a fresh entry of the same name, and writes the given content as
			  // document.xml last.
			  byte[] buf = new byte[BUFFER];
			  File fileOut = new File(strTo);
			  fileOut.createNewFile();
			  
			  ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(strDocumentPath)));
			  ZipEntry entry;
			  
			  ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileOut));
			  
			  entry = zin.getNextEntry();
			  while(entry != null)
			  {
				  	String name = entry.getName();
				   
				  	// copy every entry except document.xml, which is written afterwards
				  	if(!name.equals(strPATH_DOCUMENT_IN_DOCX))
				  	{
			        out.putNextEntry(new ZipEntry(name));

			        // Transfer bytes from the file to the Zip output stream
			        int len;
			        // read on a ZipInputStream stops at the end of the current entry, so this
			        // copies exactly one entry.
			        while ((len = zin.read(buf)) > 0) {
			          out.write(buf, 0, len);
			        }
				  	}
			  
				  	entry = zin.getNextEntry();
		      }  
			  
			  zin.close();
			  
			  //EXEC STREAM - document.xml
			  out.putNextEntry(new ZipEntry(strPATH_DOCUMENT_IN_DOCX));
			  // Content is written as UTF-8, matching how readWordDocument decoded it.
			  out.write(strDocumentContent.getBytes("UTF-8"));
			  out.closeEntry();
			  
			  //Complete the ZIP file
			  out.close();
			  
			  // The image step runs only when images are attached and an $img{ marker survived
			  // removeNotInstantiatedVariables; it reloads the finished zip with docx4j.
			  if( imgList != null && imgList.size()>0 && strDocumentContent.contains("$img{"))
			  {
				  WordprocessingMLPackage template = null;
				try {
					template = WordprocessingMLPackage.load(new FileInputStream(fileOut));
				} catch (Docx4JException e1) {
					e1.printStackTrace();
				}
					List<Object> allPs = null;
					MainDocumentPart main = template.getMainDocumentPart();
					// Collects every paragraph reachable from the main part. Matching below
					// compares whole text elements, so a marker is found only when it fills its
					// w:t exactly, ignoring case.
					allPs = getAllElementFromObject(main, P.class);

					Map<P,Map<Integer,R>> replacementMap = new HashMap<P,Map<Integer,R>>();
					Map<P,List<R>> insertMap = new HashMap<P,List<R>>();
					
					List<Document<?>> doneImageCache = new ArrayList<Document<?>>();
					
					for( Document<?> doc: imgList)
					{
							// Each attached document is read as a Blob and gets one run holding
							// one drawing, which every match for that document reuses.
							Blob blob = (Blob) doc.getContent();
							  
							byte [] data = null;
							try {
								 data = blob.getBytes(1,(int) blob.length());
							} catch (SQLException e) 
							{
								e.printStackTrace();
							} 
							catch(Exception e)
							{
								e.printStackTrace();
							}
							ObjectFactory factory = new ObjectFactory();
							R run = factory.createR();
							Drawing drawing = factory.createDrawing();
							run.getContent().add(drawing);
							
							for(Object pObj :allPs)
							{
								if( pObj instanceof P )
								{
									P p = (P) pObj;
									for( Object rObj : p.getContent() )
									{
										if(rObj instanceof R )
										{
											R r = (R) rObj;
											for( Object rContent: r.getContent() )
											{
												if(rContent instanceof JAXBElement ){
													JAXBElement<?> jaxB = (JAXBElement<?>) rContent;
													if(jaxB.getValue() instanceof Text)
													{
														Text t = (Text) jaxB.getValue();
														// A match for the named marker records the run
														// position for replacement. Only one record is kept
														// per paragraph, because a later match in the same
														// paragraph overwrites the earlier one.
														if( t.getValue().equalsIgnoreCase("$img{"+doc.getName()+"}" ))
														 {
															 Inline inline = createInlineImage(template, data);
															 drawing.getAnchorOrInline().add(inline);
															 int i = p.getContent().indexOf(r);
															 Map<Integer,R> m = new HashMap<Integer,R>();
															 m.put(i, run);
															 replacementMap.put(p, m);
														 }
														 else if( t.getValue().equalsIgnoreCase( "$img{addAllImages}" ) && !doneImageCache.contains( doc ))
														 {
															 Inline inline = createInlineImage( template, data );
															 drawing.getAnchorOrInline().add(inline);
															 if(insertMap.get(p) == null)
															 {
																 List<R> runList = new ArrayList<R>();
																 runList.add(run);
																 insertMap.put(p, runList);
															 }
															 else
															 {
																 insertMap.get(p).add(run);
															 }
															 
															 doneImageCache.add( doc );
														 }
													}
												}
											}
										}
									}
								}
							}
					}
					
					/*
					 * now insert all found images.
					 */
					for( P p:replacementMap.keySet())
					{
						Map<Integer,R >  innerMap  = replacementMap.get(p);
						for(Integer i: innerMap.keySet())
						{
							R r = innerMap.get(i);
							
							// Swaps the marker run at the recorded index for the image run,
							// keeping the paragraph's other content in place.
							R rToRemove  =(R) p.getContent().get( i );
							
							p.getContent().remove(rToRemove);
							p.getContent().add(i,r);
						}
					}
					
					for( P p : insertMap.keySet())
					{
						// An addAllImages paragraph loses all its content, marker and other text
						// alike, and then holds only the queued image runs in list order.
						p.getContent().clear();
						
						for(R r : insertMap.get(p))
						{
							p.getContent().add(r);
						}
					}
					

					 
					try {
						// Saves the image-bearing package over the output file written above.
						template.save(fileOut);
					} catch (Docx4JException e) {
						e.printStackTrace();
					}
			  }

			  return fileOut;
		}
		
		/**
		 * Unwraps JAXB wrappers, collects nodes whose class equals toSearch exactly, and recurses
		 * into the children of any ContentAccessor. A matched node is not searched further, so
		 * matches nested inside it are not collected.
		 */
		private static List<Object>  getAllElementFromObject(Object obj, Class<?> toSearch) {
			 
			List<Object> result = new ArrayList<Object>();
		 
			if (obj instanceof  JAXBElement) obj = ((JAXBElement<?>)
			obj).getValue();
		 
			if (obj.getClass().equals(toSearch))
			result.add(obj);
		 
			else if ((obj) instanceof org.docx4j.wml.ContentAccessor) {	
				java.util.List<?> children = ((org.docx4j.wml.ContentAccessor)obj).getContent();
				for (Object child : children) {
					result.addAll(getAllElementFromObject(child, toSearch));
                }
			}
			 
			return result;
		}
		
		
		private static Inline createInlineImage( WordprocessingMLPackage packageGot, byte[] bytesGot ) 
		{
		        // Adds a new image part to the package on each call and returns an inline that
		        // references it, with the same ids 0 and 1 for every image. On any exception the
		        // trace is printed and null is returned.
		        int docPrId = 0;
		        int cNvPrId = 1;

		        BinaryPartAbstractImage imagePart = null;
		        Inline inline = null; 
		        try
		        {
		            imagePart = BinaryPartAbstractImage.createImagePart(packageGot, bytesGot );
		            inline = imagePart.createImageInline( "ProcessInstance Image", "ProcessInstance Image", docPrId, cNvPrId, false );
		                        
		        } 
		        catch( Exception e )
		        {
		            e.printStackTrace();
		        }

		    return inline;
		}
		
		
		
		public static Map<String, String> convertToVariablesMap(WSEntity wsVariables)
		{
			// Builds the map in the key form the rest of this class expects: a property name
			// becomes an escaped regex such as \$\{items\[1\]\}, and its value is URL-decoded as
			// UTF-8, e.g. A%20B or A+B becomes A B. If decoding throws, the raw value is stored
			// instead.
			Map<String, String> mVariables = new HashMap<String, String>();
			
			String key = null;
			
			for(WSEntityProperty property : wsVariables.getProperties())
			{
				key = "\\$\\{"+property.getName().replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]")+"\\}";
									
				try
				{
					mVariables.put(key, URLDecoder.decode(property.getValue(), "UTF-8"));
				}
				catch (Exception e) 
				{
					mVariables.put(key, property.getValue());
				}
			}
			
			return mVariables;
		}

		
		/**
		 * 
		 * @param variables
		 * @param input
		 * @return
		 */
		public static String processOldTokens(Map<String, String> variables, String input) {
			
			// Rewrites legacy #{word} tokens, whose names are word characters only, using the
			// value stored under the matching $-form key; tokens without a key stay as they are.
			// Matching runs on the original input while replacements go to the copy; e.g. #{city}
			// with \$\{city\} mapped to Bern gives Bern.
			String interpolated = input;
			
			final Pattern pattern = Pattern.compile("\\#\\{(\\w+)\\}");
			final Matcher matcher = pattern.matcher(input);

			while (matcher.find()) {
				String variableKey = "\\$\\{"+matcher.group(1)+"\\}";
				String legacyToken = "\\#\\{"+matcher.group(1)+"\\}";
				
				if (variables.containsKey(variableKey)){
					interpolated = interpolated.replaceAll(legacyToken, Matcher.quoteReplacement(variables.get(variableKey)));				
				}
			}
			return interpolated;
		}	
		
	   
		public static String replaceForbiddenSymbolsInFileName(String fileName) {			
			// Replaces / ~ # % & * { } : < > ? | backslash, double quote and hyphen with
			// underscores; dots stay, so a/b-c.docx becomes a_b_c.docx.
			return fileName.replaceAll("[\\/\\~\\#\\%\\&\\*\\{\\}\\/\\:\\<\\>\\?\\|\\\\\"\\-]", "_");
			
		}
		
		
		public static boolean isWordRelatedExtension(String docName){
			// Compares the lowercased name's ending without a dot, so any name ending in doc or
			// docx matches. A null name is logged and gives false, as in the sibling checks below.
			boolean res = false;
		  	if (docName!=null){
				res =   ((docName.toLowerCase().endsWith("doc"))) || (docName.toLowerCase().endsWith("docx"));					    	
	    	}
	    	else {
	    		logger.info("Document is null");
	    	}		
			return res;
		}
		public static boolean isExcelRelatedExtension(String docName){
			boolean res = false;
		  	if (docName!=null){
				res =   ((docName.toLowerCase().endsWith("xls"))) || (docName.toLowerCase().endsWith("xlsx")) || (docName.toLowerCase().endsWith("xlsm"));					    	
	    	}
	    	else {
	    		logger.info("Document is null");
	    	}
			
			return res;
		}
		public static boolean isPowerPointRelatedExtension(String docName){
			boolean res = false;
		  	if (docName!=null){
				res =   ((docName.toLowerCase().endsWith("ppt"))) || (docName.toLowerCase().endsWith("pptx"));					    	
	    	}
	    	else {
	    		logger.info("Document is null");
	    	}			
			return res;
		}
	
		/**
		 * Accepts jpg, jpeg, png and gif endings, case-insensitively.
		 */
		public static boolean isImageRelatedExtension(String docName){
			boolean res = false;
		  	if (docName!=null){
				res =   ((docName.toLowerCase().endsWith("jpg"))) || (docName.toLowerCase().endsWith("jpeg")) 
						|| (docName.toLowerCase().endsWith("png")) || (docName.toLowerCase().endsWith("gif"));										    	
	    	}
	    	else {
	    		logger.info("Document is null");
	    	}
			return res;
		}
	
		public static String docNameToPdf(String docName){
			// Replaces every listed extension anywhere in the name, not only at its end, and only
			// in all-lower or all-upper case. Longer forms come first in the alternation, so .docx
			// is not cut to .pdfx; e.g. report.docx gives report.pdf. For a null name the
			// exception is caught and null is returned.
			String res = docName;
			try{
				res = docName.replaceAll("\\.docx|\\.doc|\\.xlsx|\\.xlsm|\\.xls|\\.pptx|\\.ppt|\\.txt|\\.csv|\\.DOCX|\\.DOC|\\.XLSX|\\.XLSM|\\.XLS|\\.PPTX|\\.PPT|\\.TXT|\\.CSV", ".pdf");
			}
			catch (Exception e){
				e.printStackTrace();
			}
			return res;
		}
		public static boolean isCsvRelatedExtension(String docName) {
			boolean res = false;
		  	if (docName!=null){
				res =   ((docName.toLowerCase().endsWith("csv")));									    	
	    	}
	    	else {
	    		logger.info("Document is null");
	    	}
			return res;
		}
	
		public static boolean isTxtRelatedExtension(String docName) {
			boolean res = false;
		  	if (docName!=null){
				res =   ((docName.toLowerCase().endsWith("txt")));										    	
	    	}
	    	else {
	    		logger.info("Document is null");
	    	}
			return res;
		}		
		public static boolean isOfficeRelatedExtension(String docName) {
			// True when any of the extension checks above accepts the name; for null, each check
			// logs once and the result is false.
			return (isWordRelatedExtension(docName) || isExcelRelatedExtension(docName) || isPowerPointRelatedExtension(docName) || isTxtRelatedExtension(docName) || isCsvRelatedExtension(docName) );			
		}

}
