/*
 * Stand-in for com.aspose.pdf.TextFragment (Aspose.PDF for Java, not served by any
 * registry): one paragraph of text, wrapped at the page width when saved.
 */
package com.aspose.pdf;

public class TextFragment {

	final String text;
	private final TextState textState = new TextState();

	public TextFragment(String text) {
		this.text = text;
	}

	public TextState getTextState() {
		return textState;
	}
}
