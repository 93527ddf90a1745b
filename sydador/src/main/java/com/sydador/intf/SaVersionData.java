package com.sydador.intf;

import com.sydador.jni.SaJNIVersionData;

/**
 * Metadata of one version of a document.
 */
public interface SaVersionData {

	/**
	 * @return revision data (user, handle, number) of the version
	 */
	SaJNIVersionData getVersionData();

	/**
	 * @return property values of the version
	 */
	SaPropertyValue[] getProperties();
}
