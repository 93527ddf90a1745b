package com.sydador.intf;

/**
 * Rights of the logged on user on one document.
 */
public interface SaDocAccessData {

	/**
	 * SaJNIDocAccessData has the same four getters but does not implement this interface.
	 */
	boolean isReadable();

	boolean isWriteable();

	boolean isIndexable();

	boolean isRemovable();
}
