/*
 * Stand-in for com.aspose.words.Table (Aspose.Words for Java, not served by any registry).
 */
package com.aspose.words;

import org.docx4j.wml.Tbl;

public class Table extends CompositeNode {

	Table(Document document, Tbl tbl, CompositeNode parent) {
		super(document, tbl, parent);
	}

	public RowCollection getRows() {
		return new RowCollection(this);
	}
}
