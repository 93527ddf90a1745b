package com.solsarel.base.format;

import com.solsarel.util.formating.ExceptionLogHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Class is to format a String to a locale Number-Format
 */
public class UtilLocaleNumber 
{
	//Singelton
	private static UtilLocaleNumber singelton = null;
	
	//ATTRIBUTES
	//Save-Locations
	public static String strReturn = "formaterror";
	
	//Format the Date to this format
	static String DateFormatInput1 = "dd.MM.yy";		//German Format
	/**
	 * Both patterns are the same; only the swapped symbols below differ by language. Example:
	 * 1234.5 gives "1.234,50" for "de" and "1,234.50" otherwise.
	 */
	static String OutputFormatDE = "#,##0.00";
	static String OutputFormatEN = "#,##0.00";


	static double dNumber;
	
	//METHODS
	/**
	 * @return An instance of this Class. It is only the case to use this methode. Make not a new object!
	 */
	public static UtilLocaleNumber getObject(){
		if(singelton == null){
			singelton = new UtilLocaleNumber();
		}
		return singelton;
	}
	
	/**
	 * Constructor
	 */
	private UtilLocaleNumber(){

	}
	/**
	 * An unparsable number is logged and returned unchanged. dNumber is static, so a null input is
	 * formatted with the previous call's value.
	 */
	static public String formatNumber(String strNumber, String strLang)
	{
	   Log logger = LogFactory.getLog(UtilLocaleNumber.class);
	   try{
		if(strNumber != null){
			dNumber = Double.parseDouble(strNumber);
		}
		logger.warn("Beginn Zahlen-Formatierung");

		if(strLang.equalsIgnoreCase("de")){
			DecimalFormatSymbols localeSymbols = new DecimalFormatSymbols();
			
			// Grouping and decimal separators are set by hand so the output does not depend on the
			// default locale.
			localeSymbols.setGroupingSeparator('.');
			localeSymbols.setDecimalSeparator(',');
			DecimalFormat df = new DecimalFormat(OutputFormatDE, localeSymbols);
			strNumber = df.format(dNumber);

		} else{
			DecimalFormatSymbols localeSymbols = new DecimalFormatSymbols();
			
			localeSymbols.setGroupingSeparator(',');
			localeSymbols.setDecimalSeparator('.');
			DecimalFormat df = new DecimalFormat(OutputFormatEN, localeSymbols);
			strNumber = df.format(dNumber);
			}
	   }
	   catch(NumberFormatException nfe){
		   logger.error(ExceptionLogHelper.formatException(nfe),nfe);
	   }
	   logger.warn(strNumber);
	   logger.warn("Ende Zahlen-Formatierung");
	    return strNumber;
	}
}
