/*
 * Stand-in for com.aspose.words.FormField (Aspose.Words for Java, not served by any
 * registry): a legacy form field (w:fldChar with w:ffData) in a paragraph.
 */
package com.aspose.words;

import org.docx4j.wml.FldChar;

public class FormField extends Node {

	private final String result;

	FormField(Document document, FldChar begin, CompositeNode paragraph, String result) {
		super(document, begin, paragraph);
		this.result = result;
	}

	/** the text the field shows */
	public String getResult() {
		return result;
	}
}
