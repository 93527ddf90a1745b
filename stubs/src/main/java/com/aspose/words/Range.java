/*
 * Stand-in for com.aspose.words.Range (Aspose.Words for Java, not served by any registry):
 * the text of the paragraphs below a node, with find and replace across runs.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.Text;

public class Range {

	private final Document document;
	private final Object element;

	Range(Document document, Object element) {
		this.document = document;
		this.element = element;
	}

	/**
	 * Aspose.Words' Range.getText keeps the field codes and control characters such as field
	 * start, separator, end and cell-end marks, while this stub gives only shown text with '\r'
	 * after each paragraph.
	 */
	public String getText() {
		return Wml.text(element);
	}

	/**
	 * replaces every occurrence of the literal text pattern (within a paragraph, also when
	 * it spans several runs; the replacement takes the formatting of the run where the
	 * match begins). Returns the number of replacements.
	 */
	public int replace(String pattern, String replacement, boolean isMatchCase, boolean isMatchWholeWord) {
		if (pattern == null || pattern.isEmpty()) {
			return 0;
		}
		String with = replacement == null ? "" : replacement;
		int count = 0;
		for (P p : Wml.paragraphs(element)) {
			List<Text> texts = Wml.texts(p);
			int[] starts = new int[texts.size() + 1];
			StringBuilder full = new StringBuilder();
			for (int i = 0; i < texts.size(); i++) {
				starts[i] = full.length();
				full.append(texts.get(i).getValue() == null ? "" : texts.get(i).getValue());
			}
			starts[texts.size()] = full.length();
			List<Integer> matches = new ArrayList<Integer>();
			int from = 0;
			while (from + pattern.length() <= full.length()) {
				if (full.toString().regionMatches(!isMatchCase, from, pattern, 0, pattern.length())
						&& (!isMatchWholeWord || wholeWord(full, from, from + pattern.length()))) {
					matches.add(from);
					from += pattern.length();
				} else {
					from++;
				}
			}
			for (int m = matches.size() - 1; m >= 0; m--) {
				replaceAt(texts, starts, matches.get(m), matches.get(m) + pattern.length(), with);
			}
			count += matches.size();
		}
		return count;
	}

	public int replace(String pattern, String replacement, FindReplaceOptions options) {
		return replace(pattern, replacement, options.matchCase, options.findWholeWordsOnly);
	}

	public FieldCollection getFields() {
		return new FieldCollection(element);
	}

	public FormFieldCollection getFormFields() {
		return new FormFieldCollection(document, element);
	}

	private static boolean wholeWord(CharSequence s, int start, int end) {
		return (start == 0 || !Character.isLetterOrDigit(s.charAt(start - 1)))
				&& (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)));
	}

	private static void replaceAt(List<Text> texts, int[] starts, int begin, int end, String with) {
		int first = 0;
		while (starts[first + 1] <= begin) {
			first++;
		}
		int last = first;
		while (starts[last + 1] < end) {
			last++;
		}
		String firstValue = value(texts.get(first));
		String lastValue = value(texts.get(last));
		if (first == last) {
			set(texts.get(first), firstValue.substring(0, begin - starts[first]) + with + firstValue.substring(end - starts[first]));
			return;
		}
		set(texts.get(first), firstValue.substring(0, begin - starts[first]) + with);
		for (int i = first + 1; i < last; i++) {
			set(texts.get(i), "");
		}
		set(texts.get(last), lastValue.substring(end - starts[last]));
	}

	private static String value(Text t) {
		return t.getValue() == null ? "" : t.getValue();
	}

	private static void set(Text t, String value) {
		t.setValue(value);
		t.setSpace("preserve");
	}
}
