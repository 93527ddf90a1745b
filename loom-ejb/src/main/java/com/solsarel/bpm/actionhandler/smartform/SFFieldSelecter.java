package com.solsarel.bpm.actionhandler.smartform;

import com.solsarel.bpm.beans.ProcessContextManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.webservice.WSEntity;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.beanutils.PropertyUtils;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.util.XmlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Entfernt aus dem Smartform alle Bereiche mit der Klasse hidearea, deren id im Wert
 * "hiddenfields" (Prozessvariable oder Bean-Eigenschaft) aufgeführt ist.
 * 
 */
public class SFFieldSelecter extends SFSectionHandler{
	public SFFieldSelecter(){
		super();
	}
	
	//Name der Prozessvariable bzw. Bean-Eigenschaft, welche die zu versteckenden Felder enthält
	public static final String strFIELD_HIDING_SELECTOR = "hiddenfields";

	@Override
	public WSEntity getSmartFormData(ExecutionContext executionContextGot) throws Exception {
		return super.getSmartFormData(executionContextGot);
	}
	
	/**
	 * Renders the base form into a buffer with isSearchRequest false, then removes every hidearea
	 * element whose id is listed in "hiddenfields" before writing to os.
	 */
	public void writeSmartFormXML(OutputStream os, ExecutionContext executionContextGot) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		super.writeSmartFormXML(baos, executionContextGot, false);
		byte[] buffer = baos.toByteArray();
		// Bytes go through a String and back using the platform default charset both ways, so the
		// parser sees the same bytes only if that charset round-trips the buffer.
		String strBuffer = new String(buffer);
		ByteArrayInputStream bais = new ByteArrayInputStream(strBuffer.getBytes());
		
		Document doc = XmlUtil.parseXmlInputStream(bais);
		//Erhalte die Bean, in der die Felder stehen
		String strFieldSelector = null;
		// Without a JNDI context manager the list is read as a process variable; with one it is
		// read from the bean property of the process entity.
		if(executionContextGot.getProcessDefinition().getJndiContextManager() == null){
		   ProcessVariableManager processVariableManager =  JNDIHelper.getJNDIObject(ProcessVariableManager.class, JNDIHelper.getJNDIContext(executionContextGot));
		   if(executionContextGot.getProcessInstance() != null){
			   strFieldSelector = processVariableManager.getProcessVariableStringValueByProcessInstance(executionContextGot.getProcessInstance().getId(),strFIELD_HIDING_SELECTOR);
		   }
		}else{
		
			ProcessContextManager processContextManager = JNDIHelper.getJNDIObject(ProcessContextManager.class, executionContextGot.getProcessDefinition().getJndiContextManager(), JNDIHelper.getJNDIContext(executionContextGot));
	
			if(executionContextGot.getProcessInstance() != null)
			{
				Object objGot = processContextManager.getEntityByProcessInstance(executionContextGot.getProcessInstance().getId());
				//Erhalte den PropDescriptor von aufrufenden Bean
				for(PropertyDescriptor descriptor:PropertyUtils.getPropertyDescriptors(objGot))
				{
					// The property name is matched case-insensitively, but only a String-typed
					// property is read; other types are skipped and the search goes on.
					if(strFIELD_HIDING_SELECTOR.equalsIgnoreCase(descriptor.getName()))
					{
						if(!descriptor.getPropertyType().equals(String.class)){
							continue;
						}
						strFieldSelector = (String)descriptor.getReadMethod().invoke(objGot);
						break;
					}
				}
			}
		}
		
		//Nur wenn bereits eine Prozessinstanz existiert
		if(executionContextGot.getProcessInstance() != null && strFieldSelector != null && !"null".equalsIgnoreCase(strFieldSelector)){
			//nun sind die Anzuzeigenden vs. zu versteckenden Felder ermittelt -> mache eine Selektion im Dokument die alle Zeilen entfernt die editiert / nicht angezeigt werden soll
			String[] arHiddenFields = strFieldSelector.split(",");
			
			//Selektiere alle Elemente, die die Klasse hidearea haben
			NodeList nodes = XPathAPI.selectNodeList(doc.getDocumentElement(),  "//*[@class='hidearea']");
			if(nodes != null){
				// The XPath result is a snapshot list, so removing a node from the tree does not
				// shift the indexes of later items.
				for(int i = 0; i < nodes.getLength(); i++){
					Node node = nodes.item(i);
					// Elements without an id cannot be matched and are always kept.
					if(node.getAttributes().getNamedItem("id") == null){
						continue;
					}
					String strFieldId = node.getAttributes().getNamedItem("id").getNodeValue();
					boolean remove = false;
					for(int j = 0; j < arHiddenFields.length; j ++){
						String hideField = arHiddenFields[j];
						if(hideField.equalsIgnoreCase(strFieldId)){
							remove = true;
						}
					}
					if(remove){
						node.getParentNode().removeChild(node);
					}
				}
			}
		}
		
		Source source = new DOMSource(doc.getDocumentElement());
		//Prepare the output
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The output has no XML declaration, unlike serializeDOM in the parent class.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(source, new StreamResult(os));
	}

}
