/*
 * Converter kinds, each keyed by a lowercase string.
 */
package com.solsarel.util.formating;

public enum PdfConverterType {
	ASPOSE ("aspose"),
	OO ("oo"),
	DOCX4J ("docx4j"),
	UNKNOWN ("unknown");
	
	private String strVal;
	private PdfConverterType (String val){
		this.strVal = val;
	}
	
	/**
	 * "DOCX4J" gives DOCX4J; null or an unlisted key gives UNKNOWN, because equalsIgnoreCase(null)
	 * is false.
	 */
	public static PdfConverterType fromString(String val){
		PdfConverterType res = UNKNOWN;
		for (PdfConverterType one : PdfConverterType.values()){
			if (one.getStringValue().equalsIgnoreCase(val))
					res = one;
		}
		
		return res;
	}
	
	public String getStringValue(){
		return this.strVal;
	}
	
}
