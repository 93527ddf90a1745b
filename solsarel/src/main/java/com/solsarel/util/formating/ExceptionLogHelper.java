package com.solsarel.util.formating;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * creates a one-line String description of an exception
 * 
 * @see StringUtils#isNotBlank(String)
 * @see Exception#getClass()
 * @see Exception#getLocalizedMessage()
 * @see Exception#getCause()
 * 
 */
@Deprecated
public class ExceptionLogHelper {
	
	/**
   * creates Name of class and adds its message and cause<br/>
   * 1. Name of class<br/>
	 * 2. LocalizedMessage<br/>
	 * 3. Cause<br/>
   *
   * @param e Exception
   * @return description text
   */
	public static String formatException(java.lang.Exception e){
		// Output looks like "java.io.IOException: message cause", with the message left out when
		// it is blank.
		String	strExceptionLog = e.getClass().getName() + ": ";
		// StringUtils.isNotBlank treats null, empty and whitespace-only messages the same, so none
		// of them add text.
		if ( StringUtils.isNotBlank(e.getLocalizedMessage()) ){
			strExceptionLog+= e.getLocalizedMessage();
		}else if (StringUtils.isNotBlank(e.getLocalizedMessage())){
			strExceptionLog+= e.getLocalizedMessage();
		}
		// The cause is appended through its toString, separated by a single space.
		if (null != e.getCause())
			strExceptionLog += " " + e.getCause();
		return strExceptionLog;
  }

	/**
   * creates Name of class and adds its message and cause<br/>
   * 1. Name of class<br/>
	 * 2. LocalizedMessage<br/>
	 * 3. Cause<br/>
   *
   * @param e Error
   * @return description text
   */
  public static String formatError(java.lang.Error e){
    // Same format as formatException, for Error instances.
    String  strExceptionLog = e.getClass().getName() + ": ";
    if ( StringUtils.isNotBlank(e.getLocalizedMessage()) ){
      strExceptionLog+= e.getLocalizedMessage();
    }else if (StringUtils.isNotBlank(e.getLocalizedMessage())){
      strExceptionLog+= e.getLocalizedMessage();
    }
    if (null != e.getCause())
      strExceptionLog += " " + e.getCause();
    return strExceptionLog;
  }

	/**
   * creates Name of class and adds its message and cause<br/>
   * 1. Name of class<br/>
	 * 2. LocalizedMessage<br/>
	 * 3. Cause<br/>
   *
   * @param e Throwable
   * @return description text
   */
  public static String formatThrowable(Throwable e){
    // Same format as formatException, for any Throwable.
    String  strExceptionLog = e.getClass().getName() + ": ";
    if ( StringUtils.isNotBlank(e.getLocalizedMessage()) ){
      strExceptionLog+= e.getLocalizedMessage();
    }else if (StringUtils.isNotBlank(e.getLocalizedMessage())){
      strExceptionLog+= e.getLocalizedMessage();
    }
    if (null != e.getCause())
      strExceptionLog += " " + e.getCause();
    return strExceptionLog;
  }
 
}
