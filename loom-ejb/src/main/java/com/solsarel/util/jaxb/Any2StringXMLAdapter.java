/*
 * Renders an object as a one-way XML label: a LoomSerializableImpl becomes "className: name (id)",
 * anything else, null included, becomes an empty string, and unmarshal returns null for every
 * input.
 */
package com.solsarel.util.jaxb;

import com.solsarel.base.LoomSerializable;
import com.solsarel.base.LoomSerializableImpl;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Any2StringXMLAdapter  extends XmlAdapter<String, Object> {

	@Override
	public Object unmarshal(String o) throws Exception {
		return null;
	}

	@Override
	public String marshal(Object obj) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (obj instanceof LoomSerializableImpl){
			LoomSerializable ls = (LoomSerializable)obj;
			
			
			sb.append(ls.getClassName() + ": " + ls.getName() + " (" + ls.getId() + ")");
		}
		return sb.toString();
	}

}
