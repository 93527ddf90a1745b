package com.solsarel.util.portal;

import java.util.List;
import java.util.Locale;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.util.MessageResources;

/**
*  This Interface is the Portal Api to work with a Portal Session within the Business Logic.
*  It can be used as an abstract Session Object without producing a dependency on the
*  J2EE-Container but also to be used with other containers or even a Desktop Application.
*/
public interface PortalSession {
	/**
	*  This is the Name of the Session Attribute. this is included in the Session Acess Object
	*  to fin the Session in the Context Container Session.
	*/
	public final static String strSESSION_ATTRIBUTE_NAME = "portal_session";
	/**
	 * Callers use the locale to choose language-dependent text such as the labels.
	 */
	public Locale getLocale();
	public MessageResources getMessageResources();
	/**
	* Selects a Property
	*/
	public String getLable(Object keyGot);
	/**
	 * These are uploaded file items from commons-fileupload, attached to the session through
	 * setFileItems.
	 */
	public List<FileItem> getFileItems();
	public void setFileItems(List<FileItem> fileItemsGot);
}
