/*
 * Stand-in for com.aspose.words.CompositeNode (Aspose.Words for Java, not served by any
 * registry): an element that holds others (body, paragraph, table, row, cell, header).
 */
package com.aspose.words;

import java.util.List;

import org.docx4j.wml.Tbl;

public class CompositeNode extends Node {

	CompositeNode(Document document, Object element, CompositeNode parent) {
		super(document, element, parent);
	}

	public Range getRange() {
		return new Range(document, element);
	}

	/**
	 * the index-th node of the type below this one; deep also looks inside children.
	 * Null when there is none.
	 */
	public Node getChild(int nodeType, int index, boolean deep) {
		if (nodeType == NodeType.TABLE) {
			List<Tbl> tables = Wml.find(element, Tbl.class, deep);
			return index >= 0 && index < tables.size() ? new Table(document, tables.get(index), this) : null;
		}
		// Only tables are found here; Aspose.Words returns every node type.
		throw new IllegalArgumentException("Aspose.Words stand-in: node type " + nodeType + " not supported");
	}
}
