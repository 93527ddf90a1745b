/*
 * Binds a LoomSerializable through the concrete BasicEntityImpl class: marshal casts, so an object
 * that is not a BasicEntityImpl throws ClassCastException, and unmarshal hands the instance back
 * as is.
 */
package com.solsarel.util.jaxb;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.LoomSerializable;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * LoomSerializableAdapter marshals a LoomSerializable as its BasicEntityImpl
 *
 */
public class LoomSerializableAdapter extends XmlAdapter<BasicEntityImpl, LoomSerializable> {

	@Override
	public BasicEntityImpl marshal(LoomSerializable loomSerializable) throws
	Exception {
		return (BasicEntityImpl)loomSerializable;
	}

	@Override
	public LoomSerializable unmarshal(BasicEntityImpl entityImpl) throws Exception {
		return entityImpl;
	}
	


}
