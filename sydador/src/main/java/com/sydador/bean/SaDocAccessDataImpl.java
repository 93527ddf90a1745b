/*
 * Adapts a SaJNIDocAccessData to SaDocAccessData by handing each of the four rights queries
 * unchanged to the held object; it keeps no state of its own.
 */
package com.sydador.bean;

import com.sydador.intf.SaDocAccessData;
import com.sydador.jni.SaJNIDocAccessData;

/**
 * {@link SaDocAccessData} over the access data the server sent.
 */
public class SaDocAccessDataImpl implements SaDocAccessData {

	private final SaJNIDocAccessData accessData;

	/**
	 * The reference is kept as given and not checked, so a null argument fails only on the first
	 * rights query.
	 */
	public SaDocAccessDataImpl(SaJNIDocAccessData data) {
		this.accessData = data;
	}

	public boolean isReadable() {
		return accessData.isReadable();
	}

	public boolean isWriteable() {
		return accessData.isWriteable();
	}

	public boolean isIndexable() {
		return accessData.isIndexable();
	}

	public boolean isRemovable() {
		return accessData.isRemovable();
	}
}
