/*
 * Stand-in for com.aspose.pdf.Font (Aspose.PDF for Java, not served by any registry):
 * a TrueType font read by FontRepository, drawn by PDFBox when the document is saved.
 */
package com.aspose.pdf;

public class Font {

	final byte[] trueType;

	Font(byte[] trueType) {
		this.trueType = trueType;
	}

	/** the font is always embedded (the characters used) when the document is saved */
	public void setEmbedded(boolean embedded) {
	}
}
