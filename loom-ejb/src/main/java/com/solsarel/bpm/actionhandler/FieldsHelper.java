package com.solsarel.bpm.actionhandler;

import com.aspose.words.CompositeNode;
import com.aspose.words.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the fields of a part of a Word document into plain text.
 */
public class FieldsHelper {

	/**
	 * Replaces every field of the given type (an Aspose FieldType constant, e.g. 70 for a text form
	 * field) below the node by its current result text.
	 */
	public static void convertFieldsToStaticText(CompositeNode compositeNode, int fieldType) throws Exception {
		// Nested fields of any other type are left as live fields.
		List<Field> fields = new ArrayList<Field>();
		for (Field field : compositeNode.getRange().getFields()) {
			if (field.getType() == fieldType) {
				fields.add(field);
			}
		}
		// collected first: unlinking changes the live field collection
		for (Field field : fields) {
			field.unlink();
		}
	}
}
