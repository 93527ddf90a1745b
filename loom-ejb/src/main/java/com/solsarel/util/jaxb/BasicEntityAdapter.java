/*
 * Lets JAXB bind a BasicEntity property through the concrete BasicEntityImpl class; marshal casts,
 * so any other implementation throws ClassCastException, and unmarshal returns the object
 * unchanged.
 */
package com.solsarel.util.jaxb;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BasicEntityAdapter extends XmlAdapter<BasicEntityImpl, BasicEntity> {

	@Override
	public BasicEntityImpl marshal(BasicEntity entity) throws Exception {
		return (BasicEntityImpl)entity;
	}

	@Override
	public BasicEntity unmarshal(BasicEntityImpl entity) throws Exception {
		return entity;
	}



}
