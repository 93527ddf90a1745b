package com.solsarel.util.xml;

import com.solsarel.util.formating.Formater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * simple tree for setting and
 * getting xml tree structures
 */
public class XmlTree implements Cloneable
{
   
   private Log logger = LogFactory.getLog( getClass() );
   
   public static final String strDateTimePattern_DE = "dd.MM.yyyy HH:mm";
   public static final String strDateTimePattern_EN = "yyyy.MM.dd HH:mm a";
   
   private static final String XML_BINARY_TAG = "0601wbxbinarytag";
   
   // cached for parser
   private XmlTree xmlParentXmlTree = null;
   
   // basics
   private String strTag;
   private HashMap<String,Object> hmAttributes;
   private Object oData;
   private byte[] byteBinary;
   
   // content
   private List<XmlTree> lChilds;

   /**
    * Standard Constructor
    */
   public XmlTree( String strTagGot )
   {
      this.strTag = strTagGot;
   }
   
   /**
    * sets tag of element (name)
    * @param strTagNameGot new tagname
    */
   public final void setTag( String strTagNameGot )
   {
      this.strTag = strTagNameGot;
   }
   
   /**
    * gets tag of element (name)
    * @return tagname
    */
   public final String getTag( )
   {
      return strTag;
   }
   
   /**
    * gets hashmap of all user defined attribute
    * @return hashmap attribute
    */
   public final HashMap<String,Object> getAttributes( )
   {
      // The attribute map is created on first access, so this method never returns null.
      if ( hmAttributes == null )
      {
         hmAttributes = new HashMap<String,Object>( );   
      }
      return hmAttributes;
   }
   
   /**
    * inspects attribute map for existence of specific attribute
    * @param strAttributeName name of attribute to find
    * @return true/false whether contained or not
    */
   public final boolean containsAttribute( String strAttributeName )
   {
      return getAttributes().containsKey( strAttributeName );
   }
   
   /**
    * gets attribute by specific name
    * @param strAttributeName name of attribute to get
    * @return 'null' string if null or attribute value as object
    */
   public final Object getAttribute( String strAttributeName )
   {
      // A missing attribute and one stored as null both come back as the string "null", never as
      // null. Callers that test for null therefore never see a missing attribute that way.
      Object oAttributeValue = getAttributes().get( strAttributeName );
      if ( oAttributeValue == null )
         return "null";
      return oAttributeValue;
   }
   
   /**
    * Gets the attribute content as string
    * @param strAttributeName name of attribute to get
    * @return string value of the attribute
    */
   public final String getAttributeAsString( String strAttributeName )
   {
      String strValue = "";
      Object oValue = getAttribute( strAttributeName );
      strValue = valueToString( oValue );
      return strValue;
   }
   
   private String valueToString( Object oValue )
   {
      String strValue = "";
      if ( oValue != null )
      {
         try
         {
            // Each type has its own text form. Calendar values go through Formater, Locale gives
            // only its language code, and collections and maps give only their simple class name,
            // for example "ArrayList".
            if ( String.class.isInstance( oValue ) )
            {
               strValue = (String) oValue;
            }
            else if ( Date.class.isInstance( oValue ) )
            {
               Date dateValue = (Date) oValue;
               strValue = dateValue.toString();
            }
            else if ( Calendar.class.isInstance( oValue ) )
            {
               Calendar calValue = (Calendar) oValue;
               strValue = Formater.getInstance().getDateString( calValue );
            }
            else if ( Integer.class.isInstance( oValue ) )
            {
               Integer IValue = (Integer) oValue;
               strValue = IValue.toString();
            }
            else if ( Double.class.isInstance( oValue ) )
            {
               Double DValue = (Double) oValue;
               strValue = DValue.toString();
            }
            else if ( Locale.class.isInstance( oValue ) )
            {
               Locale locale = (Locale) oValue;
               strValue = locale.getLanguage();
            }
            else if ( Collection.class.isAssignableFrom( oValue.getClass() ) )
            {
               // list or similar
               strValue = oValue.getClass().getSimpleName();
            }             
            else if ( Map.class.isAssignableFrom( oValue.getClass() ) )
            {
               // map or similar
               strValue = oValue.getClass().getSimpleName();
            } 
            else if ( Object.class.isAssignableFrom( oValue.getClass() ) )
            {
               try
               {
                  strValue = oValue.toString();
               }
               catch ( Exception e )
               {
                  logger.warn( e );
               }
            }
            else
               strValue = "primitive data type";
         }
         catch ( ClassCastException e )
         {
            logger.error( e );
         }
      }
      return strValue;
   }
   
   /**
    * returns all children XmlTrees of this element
    * @return list of children XmlTrees
    */
   public final List<XmlTree> getChilds( )
   {
      // The child list is created on first access. Callers that change the returned list change
      // this element's children directly, without the parent being set.
      if ( lChilds == null )
      {
         lChilds = new ArrayList<XmlTree>( );
      }
      return lChilds;
   }
   
   /**
    * return the first children XmlTree if a specific attribute that has a specific value
    * @param strAtributeNameGot name of atribute
    * @param oAtributeValueGot value of atribute
    * @return XmlTree or null if such a children is not found
    */
   public final XmlTree getChildByAtribute( String strAtributeNameGot, Object oAtributeValueGot )
   {
      Iterator itChilds = getChilds().iterator();
      XmlTree xmlChild;
      Object oAtribute;
      while ( itChilds.hasNext() )
      {
         xmlChild = (XmlTree) itChilds.next();
         // getAttribute never returns null, so this null check always passes. A child without the
         // attribute matches a search for the value "null".
         oAtribute = xmlChild.getAttribute( strAtributeNameGot );
         if ( oAtribute != null )
         {
            if ( oAtribute.equals( oAtributeValueGot ) )
            {
               return xmlChild;
            }
         }
      }
      return null;
   }
   
   /**
    * returns all children XmlTrees having a specific attribute with a specific value
    * @param strAtributeNameGot name of atribute
    * @param oAtributeValueGot value of atribute
    * @return XmlTree tagged 'xml' holding the matching children
    */
   public final XmlTree getChildsByAtribute( String strAtributeNameGot, Object oAtributeValueGot )
   {
      Iterator itChilds = getChilds().iterator();
      XmlTree xmlChilds = new XmlTree( "xml" );
      XmlTree xmlChild;
      Object oAtribute;
      while ( itChilds.hasNext() )
      {
         xmlChild = (XmlTree) itChilds.next();
         oAtribute = xmlChild.getAttribute( strAtributeNameGot );
         if ( oAtribute != null )
         {
            if ( oAtribute.equals( oAtributeValueGot ) )
            {
               // The matches are added to the wrapper's list without re-parenting, so they stay in
               // this element's child list and their getParentXmlTree still returns this element.
               xmlChilds.getChilds().add( xmlChild );
            }
         }
      }
      return xmlChilds;
   }
   
   /**
    * returns all children XmlTrees of this element according to tag name
    * @param tag name of children to find (the names have to be identical)
    * @return list of children XmlTrees
    */
   public List<XmlTree> getChilds( String tag )
   {
      List<XmlTree> resultList = new ArrayList<XmlTree>();
      for ( XmlTree xmlTree : getChilds() )
      {
         if ( xmlTree.getTag().equals( tag ) )
         {
            resultList.add( xmlTree );
         }
      }
      return resultList;
   }
   
   /**
    * removes all children XmlTrees of this element according to tag name
    * @param strTagName name of children to remove (the names have to be identical)
    */
   public final void removeChilds( String strTagName )
   {
      Iterator<XmlTree> it = getChilds().iterator();
      while ( it.hasNext() )
      {
         if ( it.next().getTag().equals( strTagName ) )
         {
            // Removing through the iterator keeps the traversal valid while the list shrinks.
            it.remove();
         }
      }
   }
   
   /**
    * removes the first children XmlTree having an attribute 'id' with a specific value
    * @param strId id of children to remove (the ids have to be identical)
    */
   public final void removeChildWithId( String strId )
   {
      if ( strId != null )
      {
         for ( XmlTree xmlTree : getChilds() )
         {
            if ( xmlTree.getAttribute( "id" ) != null )
            {
               if ( xmlTree.getAttribute( "id" ).equals( strId ) )
               {
                  // Returning right after the remove stops the for-each loop before the iterator
                  // sees the modified list. Only the first child with that id is removed.
                  lChilds.remove( xmlTree );
                  return;
               }
            }
         }
      }
   }
   
   /**
    * returns parent XmlTree of this element
    * @return parent xml tree 
    */
   public final XmlTree getParentXmlTree( )
   {
      return this.xmlParentXmlTree;
   }
   
   /**
    * get all distinct child tags
    * @return distinct list of all tags
    */
   public final List getChildTags( )
   {
      HashMap<String,Object> hashMap = new HashMap<String, Object>( );
      
      XmlTree xmlChild;
      Iterator it = getChilds().iterator();
      while ( it.hasNext() )
      {
         xmlChild = (XmlTree) it.next();
         hashMap.put( xmlChild.getTag(), null );
      }
      
      // Tags are made distinct through the map keys. The order of the returned list is
      // unspecified.
      return new ArrayList<String>( hashMap.keySet() );
   }
   
   /**
    * return current data of element
    * @return data object
    */
   public final Object getData( )
   {
      return oData;
   }
   
   /**
    * return current data of element
    * @return string value of data object
    */
   public final String getDataAsString( )
   {
      String strData = "";
      strData = valueToString( getData() );
      return strData;
   }

   /**
    * return current data of element
    * @return binary data object
    */
   public final byte[] getBinaryData( )
   {
      return byteBinary;
   }

   /**
    * adds a list of xml trees as children to this tree
    * @param colTreeGot children trees
    */
   public final void addChilds( Collection<XmlTree> colTreeGot )
   {
      Iterator<XmlTree> itChilds = colTreeGot.iterator();
      XmlTree xmlTree;
      while ( itChilds.hasNext() )
      {
         xmlTree = itChilds.next();
         getChilds().add( xmlTree );
         // The parent is set after adding so that getParentXmlTree, which parser navigation relies
         // on, points back to this element.
         xmlTree.setParent( this );
      }
   }
   
   /**
    * adds xml tree as children of this tree
    * @param xmlChildGot children tree
    */
   public final void addChild( XmlTree xmlChildGot )
   {
      getChilds().add( xmlChildGot );
      xmlChildGot.setParent( this );
   }
   
   /**
    * sets parent XmlTree of this element
    * @param xmlParentGot parent tree element
    */
   private void setParent( XmlTree xmlParentGot )
   {
      this.xmlParentXmlTree = xmlParentGot;
   }
   
   /**
    * sets attribute for xml tag with specific value
    * @param strAttributeNameGot name of attribute
    * @param oAttributeValueGot value of attribute
    */
   public final void setAttribute( String strAttributeNameGot, Object oAttributeValueGot )
   {
      if ( oAttributeValueGot != null )
      {
         // HashMap.put already replaces an existing value, so the preceding remove does not change
         // the result.
         if ( getAttributes().containsKey( strAttributeNameGot ) )
         {
            getAttributes().remove( strAttributeNameGot );
         }
         getAttributes().put( strAttributeNameGot, oAttributeValueGot );
      }
      else
      {
         // A null value is stored as the string "null", matching how getAttribute reports missing
         // attributes.
         getAttributes().put( strAttributeNameGot, "null" );
      }
   }
   
   /**
    * gets count of childs
    * @return count of childs
    */
   public final int getCountOfChilds( )
   {
      if ( getChilds() != null )
         return getChilds().size();
      return 0;
   }
   
   /**
    * adds attribute for xml tag with specific value
    * @param strAttributeNameGot name of attribute
    * @param oAttributeValueGot value of attribute
    */
   public final void addAttribute( String strAttributeNameGot, Object oAttributeValueGot )
   {
      if ( oAttributeValueGot == null )
      {
         getAttributes().put( strAttributeNameGot, "null" );
      }
      else
      {
         getAttributes().put( strAttributeNameGot, oAttributeValueGot );
      }
   }
   
   /**
    * sets data for xml tag
    * @param oDataGot final data object
    */
   public final void setData( Object oDataGot )
   {
      oData = oDataGot;
   }
   
   /**
    * adds binary data for xml tag
    * @param binaryGot final data object
    */
   public final void setBinaryData( byte[] binaryGot )
   {
      byteBinary = binaryGot;
   }
   
   /**
    * changes all non flexible xml chars (> 128) and escapes markup chars
    * @param strValue String to work on
    * @return converted one
    */
   private final String convert( String strValue )
   {
      StringBuffer buffer = new StringBuffer();
      if ( strValue != null )
      {
         for( int i = 0; i < strValue.length(); i++ ) 
         {
            char ch = strValue.charAt( i );
            if ( ch > '\u0080' )
            {
               buffer.append( "&#" + (int) ch + ";" );
            }
            else
            {
               // These five markup characters are escaped so the result is valid inside both text
               // content and double-quoted attribute values.
               if ( ch == '\'' )
               {
                  buffer.append( "&#39;" );
               }
               else if ( ch == '"' )
               {
                  buffer.append( "&quot;" );
               }
               else if ( ch == '&' )
               {
                  buffer.append( "&amp;" );
               }
               else if ( ch == '<' )
               {
                  buffer.append( "&lt;" );
               }
               else if ( ch == '>' )
               {
                  buffer.append( "&gt;" );
               }
               else
               {
                  buffer.append( ch );
               }
            }
         }
      }
      return buffer.toString();
   }
   
   /**
    * outputs xml tree as String
    * @return xml String
    */
   @Override
   public final String toString( )
   {
      String strXML = "";
      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         this.writeTo( baos );
         // Decoding uses the platform default charset, the same one writeTo uses for encoding.
         strXML = new String( baos.toByteArray() );
         baos.close();
      }
      catch ( IOException e )
      {
         logger.error( e );
      }
      return strXML;
   }
   
   /**
    * writes current element to file at a specific file url
    * @param strFilePathGot path to be writing to
    * @throws IOException
    */
   public void writeToFile( String strFilePathGot ) throws IOException
   {
      FileOutputStream fos = new FileOutputStream( strFilePathGot );
      this.writeTo( fos );
      fos.close();
   }
   
   /**
    * writes XmlTree object to an OutputStream
    * @param outputStreamGot OutputStream to write to
    * @throws IOException
    */
   public final void writeTo( OutputStream outputStreamGot ) throws IOException
   {
      XmlTree xmlTree;
      
      // start tag
      outputStreamGot.write( "<".getBytes() );
      
      // tag
      outputStreamGot.write( getTag().getBytes() );
      
      // attributes
      if ( getAttributes() != null )
      {
         Map.Entry attributeEntry;
         Iterator it = getAttributes().entrySet().iterator();
         while ( it.hasNext() )
         {
            attributeEntry = (Map.Entry) it.next();
            outputStreamGot.write( " ".getBytes() );
            outputStreamGot.write( attributeEntry.getKey().toString().getBytes() );
            // Attribute order follows the HashMap iteration order, not insertion order. Values go
            // through the same string conversion and escaping as text data, so a stored "null" is
            // written as null.
            outputStreamGot.write( "=\"".getBytes() );
            outputStreamGot.write( convert( this.getAttributeAsString( attributeEntry.getKey().toString() ) ).getBytes() );
            outputStreamGot.write( "\"".getBytes() );
         }
      }
      
      // close tag
      outputStreamGot.write( ">".getBytes() );
      
      // Data takes precedence over binary content: binary is written only when data is null.
      // Non-String data such as an Integer or Date is not written at all, although getDataAsString
      // can still render it.
      if ( getData() != null )
      {
         if ( String.class.isInstance( getData() ) )
         {
            outputStreamGot.write( convert( getDataAsString() ).getBytes() );
         }
      }
      else if ( getBinaryData() != null )
      {
         // Binary content is hex encoded inside a CDATA section, led by XML_BINARY_TAG so the text
         // can be recognised as binary. Hex digits cannot form "]]>", so the section cannot end
         // early.
         outputStreamGot.write( "<![CDATA[".getBytes() );
         outputStreamGot.write( XML_BINARY_TAG.getBytes() );
         outputStreamGot.write( ( new String( HexCoder.encode( getBinaryData() ) ) ).getBytes() );
         outputStreamGot.write( "]]>".getBytes() );
      }
      
      // childs
      Iterator it = getChilds().iterator();
      while ( it.hasNext() )
      {
         xmlTree = (XmlTree) it.next();
         xmlTree.writeTo( outputStreamGot );
      }
      
      // close tag
      outputStreamGot.write( "</".getBytes() );
      outputStreamGot.write( getTag().getBytes() );
      outputStreamGot.write( ">".getBytes() );
   }
   
   /**
    * load XmlTree structure from file as input
    * @param strFilePathGot path of the xml file
    * @return resulting XmlTree structure from xml file
    * @throws IOException
    * @throws SAXException
    */
   public final static XmlTree loadFromFilePath( String strFilePathGot ) throws IOException, SAXException
   {
      FileInputStream fis = new  FileInputStream( strFilePathGot );
      return load( fis );
   }
   
   /**
    * load XmlTree structure from URl
    * @param strURLGot input String
    * @return resulting XmlTree structure from xml file
    * @throws IOException
    * @throws SAXException
    */
   public final static XmlTree loadFromURL( String strURLGot ) throws IOException, SAXException
   {
      URL url = new URL( strURLGot );
      InputStream isURL = url.openStream();
      return load( isURL );
   }
   
   /**
    * load XmlTree structure from String as input
    * @param strXmlInputGot input String
    * @return resulting XmlTree structure from xml file
    * @throws IOException
    * @throws SAXException
    */
   public final static XmlTree load( String strXmlInputGot ) throws IOException, SAXException
   {
      XmlTree xmlReturn = null;
      // A null or empty string gives a tree tagged "empty" instead of a parse error.
      if ( strXmlInputGot != null && ! strXmlInputGot.equalsIgnoreCase( "" ) )
      {
         ByteArrayInputStream is = new ByteArrayInputStream( strXmlInputGot.getBytes() );
          xmlReturn = load( is );
      }
      else
      {
         xmlReturn = new XmlTree( "empty" );
      }
      return xmlReturn;
   }
   
   /**
    * convert XmlTree object to an InputStream
    * @return InputStream of xml
    */
   public final InputStream toInputStream( )
   {
      ByteArrayInputStream bais = null;
      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         this.writeTo( baos );
         bais = new ByteArrayInputStream( baos.toByteArray() );
      }
      catch ( IOException e )
      {
         // On a write failure this returns null instead of a stream.
         logger.error( e );
      }
      return bais;
   }
   
   /**
    * load XmlTree structure from InputStream
    * @param inputStreamGot InputStream to be read from
    * @return resulting XmlTree structure from xml as input stream
    * @throws IOException
    * @throws SAXException
    */
   public final static XmlTree load( InputStream inputStreamGot ) throws IOException, SAXException
   {
      // This name is passed on, but the helper always uses XMLReaderFactory's default reader.
      String strUsedParser = "org.apache.xerces.parsers.SAXParser";
      XmlTree xmlTree = load( strUsedParser, inputStreamGot );
      // Parse failures are logged and return null from the helper, so callers receive a tree
      // tagged "empty" rather than an exception.
      if ( xmlTree == null )
      {
         xmlTree = new XmlTree( "empty" );
      }
      return xmlTree;
   }
   
   ////////////////////////////
   //// Helper
   
   /**
    * parses the input stream with the default SAX reader (the parser name is not used)
    * @return parsed tree or null if parsing failed
    */
   public final static XmlTree load( String strUsedParserGot, InputStream inputStreamGot ) throws IOException, SAXException
   {
      XmlTree xmlLoad = null;
      
      try
      {
         XMLReader reader = null;
         reader = XMLReaderFactory.createXMLReader();
         // external entities are never resolved
         reader.setEntityResolver( new EntityResolver()
         {
            public InputSource resolveEntity( String publicId, String systemId )
            {
               // Every external entity or DTD resolves to empty input, so the parser reads nothing
               // from outside the document.
               return new InputSource( new StringReader( "" ) );
            }
         } );
         XmlTreeContentHandler contentHandler = new XmlTreeContentHandler();
         reader.setContentHandler( contentHandler );
         
         InputSource ipsource = new InputSource( inputStreamGot );
         reader.parse( ipsource );
         
         xmlLoad = contentHandler.getXmlTree();
      }
      catch ( Exception e )
      {
         Log logger = LogFactory.getLog( XmlTree.class );
         logger.error( e );
      }
      
      return xmlLoad;
   }
   
   /**
    * class providing a content handler for parsed structure
    */
   protected final static class XmlTreeContentHandler implements ContentHandler
   {
      private XmlTree xmlTreeRoot;
      private XmlTree xmlTreeCurrent;
      private String strLastNameSpaceURI;
      
      /**
       * standard constructor
       */
      public XmlTreeContentHandler( )
      {
         this.xmlTreeRoot = null;
         this.xmlTreeCurrent = null;
      }
      
      /**
       * starting a tag
       */
      @Override
      public final void startElement( String strNameSpaceURI, String strLocalName, String strQName, Attributes atts )
         throws SAXException
      {
         // The first element seen becomes the root. Every later element is attached to the current
         // element and then becomes current itself.
         if ( getXmlTree() == null )
         {
            this.xmlTreeRoot = new XmlTree( strQName );
            this.xmlTreeCurrent = xmlTreeRoot;
         }
         else
         {
            XmlTree newXmlTree = new XmlTree( strQName );
            this.xmlTreeCurrent.addChild( newXmlTree );
            this.xmlTreeCurrent = newXmlTree;
         }
         // special output fix
         if ( strQName.equalsIgnoreCase( "xsl:stylesheet" ) )
         {
            this.xmlTreeCurrent.addAttribute( "xmlns:xsl", strLastNameSpaceURI );
         }
         // attributes of current tag
         for ( int i = 0; i < atts.getLength(); i++ )
         {
            // Only local names are stored, so attribute prefixes are dropped. For example,
            // "xml:lang" is stored as "lang".
            this.xmlTreeCurrent.addAttribute( atts.getLocalName( i ), atts.getValue( i ) );
         }
      }
      
      /**
       * ignore all 
       */
      @Override
      public final void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
      {
         // ignore all whitespaces ...
      }
      
      /**
       * reading data within tag content
       */
      @Override
      public final void characters( char[] ch, int start, int length ) throws SAXException
      {
         // SAX may deliver one text node in several calls, so each chunk is appended.
         // getDataAsString returns "" for null data, so the first chunk starts from an empty
         // string. Whitespace between child elements also builds up in the parent's data unless
         // the parser reports it as ignorable.
         String data = this.xmlTreeCurrent.getDataAsString();
         if ( data != null )
         {
            data = data + new String( ch, start, length );
         }
         else 
         { 
            data = new String( ch, start, length ); 
         }   
         this.xmlTreeCurrent.setData( data );
      }
      
      /**
       * @return root of the parsed tree
       */
      public final XmlTree getXmlTree( )
      {
         return this.xmlTreeRoot;
      }
      
      @Override
      public final void endDocument( ) throws SAXException { }
      
      @Override
      public final void endElement( String uri, String localName, String qName ) throws SAXException
      {
         // Moving up relies on addChild having set the parent. After the root closes, the current
         // element is null.
         this.xmlTreeCurrent = this.xmlTreeCurrent.getParentXmlTree();
      }
      
      @Override
      public final void endPrefixMapping( String strPrefix ) throws SAXException { }
      
      @Override
      public final void processingInstruction( String target, String data ) throws SAXException { }
      
      @Override
      public final void setDocumentLocator( Locator locatorGot ) { }
      
      @Override
      public final void skippedEntity( String name ) throws SAXException { }
      
      @Override
      public final void startDocument() throws SAXException { }
      
      @Override
      public final void startPrefixMapping( String strPrefix, String strUri ) throws SAXException
      {
         // Only the last mapping is kept. It is used solely for the xsl:stylesheet case.
         this.strLastNameSpaceURI = strUri;
      }
   }
   
   /**
    * clones a xml tree and all attributes/children
    * @return clone
    */
   @Override
   public final XmlTree clone( )
   {
      // Children are copied deeply, but the data object and attribute values are shared
      // references. Binary data is not copied. The clone itself has no parent.
      XmlTree xmlClone = new XmlTree( this.getTag() );
      xmlClone.setData( this.getData() );
      String strName;
      for ( Iterator it = this.getAttributes().keySet().iterator(); it.hasNext(); )
      {
         strName = (String) it.next();
         // Attributes are read through getAttribute, so null values stay as the string "null".
         xmlClone.addAttribute( strName, this.getAttribute( strName ) );
      }
      XmlTree xmlChild;
      for ( Iterator it = this.getChilds().iterator(); it.hasNext(); )
      {
         xmlChild = (XmlTree) it.next();
         xmlClone.addChild( xmlChild.clone() );
      }
      return xmlClone;
   }

}
