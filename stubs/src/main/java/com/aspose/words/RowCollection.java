/*
 * Stand-in for com.aspose.words.RowCollection (Aspose.Words for Java, not served by any
 * registry): the rows of a table. Iterating goes over the rows present when it began, so
 * rows may be removed on the way.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.docx4j.wml.Tr;

public class RowCollection implements Iterable<Row> {

	private final Table table;

	RowCollection(Table table) {
		this.table = table;
	}

	private List<Row> rows() {
		List<Row> rows = new ArrayList<Row>();
		for (Tr tr : Wml.find(table.element, Tr.class, false)) {
			rows.add(new Row(table.document, tr, table));
		}
		return rows;
	}

	public Iterator<Row> iterator() {
		return rows().iterator();
	}

	public Row[] toArray() {
		return rows().toArray(new Row[0]);
	}

	public void remove(Row row) {
		List<Object> list = Wml.parentList(table.element, row.element);
		if (list != null) {
			Wml.remove(list, row.element);
		}
	}
}
