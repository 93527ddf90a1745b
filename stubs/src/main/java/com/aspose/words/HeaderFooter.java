/*
 * Stand-in for com.aspose.words.HeaderFooter (Aspose.Words for Java, not served by any
 * registry): the content of one header or footer part.
 */
package com.aspose.words;

public class HeaderFooter extends CompositeNode {

	HeaderFooter(Document document, Object content) {
		super(document, content, null);
	}
}
