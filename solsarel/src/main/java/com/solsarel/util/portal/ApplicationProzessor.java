package com.solsarel.util.portal;

import com.solsarel.util.xml.XmlTree;

/**
 * Supplies the per-session menu as an XmlTree built from the tag and attribute names declared
 * below.
 */
public interface ApplicationProzessor {
//  Tag and Attribute names used in the Menu Tree.
//------------------------------------------------------------------------------
	public static String strTAG_MENU = "menu";
	/**
	 * Fields in an interface are implicitly public static final, so these names are constants
	 * shared by every implementation.
	 */
	public static String strATTRIBUTE_ID = "id";
	/**
	 * The attribute value is spelled "lable", and trees must use that exact spelling to match.
	 */
	public static String strATTRIBUTE_LABLE = "lable";
	public static String strATTRIBUTE_LINK = "link";
	public static String strATTRIBUTE_LINK2 = "link2";
	public static String strATTRIBUTE_LINKTITLE = "title";
	public static String strATTRIBUTE_LINKTITLE2 = "title2";
	public static String strATTRIBUTE_IMAGE = "image";
	public static String strATTRIBUTE_JAVA_SCRIPT = "js";
//------------------------------------------------------------------------------

	/**
	 * Delivers a Menu as Xml Tree.
	 * The Structure of the tree for one Entry looks like:
	 * <root>
	 * <menu id="#1234-5678-9000-FLOW-1" lable="My Menu" link="..."/>
	 * ...
	 * </root>
	 * @return the Menu Tree for the given Portal Session.
	 */
	XmlTree getMenuTree(PortalSession portalSessionGot);
}
