/*
 * Serializable pair of one version's revision data and its property values, set once by the
 * constructor. The getters return the same objects that were passed in, so the property array is
 * shared between whoever built this object and whoever reads it.
 */
package com.sydador.rmi;

import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaVersionData;
import com.sydador.jni.SaJNIVersionData;

import java.io.Serializable;

/**
 * Standard implementation for {@link SaVersionData}, as the server sends it.
 */
public class SaVersionDataImpl implements Serializable, SaVersionData {

	private static final long serialVersionUID = 3345139532427207951L;

	private final SaJNIVersionData versionData;
	private final SaPropertyValue[] properties;

	public SaVersionDataImpl(SaJNIVersionData data, SaPropertyValue[] props) {
		this.versionData = data;
		this.properties = props;
	}

	public SaJNIVersionData getVersionData() {
		return versionData;
	}

	public SaPropertyValue[] getProperties() {
		return properties;
	}
}
