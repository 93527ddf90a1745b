package de.lanlevio.sharepoint.xml;

import de.lanlevio.sharepoint.base.PropertiesHelper;
import de.lanlevio.sharepoint.dto.ItemDto;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ResultHelper {

  /**
   * takes a (complex) list result object containing <z:row> nodes and parses the contained item information.
   * 
   * @param listResult The List result object from SharePoint API.
   * @return List of all {@link ItemDto} instances contained in result.
   */
  public static List<ItemDto> parseItemsInListResult(Object listResult) {
    List<ItemDto> res = new ArrayList<ItemDto>();

    // Anything that is not a DOM Element, including null, gives an empty list.
    if (listResult != null && listResult instanceof Element) {

      Element node = (Element) listResult;

      // column names looked up as "ows_"-prefixed attributes of each <z:row> node
      List<String> listColumnNames = getColumnNames();

      NodeList zRowList = node.getElementsByTagName("z:row");

      // The "HH" pattern reads hours 0 to 23 in 24-hour form, so "2020-01-01 13:05:00" parses
      // as 1 PM and "12:30:00" stays 12:30.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      for (int i = 0; i < zRowList.getLength(); i++) {

        ItemDto dto = new ItemDto();    // item information

        NamedNodeMap attributes = zRowList.item(i).getAttributes();

        for (String columnName : listColumnNames) {

          String internalColumnName = "ows_" + columnName;

          // Missing attributes are skipped, so a DTO's fields map holds only the columns present
          // on that row.
          if (attributes.getNamedItem(internalColumnName) != null) {

            String value = attributes.getNamedItem(internalColumnName).getNodeValue();

            dto.getFieldsMap().put(internalColumnName, value);    // every present column is kept in the fields map

            // ID and file size must be plain integers; any other text throws NumberFormatException
            // and aborts the whole parse.
            if (columnName.equals("ID"))
              dto.setId(Long.parseLong(value));

            else if (columnName.equals("LinkFilename"))
              dto.setFileName(value);

            else if (columnName.equals("FileRef"))
              dto.setFileRef(value.split("#")[1]);

            else if (columnName.equals("FileSizeDisplay"))
              dto.setFileSize(Long.parseLong(value));

            else if (columnName.equals("FSObjType"))
              dto.setFolder(value.split("#")[1].equalsIgnoreCase("1"));             /* NOTE : 0 = file / 1 = folder */

            else if (columnName.equals("UniqueId"))
              dto.setUniqueId(value.split("#")[1]);

            else if (columnName.equals("Modified"))
              try {
                dto.setModified(sdf.parse(value));
              } 
            catch (ParseException e) {
              // An unparsable timestamp leaves the modification date unset and the row is still
              // added.
              System.out.println("invalid modification timestamp in sharepoint response");
            }

            else if (columnName.equals("Editor"))
              dto.setEditor(value.split("#")[1]);

            else if (columnName.equals("_UIVersionString"))
              dto.setVersion((long) Double.parseDouble(value));

            else if (columnName.equals("_CheckinComment"))
              dto.setCheckinComment( (value.split("#").length == 2) ? value.split("#")[1] : "" );

            else if(columnName.equals("DocIcon"))
              dto.setDocIcon(value);
            
            else if(columnName.equals(PropertiesHelper.getInstance().getProperty("uid")))
              dto.setUid( (long) Double.parseDouble(value));  
          }
        }
        res.add(dto);     // add an item with all its parsed information
      }
    }
    return res;           // return all items: one of each <z:row> node
  }

  
  // returns the column names read from each row; the last one is the configured "uid" column
  private static List<String> getColumnNames() {
    List<String> listColumnNames = new ArrayList<String>();     // has 18 elements 
    listColumnNames.add("Created_x0020_Date");                  // [00] created date
    listColumnNames.add("DocIcon");                             // [01] document icon
    listColumnNames.add("Editor");                              // [02] editor
    listColumnNames.add("FSObjType");                           // [03] 0 = file / 1 = folder
    listColumnNames.add("FileLeafRef");                         // [04] file leaf reference
    listColumnNames.add("FileSizeDisplay");                     // [05] file size
    listColumnNames.add("FileRef");                             // [06] path to file
    listColumnNames.add("ID");                                  // [07] just an ID
    listColumnNames.add("Last_x0020_Modified");                 // [08] modified date
    listColumnNames.add("LinkFilename");                        // [09] filename
    listColumnNames.add("MetaInfo");                            // [10] meta info
    listColumnNames.add("Modified");                            // [11] modified date
    listColumnNames.add("PermMask");                            // [12] permission mask
    listColumnNames.add("ProgId");                              // [13] program id
    listColumnNames.add("UniqueId");                            // [14] unique id
    listColumnNames.add("_UIVersionString");                    // [15] version
    listColumnNames.add("_CheckinComment");                     // [16] checkin comment
    // The uid column name is read from the properties on every call; if no value is configured
    // this adds null, which the lookup then uses as "ows_null".
    listColumnNames.add(PropertiesHelper.getInstance().getProperty("uid"));     // [17] custom uid column from the properties
    return listColumnNames;
  }

  /**
   * Converts a Document in a String
   * 
   * @param docToString
   * @return String of the document, empty if the transformation fails.
   */
  public static String xmlToString(Document docToString) {
    String returnString = "";
    try {
      TransformerFactory transfac = TransformerFactory.newInstance();
      Transformer trans;

      trans = transfac.newTransformer();
      // The declaration is omitted so the text can be embedded inside a larger XML payload.
      trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      trans.setOutputProperty(OutputKeys.INDENT, "yes");

      StringWriter sw = new StringWriter();
      StreamResult streamResult = new StreamResult(sw);
      DOMSource source = new DOMSource(docToString);
      trans.transform(source, streamResult);

      String xmlString = sw.toString();
      returnString = returnString + xmlString;
    } 
    catch (TransformerException ex) {
      // A failed transform is only logged, and the empty string is returned.
      ex.printStackTrace();
    }
    return returnString;
  }
}
