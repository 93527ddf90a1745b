package com.solsarel.graph.GraphicsHandler;

import com.solsarel.graph.entities.Edge;
import com.solsarel.graph.entities.ShapeNode;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("unchecked")
public class MxGraphGraphicsHandler extends DefaultHandler {

	// initializing of logging
	private Log logger= LogFactory.getLog(this.getClass());
	
	private ProcessDefinition processDefinition;

	private ShapeNode shape;

	private Edge edge;

	private Hashtable processAttr = new Hashtable();
	
	private static final String strSESSIONPARAMETER_INITIALCONTEXT= "JNDICONTEXT";

	

	public MxGraphGraphicsHandler(ProcessDefinition processDefinitionGot) {
		this.processDefinition = processDefinitionGot;
	}

	public void parseXML(InputSource in) {
	}

	
	public void characters(char ch[], int start, int length) throws SAXException {
	
	}

	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String tagName= qName.toUpperCase();;
		Hashtable attrs = new Hashtable();
		for(int i=0; i<atts.getLength(); i++) {
			attrs.put(atts.getQName(i), atts.getValue(i));
		}
		parseElement(tagName, attrs);

	}

	public void parseElement(String tagName, Hashtable attrs){

		// Each of these node tags starts a new shape and clears the current edge, so a following
		// mxGeometry applies to this shape.
		if ("task-node".equalsIgnoreCase(tagName) || "start-state".equalsIgnoreCase(tagName) || "end-state".equalsIgnoreCase(tagName) || "task-state".equalsIgnoreCase(tagName)|| "fork".equalsIgnoreCase(tagName)|| "join".equalsIgnoreCase(tagName)) {
			shape= new ShapeNode();
			shape.setName((String)attrs.get("label"));
			edge=null;
		}
		if ("edge".equalsIgnoreCase(tagName)) {
			edge= new Edge();
			edge.setName((String)attrs.get("label"));
			// Clearing shape makes sure a later mxGeometry is not applied to the previous node.
			shape=null;
			// Edges are keyed by label, so a second edge with the same label replaces the first,
			// and an edge without a label is not stored.
			if (edge.getName() != null) {
				processAttr.put(edge.getName(), edge);
			}
		}
		// geometry applies to the shape or edge opened last
		if ("mxGeometry".equalsIgnoreCase(tagName)) {
			if (shape!= null) {
				// A missing or non-numeric coordinate makes Long.parseLong throw
				// NumberFormatException.
				String strX= (String)attrs.get("x");
				shape.setPosX(Long.parseLong(strX));
				String strY= (String)attrs.get("y");
				shape.setPosY(Long.parseLong(strY));
				String strWidth= (String)attrs.get("width");
				shape.setWidth(Long.parseLong(strWidth));
				String strHeight= (String)attrs.get("height");
				shape.setHeight(Long.parseLong(strHeight));
				// The shape is stored only once its geometry has been read; a node with no
				// mxGeometry, or with no label, is never put in processAttr.
				if (shape.getName() != null) {
					processAttr.put(shape.getName(), shape);
				}
			}
			if (edge != null) {
				
			}
		}
	}

	public void endDocument(){
		
		}

}
