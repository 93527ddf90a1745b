package com.solsarel.util.xml;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.formating.Formater;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds an Associated to a Xml Tree Bean Definition. The used Configuration is assumed to be
 * <bean id="123-234-zzz-00" class="my.package.BeanClass">
 *   <field name="myFieldName1" value="myFieldValue1"/>
 *   ...
 * </bean>
*/
public class XmlBean {
  /**
   * Each bean gets its own logger instance.
   */
  private Log logger = LogFactory.getLog(getClass());

  public static final String strCLASS = "class";
  public static final String strNAME = "name";
  public static final String strID = "id";
  public static final String strVALUE = "value";
  private XmlTree xmlBean;
  private Class beanClass;
  private String strId;
  private Long id;

  /**
   * The constructor reads the class and id attributes right away through setXmlBean.
   */
  public XmlBean(XmlTree xmlBeanGot) {
    setXmlBean(xmlBeanGot);
  }
//------------------------------------------------------------------------------
  protected void setXmlBean(XmlTree xmlBeanGot) {
     xmlBean = xmlBeanGot;
     // This must hold a fully qualified class name for Class.forName to find it.
     String strClassName = xmlBean.getAttributeAsString(strCLASS);
     strId = xmlBean.getAttributeAsString(strID);
     // The numeric id is parsed from the same id text that is also kept as a String.
     id = Formater.getInstance().getLongValue(strId);
     try {
       // If the class is not found, only a warning is logged and beanClass keeps its previous
       // value, which is null for a new bean.
       beanClass = Class.forName(strClassName);
     } catch (ClassNotFoundException e) {
       logger.warn(ExceptionLogHelper.formatException(e),e);
     }
  }
//------------------------------------------------------------------------------
  public final XmlTree getXML() {
    return xmlBean;
  }
//--------------------------------------------------------------------
  /**
  * Sets the Object (e.g. represented by an String) to the given Propertie.
  * @param  strFieldName the Field Name within the Bean.
  */
  public final void setFieldValue (String strFieldName, Object valueGot) {
    // The field is the child whose name attribute matches, and no matching child leads to a
    // NullPointerException.
    XmlTree xmlField = getXML().getChildByAtribute(XmlBean.strNAME, strFieldName);
    xmlField.setAttribute(XmlBean.strVALUE, valueGot);
  }
//--------------------------------------------------------------------
  public final Object getFieldValue(String strFieldName) {
    // The value is returned as stored, so it may be a String or whatever object setFieldValue put
    // there.
    XmlTree xmlField = getXML().getChildByAtribute(XmlBean.strNAME, strFieldName);
    return xmlField.getAttribute(XmlBean.strVALUE);
  }
 //--------------------------------------------------------------------
  /**
  * Gets the Class of the Bean.
  * @return the Bean Class, null if it could not be loaded.
  */
  public final Class getBeansClass() {
    return beanClass;
  }
//------------------------------------------------------------------------------
 public final Long getId() {
   return id;
 }
//------------------------------------------------------------------------------
 public final String getIdAsString() {
   return strId;
 }
}
