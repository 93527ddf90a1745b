/*
 * Turns a comma-separated file into an XmlTree: readCSV reads the first line as the header and
 * every later line as a row, strips the first and last character of each field, reformats the date
 * and number columns named in a format description, and appends each row through getXML under the
 * root element. getObject hands out one shared instance and loads the format description when it
 * first creates it. Each readCSV call replaces root and resets counter, so the tree holds only the
 * latest file, and writeXML saves that tree to a fixed file path.
 */
package com.solsarel.base.format;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.xml.XmlTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class CSV2XMLConverter {
	private Log logger = LogFactory.getLog(this.getClass());
	private static CSV2XMLConverter singelton = null;
	public XmlTree root = new XmlTree("root");
	public XmlTree xmlFormatDescription = null;
	/**
	 * Id of the next row element: 0 for the header, 1 for the first data line, and so on; it also
	 * drives the alternating second attribute.
	 */
	public int counter = 0;
	/**
	 * Passed to String.split, so it is read as a regular expression, and trailing empty fields of
	 * a line are dropped.
	 */
	public String strSplit = ",";	
	public String strHeader = "";
	/**
	 * Fixed at "en" here, so dates are written as yyyy-MM-dd and numbers with comma grouping and a
	 * dot decimal.
	 */
	static String strLang = "en";
	

	
	/**
	 * @return Returns the singelton pattern!
	 * Use only this method to get an object.
	 */
	public static CSV2XMLConverter getObject(){
		Log logger = LogFactory.getLog(CSV2XMLConverter.class);

		if(singelton == null){
			singelton = new CSV2XMLConverter();
			
			//Reading the formatdescription file
			String strFormatDescriptionFilePath = System.getProperty("addressconverter.formatdescription", "http://localhost:8080/loom-portal/addressconverter/formatdescription");
			try {
				// If loading fails, the error is only logged and the description stays null, in
				// which case validateFormat returns every row unchanged.
				singelton.setFormatDescription(XmlTree.loadFromURL(strFormatDescriptionFilePath));
			} catch (IOException e) {
				logger.error(ExceptionLogHelper.formatException(e),e);
			} catch (SAXException e) {
				logger.error(ExceptionLogHelper.formatException(e),e);
			}
		}
		return singelton;
	
	}
	
	/**
	 * This methode reads a CSV File
	 * @param strFileNameGot
	 */
	public final synchronized void readCSV(String strFileNameGot){
		String strZeile = "";
		String[] arValue = null;
		// A fresh root discards the rows of any earlier call before this file is read.
		setRoot(new XmlTree("root"));
		this.counter = 0;

		try { 
		      
			File eingabedatei = new File(strFileNameGot);
		    FileReader fr = new FileReader(eingabedatei); 
		    BufferedReader br = new BufferedReader(fr); 
		        
		    //Get the header of the CSV file
		    strHeader = br.readLine(); 
		    String[] arHeader = strHeader.split(strSplit);
		    // The header is turned into element id 0 like a row, but it never passes through
		    // validateFormat.
		    arHeader = substringHeader(arHeader);
		    getXML(arHeader);
		    this.counter++;
		    
		    while ((strZeile = br.readLine()) != null) { 
		    	arValue = substringLine(strZeile.split(strSplit));
		    	
		    	arValue = validateFormat(arValue);
		       
		    	getXML(arValue);
		    	this.counter++;
		    }
		    fr.close(); 
		    br.close();
		} 
		catch(FileNotFoundException fnfe) {
			logger.error(ExceptionLogHelper.formatException(fnfe),fnfe);
		} 
		catch(IOException ioe) {
			logger.error(ExceptionLogHelper.formatException(ioe),ioe);
		}
		catch(WrongFieldFormatException ioe){
			logger.error(ExceptionLogHelper.formatException(ioe),ioe);
		}
		
	}
	
	
	private final String[] validateFormat(String[] arValue) throws WrongFieldFormatException{
		
		XmlTree xmlFormatDescription = getFormatDescription();
		Iterator itFields = null;
		
		if(xmlFormatDescription != null){
			// Each child of the description names a column by its zero-based "no" attribute and
			// its kind by "type"; for example, no="2" type="number" turns "1234.5" in the third
			// field into "1,234.50".
			List listTemp = getFormatDescription().getChilds();
			if(listTemp != null)itFields = getFormatDescription().getChilds().iterator();
			if(itFields != null){
				while(itFields.hasNext()){
					XmlTree xmlField =  (XmlTree)itFields.next();
					
					String strType = xmlField.getAttributeAsString("type");
					String strNumber = xmlField.getAttributeAsString("no");
					
					int iNumber = 0;
					
					if(strNumber.equalsIgnoreCase(null)&&!strNumber.equalsIgnoreCase("")){
						
					}
					iNumber = Integer.valueOf(strNumber).intValue();
					//Formatiere die zu korrigierenen Felder
					//Format Date
					if(arValue.length > iNumber  && strType.equalsIgnoreCase("date")){
						UtilLocaleDate lDate = UtilLocaleDate.getObject();
						if(!arValue[iNumber].equalsIgnoreCase(null) && !arValue[iNumber].equalsIgnoreCase("")){
							arValue[iNumber] = lDate.formatDate(arValue[iNumber], this.strLang);
						}
					}
					if(arValue.length > iNumber  && strType.equalsIgnoreCase("number") ){
						if(!arValue[iNumber].equalsIgnoreCase(null) && !arValue[iNumber].equalsIgnoreCase("")){
							arValue[iNumber] = UtilLocaleNumber.formatNumber(arValue[iNumber], this.strLang);
						}
					}
				}
			}
		}
		return arValue;
	}
	
	/**
	 * This Methode makes the item to a XML-TREE-Objekt
	 * @param arValue
	 */
	public final void getXML(String[] arValue){
		//Create el
		XmlTree mitarbeiter = new XmlTree("mitarbeiter");
		
		// Even counters get second="true" and odd ones "false", so the header (0) is "true" and
		// the first data row (1) is "false".
		if(this.counter%2 == 0)mitarbeiter.addAttribute("second","true");
		else mitarbeiter.addAttribute("second","false");
		
		mitarbeiter.addAttribute("id", this.counter);
		
		// Each field becomes an object child whose id is its column index, starting at 0.
		for(int i = 0; i < arValue.length; i++){
			XmlTree nodeName = new XmlTree("object");
			nodeName.setData(arValue[i]);
				
			nodeName.addAttribute("id", i);
			
			mitarbeiter.addChild(nodeName);
		}
		this.getRoot().addChild(mitarbeiter);

	}
	
	public void writeXML(){
		try {
			// Writes the tree as it stands after the last readCSV call.
			this.getRoot().writeToFile("C:/test.xml");
		} catch (IOException e) {
			logger.error(ExceptionLogHelper.formatException(e),e);
		}
	}
	
	public final XmlTree getRoot(){
		return this.root;
		
	}
	
	private final void setRoot(XmlTree xmlRootGot){
		this.root = xmlRootGot;
		
	}
	
	
	private final XmlTree getFormatDescription(){
		return this.xmlFormatDescription;
		
	}
	
	private final void setFormatDescription(XmlTree xmlFormatDescriptionGot){
		this.xmlFormatDescription = xmlFormatDescriptionGot;
		
	}
	
	/**
	 * remove the first and the last character (the quotes) of each value
	 * @param arValue
	 * @return the same array with the trimmed values
	 */
	private String[] substringLine(String[] arValue){
		if(arValue != null){
			for(int j = 0; j < arValue.length;j++){
				String strValue = arValue[j];
				// A value of length 1 or 0 gives intlength 0 or -1 and is kept as it is; a
				// two-character value such as a pair of quotes becomes empty.
				int intlength = strValue.length() -1;
				if(intlength > 0)arValue[j] = strValue.substring(1,intlength);	
			}
		}
		return arValue;
	}	
	
	/**
	 * remove the first and the last character (the quotes) of each header field
	 * @param arHeader
	 * @return the same array with the trimmed header fields
	 */
	private String[] substringHeader(String[] arHeader){
		if(arHeader != null){
			for(int j = 0; j < arHeader.length;j++){
				int intlength = arHeader[j].length() -1;
				if(intlength > 0)arHeader[j] = arHeader[j].substring(1,intlength);	
			}
		}
		return arHeader;
	}
	
}
