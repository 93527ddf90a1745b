/*
 * Stand-in for com.aspose.pdf.Font (Aspose.PDF for Java, not served by any registry):
 * a TrueType font read by FontRepository, drawn by PDFBox when the document is saved.
 */
package com.aspose.pdf;

public class Font {

	final byte[] trueType;
	private boolean embedded;

	Font(byte[] trueType) {
		this.trueType = trueType;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isEmbedded() {
		return embedded;
	}
}
