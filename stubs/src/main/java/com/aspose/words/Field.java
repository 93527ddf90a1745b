/*
 * Stand-in for com.aspose.words.Field (Aspose.Words for Java, not served by any registry):
 * a complex field (w:fldChar begin, code, separate, result, end) within one paragraph.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;

public class Field {

	final P paragraph;
	final FldChar begin;
	final String code;
	final String result;

	private Field(P paragraph, FldChar begin, String code, String result) {
		this.paragraph = paragraph;
		this.begin = begin;
		this.code = code;
		this.result = result;
	}

	public int getType() {
		return FieldType.of(code);
	}

	public String getResult() {
		return result;
	}

	/**
	 * replaces the field by its result: the field characters and the field code go, the
	 * result runs stay as plain text
	 */
	public void unlink() {
		unlink(paragraph, begin);
	}

	/** the outermost fields of a paragraph, in order */
	static List<Field> scan(P p) {
		List<Field> fields = new ArrayList<Field>();
		int depth = 0;
		FldChar begin = null;
		boolean inResult = false;
		StringBuilder code = new StringBuilder();
		StringBuilder result = new StringBuilder();
		for (Object o : leaves(p)) {
			Object u = Wml.unwrap(o);
			if (u instanceof FldChar) {
				STFldCharType type = ((FldChar) u).getFldCharType();
				if (type == STFldCharType.BEGIN) {
					if (depth++ == 0) {
						begin = (FldChar) u;
						inResult = false;
						code.setLength(0);
						result.setLength(0);
					}
				} else if (type == STFldCharType.SEPARATE && depth == 1) {
					inResult = true;
				} else if (type == STFldCharType.END && depth > 0) {
					if (--depth == 0) {
						fields.add(new Field(p, begin, code.toString(), result.toString()));
					}
				}
			} else if (u instanceof Text && depth > 0) {
				if (isCode(o)) {
					if (depth == 1) {
						code.append(((Text) u).getValue());
					}
				} else if (inResult && Wml.isShown(o)) {
					result.append(((Text) u).getValue());
				}
			}
		}
		return fields;
	}

	private static boolean isCode(Object o) {
		return o instanceof JAXBElement && ((JAXBElement<?>) o).getName().getLocalPart().equals("instrText");
	}

	/** the field characters and text elements of a paragraph in order (as stored, maybe wrapped) */
	private static List<Object> leaves(Object o) {
		List<Object> result = new ArrayList<Object>();
		List<Object> children = Wml.children(o);
		if (children != null) {
			for (Object child : children) {
				Object u = Wml.unwrap(child);
				if (u instanceof FldChar || u instanceof Text) {
					result.add(child);
				} else {
					result.addAll(leaves(u));
				}
			}
		}
		return result;
	}

	private static void unlink(P p, FldChar begin) {
		// 0 before the field, 1 in its code, 2 in its result, 3 after it
		int[] state = { 0 };
		int[] depth = { 0 };
		strip(p, begin, state, depth);
	}

	/** removes field characters and code of the field from the runs below o; true when o became empty */
	private static boolean strip(Object o, FldChar begin, int[] state, int[] depth) {
		List<Object> children = Wml.children(o);
		if (children == null) {
			return false;
		}
		boolean hadContent = !children.isEmpty();
		for (Iterator<Object> it = children.iterator(); it.hasNext() && state[0] < 3;) {
			Object child = it.next();
			Object u = Wml.unwrap(child);
			if (u instanceof FldChar) {
				FldChar fc = (FldChar) u;
				STFldCharType type = fc.getFldCharType();
				if (state[0] == 0) {
					if (fc == begin) {
						state[0] = 1;
						depth[0] = 1;
						it.remove();
					}
				} else if (type == STFldCharType.BEGIN) {
					depth[0]++;
					if (state[0] == 1) {
						it.remove();
					}
				} else if (type == STFldCharType.SEPARATE) {
					if (depth[0] == 1) {
						state[0] = 2;
						it.remove();
					} else if (state[0] == 1) {
						it.remove();
					}
				} else if (type == STFldCharType.END) {
					depth[0]--;
					if (depth[0] == 0) {
						state[0] = 3;
						it.remove();
					} else if (state[0] == 1) {
						it.remove();
					}
				}
			} else if (Wml.children(u) != null) {
				if (strip(u, begin, state, depth)) {
					it.remove();
				}
			} else if (state[0] == 1) {
				// a leaf in the field code
				it.remove();
			}
		}
		return hadContent && children.isEmpty();
	}
}
