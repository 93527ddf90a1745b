/*
 * Stand-in for com.aspose.words.Row (Aspose.Words for Java, not served by any registry).
 */
package com.aspose.words;

import org.docx4j.wml.Tr;

public class Row extends CompositeNode {

	Row(Document document, Tr tr, CompositeNode parent) {
		super(document, tr, parent);
	}

	public CellCollection getCells() {
		return new CellCollection(this);
	}
}
