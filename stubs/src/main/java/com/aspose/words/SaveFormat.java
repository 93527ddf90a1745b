/*
 * Stand-in for com.aspose.words.SaveFormat (Aspose.Words for Java, not served by any
 * registry). DOCX has the same number as LoadFormat.DOCX, so a document can be saved in the
 * format it was loaded in.
 */
package com.aspose.words;

public final class SaveFormat {
	public static final int DOCX = LoadFormat.DOCX;
	public static final int PDF = 40;

	private SaveFormat() {
	}
}
