package com.solsarel.util.xml;

/*
* This Interface indicates an Object Supports XmlTrees.
*/
public interface XMLSupport {
	public XmlTree toXML();
}
