package com.solsarel.util.xml;

import com.solsarel.util.formating.ExceptionLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
  * Helper, to center all Transformation Proccessing.
  * Here a cashing mechanism can be switched on to cash
  * the Transformers of the styleSheets.
  * Also it is a PUFFER (PROXY), for the real work of the
  * XSL Transformation Engine.
  */
public final class XSLTransformer {
  /**
   * Each instance gets its own logger, which is used by the instance methods only.
   */
  private Log logger = org.apache.commons.logging.LogFactory.getLog(this.getClass());
  /**
   * This holds the lazily created single instance returned by getInstance.
   */
  private static XSLTransformer singeltonObject = null;
  /**
   * The map is keyed by base path plus XSL path and is used only while caching is on.
   */
  private Map<String, Transformer> mapTransformer = new HashMap<String, Transformer>();
  /**
   * Caching is off by default, so each call compiles the stylesheet again.
   */
  private boolean bCashing = false;
  /**
   * This prefix is joined directly to every XSL path, so it needs its own trailing separator, for
   * example "/xsl/" plus "a.xsl".
   */
  private String strBasePath= "";
//------------------------------------------------------------------------------
  private XSLTransformer() {
  }
//----------------------------------------------------------------------------
  /**
    * Set Cashing to Prevent Creating the Transformer for each call.
    * @param bCashingGot true if Transformer shall be Cashed.
   */
  public final void setCashing(boolean bCashingGot) {
    this.bCashing = bCashingGot;
  }
//------------------------------------------------------------------------------
  public final boolean isCashing() {
    return bCashing;
  }
//------------------------------------------------------------------------------
  public final static XSLTransformer getInstance() {
    // Creation is lazy on first call, and later calls return the same object and its cache and
    // base path.
    if (singeltonObject == null) {
      singeltonObject = new XSLTransformer();
    }
    return singeltonObject;
  }
//----------------------------------------------------------------------------
  /**
    * Transforms the DOM Document using the XSL File of the URL.
    * The Result is Written to the Output stream.
   */
  public static void transforme(URL urlXSL,
                                Document documentXML,
                                OutputStream osGot) throws TransformerException, TransformerConfigurationException, IOException {
					// This static variant never uses the cache and compiles the stylesheet on
					// every call.
					TransformerFactory tFactory = TransformerFactory.newInstance();
    			Transformer transformer = tFactory.newTransformer(new StreamSource(urlXSL.openStream()));
					transformer.transform(new DOMSource(documentXML),
                                new StreamResult(osGot));
  }
//------------------------------------------------------------------------------
    /**
      * This Method takes an URL String for the XSL File and one for the XML File and transforme.
      * The Result is Written to the Output stream.
      */
    public static void transforme(String strUrlXSL,
                                  String strUrlXML,
                                  OutputStream osGot) throws TransformerException, TransformerConfigurationException, IOException {
    			URL urlXSL = new URL(strUrlXSL);
    			URL urlXML = new URL(strUrlXML);
    			transforme(urlXSL, urlXML, osGot);
    }
//------------------------------------------------------------------------------
    /**
      * This Method takes an URL for the XSL File and one for the XML File and transforme.
      * The Result is Written to the Output stream.
      */
    public static void transforme(URL urlXSL,
                                  URL urlXML,
                                  OutputStream osGot) throws TransformerException, TransformerConfigurationException, IOException {
				// Both URLs are opened here, and the stream is left for the transformer to read.
				TransformerFactory tFactory = TransformerFactory.newInstance();
    			Transformer transformer = tFactory.newTransformer(new StreamSource(urlXSL.openStream()));
	    		StreamSource xmlStreamSource = new StreamSource(urlXML.openStream());
	    		StreamResult streamResult = new StreamResult(osGot);
    			transformer.transform(xmlStreamSource, streamResult);
    }
//------------------------------------------------------------------------------
    /**
      * Transforms the XML File of the URL with an already created Transformer.
      * The Result is Written to the Output stream.
      */
    public static void transforme(Transformer transformerGot,
                                  URL urlXML,
                                  OutputStream osGot) throws TransformerException, TransformerConfigurationException, IOException {
	    		// This method reuses the caller's Transformer, so no stylesheet is compiled here.
	    		StreamSource xmlStreamSource = new StreamSource(urlXML.openStream());
	    		StreamResult streamResult = new StreamResult(osGot);
    			transformerGot.transform(xmlStreamSource, streamResult);
    }
//------------------------------------------------------------------------------
    /**
      * This Method takes an URL for the XSL File and a Stream for the XML and transforme.
      * The Result is Written to the Output stream.
      */
    public static void transforme(URL urlXSL,
                                  InputStream isXML,
                                  OutputStream osGot) throws TransformerException, TransformerConfigurationException, IOException {
				// The caller owns isXML and osGot, and this method does not close them.
				TransformerFactory tFactory = TransformerFactory.newInstance();
    			Transformer transformer = tFactory.newTransformer(new StreamSource(urlXSL.openStream()));
	    		StreamSource xmlStreamSource = new StreamSource(isXML);
	    		StreamResult streamResult = new StreamResult(osGot);
    			transformer.transform(xmlStreamSource, streamResult);
    }
//-----------------------------------------------------------------
  /**
   * This Wraps the transformation.
   * @param strXSLTPathGot The File name of the XSL File, relative to the Base Path.
   * @param xmlSupportObjectGot XMLSupport, can't be null. A Object implementing the XMLSupport Interface.
   * Beware If the Xml returned by <<XMLSupport.toXML()>> is null,
   * a Runtime Exception shall be raised.
   */
  public String transforme(String strXSLTPathGot,
                           XMLSupport xmlSupportObjectGot) throws TransformerException,
                                                                   TransformerConfigurationException,
                                                                   FileNotFoundException,
                                                                   IOException {
     // A null toXML() result raises a NullPointerException here.
     return transforme(strXSLTPathGot, xmlSupportObjectGot.toXML().toInputStream());
  }
//------------------------------------------------------------------------------
 	/**
 	* Transforms the XML Data Set using the XSL Style Sheet to a String.
 	* @param strXSLTPathGot The File name of the XSL File, relative to the Base Path.
 	* @param xmlData is the Data to be Transformed.
 	*/
 	public String transforme(String strXSLTPathGot, XmlTree xmlData) {
     return transforme(strXSLTPathGot, xmlData.toInputStream());
 	}
//------------------------------------------------------------------------------
 	/**
 	* Is used to perform an XSL (External Style Sheet) Transformation. The XML is a stream and delivered by the caller.
 	* On a Transformation Error the Message and Location of the Error is returned.
 	*/
 	public String transforme(String strXSLTPathGot, InputStream isXMLSourceGot) {
    // An empty string is the result if an unchecked error escapes nothing, but a transformation
    // error instead puts its message into the returned text.
    String strOutput = "";
 		try {
       Transformer transformer = getTransformerFactory(strXSLTPathGot);
	    	StreamSource xmlStreamSource = new StreamSource(isXMLSourceGot);
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	StreamResult streamResult = new StreamResult(baos);
    		transformer.transform(xmlStreamSource, streamResult);
        // The bytes are decoded as UTF-8, the transformer's default output encoding.
        strOutput = new String(baos.toByteArray(), Charset.forName("UTF-8"));
 		} catch (TransformerConfigurationException e) {
 			// On failure the error text is returned in place of the output, so callers cannot tell
 			// the two apart by type.
 			strOutput = e.getMessageAndLocation();
      logger.error(ExceptionLogHelper.formatException(e),e);
 		} catch (TransformerException e) {
 			strOutput = e.getMessageAndLocation();
 			logger.error(ExceptionLogHelper.formatException(e),e);
    }
    return strOutput;
 	}
//------------------------------------------------------------------------------
  /**
    * Transforms the DOM Document with the XSL Stream.
    * Nothing is done if one of the arguments is null.
   */
  public static void transforme(InputStream xslStream,
                                Document xmlSource,
                                OutputStream resultStream) throws TransformerException,
                                                                  TransformerConfigurationException {
    Transformer transformer = null;
    // If any argument is null the method returns silently without transforming.
    if ((xslStream != null) && (xmlSource != null) && (resultStream != null)) {
      TransformerFactory tFactory = TransformerFactory.newInstance();
  	  transformer = tFactory.newTransformer(new StreamSource(xslStream));
	    StreamResult streamResult = new StreamResult(resultStream);
    	transformer.transform(new DOMSource(xmlSource), streamResult);
    }
  }
//------------------------------------------------------------------------------
 	/**
 	* Is used to perform an XSL (External Style Sheet) Transformation. The XML is a stream and delivered by the caller.
 	*/
 	public XmlTree transformeToXmlTree(String strXSLTPathGot, InputStream isXMLSourceGot) throws SAXException, IOException {
      // It stays null if the transformation fails, because the error is only logged.
      XmlTree xml = null;
	  	try {
	        Transformer transformer = getTransformerFactory(strXSLTPathGot);
		    StreamSource xmlStreamSource = new StreamSource(isXMLSourceGot);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    StreamResult streamResult = new StreamResult(baos);
	    	transformer.transform(xmlStreamSource, streamResult);
        // The output is parsed back into a tree, so it must be well-formed XML or a SAXException
        // is thrown.
        xml = XmlTree.load(new ByteArrayInputStream(baos.toByteArray()));
 		} catch (TransformerConfigurationException e) {
   		logger.error(ExceptionLogHelper.formatException(e),e);
 		} catch (TransformerException e) {
   		logger.error(ExceptionLogHelper.formatException(e),e);
    }
    return xml;
 	}
//------------------------------------------------------------------------------
 	/**
 	* Is used to perform an XSL (External Style Sheet) Transformation. The XML is an XmlTree and delivered by the caller.
 	*/
 	public final void transforme(String strXSLTPathGot, XmlTree xmlDataGot, Writer writerGot) throws IOException {
 		try {
        Transformer transformer = getTransformerFactory(strXSLTPathGot);
	    	StreamSource xmlStreamSource = new StreamSource(xmlDataGot.toInputStream());
	    	StreamResult streamResult = new StreamResult(writerGot);
    		transformer.transform(xmlStreamSource, streamResult);
 		} catch (TransformerConfigurationException e) {
   		logger.error(ExceptionLogHelper.formatException(e),e);
   		throw new IOException(e.getMessageAndLocation(), e);
 		} catch (TransformerException e) {
   		logger.error(ExceptionLogHelper.formatException(e),e);
   		throw new IOException(e.getMessageAndLocation(), e);
    }
 	}
//------------------------------------------------------------------------------
 	/**
 	* Is used to perform an XSL (External Style Sheet) Transformation. The XML is an XmlTree and delivered by the caller.
 	*/
 	public final void transforme(String strXSLTPathGot, XmlTree xmlDataGot, OutputStream outputStreamGot) throws IOException {
 		try {
        Transformer transformer = getTransformerFactory(strXSLTPathGot);
	    	StreamSource xmlStreamSource = new StreamSource(xmlDataGot.toInputStream());
	    	StreamResult streamResult = new StreamResult(outputStreamGot);
    		transformer.transform(xmlStreamSource, streamResult);
 		} catch (TransformerConfigurationException e) {
   		logger.error(ExceptionLogHelper.formatException(e),e);
   		throw new IOException(e.getMessageAndLocation(), e);
 		} catch (TransformerException e) {
   		logger.error(ExceptionLogHelper.formatException(e),e);
   		throw new IOException(e.getMessageAndLocation(), e);
    }
 	}
//------------------------------------------------------------------------------
  /**
    * Creates the Transformer for the XSL File under the Base Path.
    * If Cashing is on, the Transformer is kept per whole Path.
   */
  private final Transformer getTransformerFactory(String strXSLTPathGot) throws TransformerConfigurationException {
    Transformer transformer = null;
    String strXSLSystemID = "";
    // This is computed before the null check, and a null path would produce the text "null" in the
    // key.
    String strWholePath = getBasePath()+strXSLTPathGot;
    // With a null path no transformer is created and null is returned.
    if (strXSLTPathGot != null) {
      try {
  		  // The file path is turned into a URL system id, so relative includes inside the XSL
  		  // resolve against its location.
  		  strXSLSystemID = new File(strWholePath).toURL().toExternalForm();
      } catch (MalformedURLException e) {
        logger.error(ExceptionLogHelper.formatException(e),e);
      }
  		// Cached transformers are stored once per path and returned again on every later call.
  		if(isCashing()) {
  			// The key is the whole path, so the same file reached through a different base path is
  			// compiled again.
  			if (mapTransformer.containsKey(strWholePath)) {
      		transformer = mapTransformer.get(strWholePath);
  			} else {
	        TransformerFactory tFactory = TransformerFactory.newInstance();
	    		transformer = tFactory.newTransformer(new StreamSource(strXSLSystemID));
	    		mapTransformer.put(strWholePath, transformer);
  			}
  		} else {
        // Without caching, a new factory and a new transformer are built on every call.
        TransformerFactory tFactory = TransformerFactory.newInstance();
        StreamSource ss = new StreamSource(strXSLSystemID);
        try {
        transformer = tFactory.newTransformer(ss);
        } catch (NoClassDefFoundError e) {
   		    logger.error(ExceptionLogHelper.formatError(e));
				}
  		}
    }
    // Callers must handle null, which results from a null path or a missing class.
    return transformer;
  }
//------------------------------------------------------------------------------
  public final String getBasePath() {
    return strBasePath;
  }
//------------------------------------------------------------------------------
  public final void setBasePath(String strBasePathGot) {
    strBasePath = strBasePathGot;
  }
//------------------------------------------------------------------------------
}
