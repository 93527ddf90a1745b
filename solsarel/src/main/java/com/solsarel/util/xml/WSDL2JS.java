package com.solsarel.util.xml;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WSDL2JS. Transformes an WSDL File to an JavaScript File.
 * Applies the XSL to each given XML and writes all results to one Output File.
 */
public class WSDL2JS {
    //*******************************************************************************
    public static void main(java.lang.String[] args) throws Exception {
   	  Log logger = LogFactory.getLog(WSDL2JS.class);
   	  logger.warn("Start XSLT");
   	  // With fewer than three arguments only a usage text is logged and no file is written.
   	  if(args.length < 3) {
   	      logger.warn("Error!\n usage: \n wsdl2js urlXSL pathOutputFile urlXML  \nExample: \n wsdl2js http://www.sample-host.example/transforme.xsl C:/output.xml http://www.sample-host.example/data.xml ");
   	  } else {
     	  String strXSL = args[0];
     	  String strOutputFile = args[1];
     	  // The output file is created, or truncated, before any transformation runs.
     	  FileOutputStream fos = new FileOutputStream(new File(strOutputFile));
     	  // Every argument from index 2 is transformed with the same XSL and appended to the one
     	  // output stream.
     	  for(int i=2; i < args.length; i++) {
     	  	  String strXML = args[i];
     	  	  XSLTransformer.transforme(strXSL, strXML, fos);
     	  }
     	  fos.close();
   	  }
   	  logger.warn("Ready XSLT");
    }
    //*******************************************************************************

}
