/*
 * Stand-in for com.aspose.words.HeaderFooter (Aspose.Words for Java, not served by any
 * registry): the content of one header or footer part.
 */
package com.aspose.words;

public class HeaderFooter extends CompositeNode {

	private final boolean header;

	HeaderFooter(Document document, Object content, boolean header) {
		super(document, content, null);
		this.header = header;
	}

	public boolean isHeader() {
		return header;
	}
}
