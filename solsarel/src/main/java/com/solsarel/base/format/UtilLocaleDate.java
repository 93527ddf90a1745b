package com.solsarel.base.format;

import com.solsarel.test.Html2XMLConverter;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Class is to format a String to a locale Date-Format
 */
public class UtilLocaleDate 
{
	private Log logger = LogFactory.getLog(this.getClass());
	//Singelton
	private static UtilLocaleDate singelton = null;
	
	//ATTRIBUTES
	//Save-Locations
	public static String strReturn = "formaterror";
	
	//Format the Date to this format
	static String DateFormatInput1 = "dd.MM.yyyy";		//German Format
	static String DateFormatOutputDE = "dd.MM.yyyy";	//German Format
	static String DateFormatOutputEN = "yyyy-MM-dd";


	
	//Spare Locations
	static Date DateReturn;
	
	//METHODS
	/**
	 * @return An instance of this Class. It is only the case to use this methode. Make not a new object!
	 */
	public static UtilLocaleDate getObject(){
		if(singelton == null){
			singelton = new UtilLocaleDate();
		}
		return singelton;
	}
	
	/**
	 * Constructor
	 */
	private UtilLocaleDate(){

	}
	/**
	 * Results, including parse failures, live in the static strReturn. A parse error in the German
	 * branch returns "formaterror"; in the other branch it returns the previous call's result, or
	 * "formaterror" on the first call. Input is always read
	 * as dd.MM.yyyy.
	 */
	static public String formatDate(String strDate, String strLang)
	{
		Log logger = LogFactory.getLog(Html2XMLConverter.class);
		// This literal is mapped to a fixed text before any parsing.
		if(strDate.equalsIgnoreCase("0.0.00")){
			strReturn = "Keine Angabe";
			
		
		} else if(strLang.equalsIgnoreCase("de")){
			SimpleDateFormat parser = new SimpleDateFormat(DateFormatInput1);
			SimpleDateFormat formatter = new SimpleDateFormat(DateFormatOutputDE);
					try 
					{
						DateReturn =  parser.parse(strDate);
						strReturn = formatter.format(DateReturn);
					}
					catch (ParseException e) 
					{
						logger.error(ExceptionLogHelper.formatException(e),e);
						strReturn = "formaterror";
					}
		} else{
			SimpleDateFormat parser = new SimpleDateFormat(DateFormatInput1);
			SimpleDateFormat formatter = new SimpleDateFormat(DateFormatOutputEN);
		    // In the non-German branch an empty date keeps the previous strReturn, while in the
		    // German branch it goes to parse and fails.
		    if(strDate != null && !strDate.equalsIgnoreCase("")){
				try
				{
					DateReturn =  parser.parse(strDate);
					strReturn = formatter.format(DateReturn);
				}
				catch (ParseException e) 
				{
					logger.error(ExceptionLogHelper.formatException(e),e);
				}
		    }
		}
		return strReturn;
	}
}
