/*
 * Stand-in for com.aspose.words.Cell (Aspose.Words for Java, not served by any registry).
 */
package com.aspose.words;

import org.docx4j.wml.Tc;

public class Cell extends CompositeNode {

	Cell(Document document, Tc tc, CompositeNode parent) {
		super(document, tc, parent);
	}
}
