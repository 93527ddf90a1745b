/*
 * Stand-in for com.aspose.words.CellCollection (Aspose.Words for Java, not served by any
 * registry): the cells of a row.
 */
package com.aspose.words;

import java.util.List;

import org.docx4j.wml.Tc;

public class CellCollection {

	private final Row row;

	CellCollection(Row row) {
		this.row = row;
	}

	/** the index-th cell, null when the row has fewer */
	public Cell get(int index) {
		List<Tc> cells = Wml.find(row.element, Tc.class, false);
		return index >= 0 && index < cells.size() ? new Cell(row.document, cells.get(index), row) : null;
	}
}
