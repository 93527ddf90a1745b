/*
 * Stand-in for com.aspose.pdf.TextState (Aspose.PDF for Java, not served by any registry).
 */
package com.aspose.pdf;

public class TextState {

	Font font;
	float fontSize = 12f;
	float lineSpacing = 2f;

	public void setFont(Font font) {
		this.font = font;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	/** the space added between two lines, in points */
	public void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
}
