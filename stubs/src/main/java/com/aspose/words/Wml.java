/*
 * Stand-in helper for the com.aspose.words stand-ins (no Aspose code): walks the
 * WordprocessingML tree that docx4j reads.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.Br;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;

final class Wml {

	private Wml() {
	}

	static Object unwrap(Object o) {
		return o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
	}

	/** the child list of a container element, or null for a leaf */
	static List<Object> children(Object o) {
		o = unwrap(o);
		if (o instanceof ContentAccessor) {
			return ((ContentAccessor) o).getContent();
		}
		if (o instanceof SdtBlock && ((SdtBlock) o).getSdtContent() != null) {
			return ((SdtBlock) o).getSdtContent().getContent();
		}
		if (o instanceof SdtRun && ((SdtRun) o).getSdtContent() != null) {
			return ((SdtRun) o).getSdtContent().getContent();
		}
		return null;
	}

	/** the shown text elements (not field codes or deleted text) in document order */
	static List<Text> texts(Object o) {
		List<Text> result = new ArrayList<Text>();
		collectTexts(o, result);
		return result;
	}

	/** false for field codes and deleted text */
	static boolean isShown(Object o) {
		if (o instanceof JAXBElement) {
			String name = ((JAXBElement<?>) o).getName().getLocalPart();
			return !(name.equals("instrText") || name.equals("delInstrText") || name.equals("delText"));
		}
		return true;
	}

	private static void collectTexts(Object o, List<Text> result) {
		if (!isShown(o)) {
			return;
		}
		Object u = unwrap(o);
		if (u instanceof Text) {
			result.add((Text) u);
			return;
		}
		List<Object> children = children(u);
		if (children != null) {
			for (Object child : children) {
				collectTexts(child, result);
			}
		}
	}

	/** all elements of the given class below o (o itself included), not looking inside a match */
	static <T> List<T> find(Object o, Class<T> type, boolean deep) {
		List<T> result = new ArrayList<T>();
		List<Object> children = children(o);
		if (children != null) {
			for (Object child : children) {
				collect(child, type, deep, result);
			}
		}
		return result;
	}

	private static <T> void collect(Object o, Class<T> type, boolean deep, List<T> result) {
		Object u = unwrap(o);
		if (type.isInstance(u)) {
			result.add(type.cast(u));
			if (!(u instanceof Tbl && deep)) {
				return;
			}
		}
		if (!deep && !(u instanceof SdtBlock)) {
			return;
		}
		List<Object> children = children(u);
		if (children != null) {
			for (Object child : children) {
				collect(child, type, deep, result);
			}
		}
	}

	/** the paragraphs below o, or o itself when it is one */
	static List<P> paragraphs(Object o) {
		Object u = unwrap(o);
		if (u instanceof P) {
			List<P> one = new ArrayList<P>();
			one.add((P) u);
			return one;
		}
		List<P> result = new ArrayList<P>();
		List<Object> children = children(u);
		if (children != null) {
			for (Object child : children) {
				result.addAll(paragraphs(child));
			}
		}
		return result;
	}

	/** the text of a paragraph: its text elements, tabs and line breaks */
	static String paragraphText(P p) {
		StringBuilder sb = new StringBuilder();
		appendRunText(p, sb);
		return sb.toString();
	}

	private static void appendRunText(Object o, StringBuilder sb) {
		if (!isShown(o)) {
			return;
		}
		Object u = unwrap(o);
		if (u instanceof Text) {
			sb.append(((Text) u).getValue());
		} else if (u instanceof Br) {
			sb.append('\n');
		} else if (u instanceof R.Tab) {
			sb.append('\t');
		} else {
			List<Object> children = children(u);
			if (children != null) {
				for (Object child : children) {
					appendRunText(child, sb);
				}
			}
		}
	}

	/** the text of all paragraphs below o, each ended by '\r' */
	static String text(Object o) {
		StringBuilder sb = new StringBuilder();
		for (P p : paragraphs(o)) {
			sb.append(paragraphText(p)).append('\r');
		}
		return sb.toString();
	}

	/** the list below root that holds target (as itself or wrapped), or null */
	static List<Object> parentList(Object root, Object target) {
		List<Object> children = children(root);
		if (children == null) {
			return null;
		}
		for (Object child : children) {
			if (child == target || unwrap(child) == target) {
				return children;
			}
		}
		for (Object child : children) {
			List<Object> found = parentList(child, target);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** removes target (as itself or wrapped) from list; true when it was there */
	static boolean remove(List<Object> list, Object target) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == target || unwrap(list.get(i)) == target) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}
}
