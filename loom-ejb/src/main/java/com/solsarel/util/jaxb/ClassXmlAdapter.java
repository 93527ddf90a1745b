/*
 * Writes a Class as its binary name and loads it back with Class.forName, which throws if the
 * class cannot be found.
 */
package com.solsarel.util.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ClassXmlAdapter extends XmlAdapter<String, Class>{

	@Override
	public String marshal(Class entity) throws Exception {
		return entity.getName();
	}

	@Override
	public Class unmarshal(String className) throws Exception {
		return Class.forName(className);
	}
	
}
