/*
 * Stand-in for com.aspose.words.LoadFormat (Aspose.Words for Java, not served by any registry).
 */
package com.aspose.words;

public final class LoadFormat {
	public static final int DOC = 10;
	public static final int DOCX = 20;

	private LoadFormat() {
	}
}
