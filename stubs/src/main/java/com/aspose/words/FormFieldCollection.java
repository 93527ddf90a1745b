/*
 * Stand-in for com.aspose.words.FormFieldCollection (Aspose.Words for Java, not served by
 * any registry): the legacy form fields (fields with w:ffData) of a range.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.docx4j.wml.P;

public class FormFieldCollection implements Iterable<FormField> {

	private final List<FormField> fields = new ArrayList<FormField>();

	FormFieldCollection(Document document, Object element) {
		for (P p : Wml.paragraphs(element)) {
			CompositeNode paragraph = new CompositeNode(document, p, null);
			for (Field field : Field.scan(p)) {
				if (field.begin.getFfData() != null) {
					fields.add(new FormField(document, field.begin, paragraph, field.result));
				}
			}
		}
	}

	public Iterator<FormField> iterator() {
		return fields.iterator();
	}
}
