/*
 * Builds ShapeNode and Edge objects from a SAX stream of process-graph XML and hands them to the
 * ProcessDefinition given at construction. startElement copies each element's attributes into a
 * Hashtable for parseElement. That method builds a shape for a node element and an edge for a
 * transition or edge element. endDocument then passes the collected objects on in document order.
 */
package com.solsarel.graph.GraphicsHandler;

import com.solsarel.graph.entities.Edge;
import com.solsarel.graph.entities.GraphEntity;
import com.solsarel.graph.entities.ShapeNode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JBPMGraphicsHandler extends DefaultHandler {

	private ProcessDefinition processDefinition;

	private ShapeNode shape;

	private Edge edge;

	/**
	 * Filled by parseElement in parse order and read by endDocument.
	 */
	private List<Object> parsedList= new ArrayList<Object>();
	

	int tmp = 0;

	public JBPMGraphicsHandler(ProcessDefinition processDefinitionGot) {
		this.processDefinition = processDefinitionGot;
	}

	public void parseXML(InputSource in) {
	}

	
	public void characters(char ch[], int start, int length) throws SAXException {
	
	}

	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
	}

	/**
	 * The tag name is upper-cased, but parseElement compares without regard to case, so "node" and
	 * "NODE" match alike.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		String tagName= qName.toUpperCase();;
		Hashtable attrs = new Hashtable();
		for(int i=0; i<atts.getLength(); i++) {
			attrs.put(atts.getQName(i), atts.getValue(i));
		}
		parseElement(tagName, attrs);

	}

	public void parseElement(String tagName, Hashtable attrs){

	
		if (Node.class.getSimpleName().equalsIgnoreCase(tagName)) {
			shape= new ShapeNode();
			shape.setName((String)attrs.get("name"));
			// positions are kept at least 10
			String strX= (String)attrs.get("x");
			// Long.parseLong throws NumberFormatException when an attribute is missing or not an
			// integer, so each node needs x, y, width and height. For example, x="3" becomes 10
			// and x="40" stays 40.
			long lx= Long.parseLong(strX);
			shape.setPosX(lx>=10 ? lx: 10);
			String strY= (String)attrs.get("y");
			long ly= Long.parseLong(strY);
			shape.setPosY(ly>=10 ? ly: 10);
			String strWidth= (String)attrs.get("width");
			shape.setWidth(Long.parseLong(strWidth));
			String strHeight= (String)attrs.get("height");
			shape.setHeight(Long.parseLong(strHeight));
			
			parsedList.add(shape);
		}
		
		// an edge starts at the most recently parsed node
		if (Transition.class.getSimpleName().equalsIgnoreCase(tagName) ||"edge".equalsIgnoreCase(tagName)) {
			edge= new Edge();
			edge.setName("");
			// Needs an earlier node element, since before any node shape is null and this call
			// fails.
			edge.setNodeNameFrom(shape.getName());
			parsedList.add(edge);
		}
		
	}

	public void endDocument(){
		List<Object> elements = new ArrayList<Object>();
		for (Object o : parsedList) {
			// An entry that is not a com.solsarel.graph.entities.GraphEntity makes this cast throw
			// ClassCastException.
			GraphEntity element= (GraphEntity) o;
			elements.add(element);
		}
		processDefinition.getTempBeansToPersist().addAll(elements);
		}

}
