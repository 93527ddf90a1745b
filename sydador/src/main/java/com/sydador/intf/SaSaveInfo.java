package com.sydador.intf;

/**
 * What the server tells about a stored document.
 */
public interface SaSaveInfo {

	/**
	 * @return handle of the stored version of the document
	 */
	String getHdoc();

	/**
	 * @return system row id of the document, the same for all its versions
	 */
	String getSysRowId();
}
