/*
 * Stand-in for com.aspose.words.FieldType (Aspose.Words for Java, not served by any
 * registry): the field kinds the stand-in tells apart by their field code; 70 is the
 * number callers pass for a text form field.
 */
package com.aspose.words;

public final class FieldType {
	public static final int FIELD_NONE = 0;
	public static final int FIELD_FORM_TEXT_INPUT = 70;
	public static final int FIELD_FORM_CHECK_BOX = 71;
	public static final int FIELD_FORM_DROP_DOWN = 83;
	public static final int FIELD_OTHER = 1000;

	private FieldType() {
	}

	static int of(String code) {
		String name = code.trim().split("\\s+")[0].toUpperCase();
		if (name.isEmpty()) {
			return FIELD_NONE;
		}
		if (name.equals("FORMTEXT")) {
			return FIELD_FORM_TEXT_INPUT;
		}
		if (name.equals("FORMCHECKBOX")) {
			return FIELD_FORM_CHECK_BOX;
		}
		if (name.equals("FORMDROPDOWN")) {
			return FIELD_FORM_DROP_DOWN;
		}
		// All other codes give FIELD_OTHER; Aspose.Words has one type for each kind.
		return FIELD_OTHER;
	}
}
