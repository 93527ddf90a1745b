package com.solsarel.util;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;

public class SVGHelper {

	public static byte[] addViewBoxAndGetBytesOfSVG(Object svg){
		String svgString = convertSVGToString(svg);
		// Null is returned for input that is not a byte array, FileItem or String, and also for
		// empty input.
		if (!svgString.isEmpty()){
			svgString = addViewBoxToSVGString(svgString);
			// getBytes and new String in convertSVGToString both use the platform default charset.
			return svgString.getBytes();
		} else
			return null;
	}
	
	private static String convertSVGToString(Object svg){
		// The exact class is compared, so subclasses of FileItem other than DiskFileItem fall
		// through to the empty string; a null svg throws NullPointerException.
		if (svg.getClass().equals(byte[].class)) {
			return new String((byte[]) svg);
		} else if (svg.getClass().equals(DiskFileItem.class) || svg.getClass().equals(FileItem.class)) {
			return (((FileItem) svg).getString());
		} else if (svg.getClass().equals(String.class)) {
			return (String) svg;
		} else
			return "";
	}
	
	private static String addViewBoxToSVGString(String svgString){
		//this is the old <svg with all it´s parameters:
		String svgTagOld = StringUtils.substringBetween(svgString, "<svg", ">");
		//only add viewBox if there isn´t any already
		if (!svgTagOld.contains("viewBox")) {
			//get width from <svg
			String width = StringUtils.substringBetween(svgTagOld, "width=\"", "\"");
			//get height from <svg
			String height = StringUtils.substringBetween(svgTagOld, "height=\"", "\"");
			//this is the new <svg with all it´s parameters, new and old
			String svgTagNew = svgTagOld.concat(" viewBox=\"0 0 " + width + " " + height + "\"");
			//add viewBox to SVGString
			String svgStringNew = StringUtils.replace(svgString, svgTagOld, svgTagNew);
			// Only the first svg tag was read, but replace changes every occurrence of that tag
			// text. Width and height are copied as they stand; for width="100" height="50" the tag
			// gains viewBox="0 0 100 50".
			return svgStringNew;
		} else 
			return svgString;
	}

}
