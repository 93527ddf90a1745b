/*
 * Stand-in for com.aspose.words.FieldCollection (Aspose.Words for Java, not served by any
 * registry): the fields of a range, as they were when it was read.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.docx4j.wml.P;

public class FieldCollection implements Iterable<Field> {

	private final List<Field> fields = new ArrayList<Field>();

	FieldCollection(Object element) {
		for (P p : Wml.paragraphs(element)) {
			fields.addAll(Field.scan(p));
		}
	}

	public Iterator<Field> iterator() {
		return fields.iterator();
	}
}
