/*
 * Stand-in for com.aspose.pdf.Paragraphs (Aspose.PDF for Java, not served by any registry).
 */
package com.aspose.pdf;

import java.util.ArrayList;
import java.util.List;

public class Paragraphs {

	final List<TextFragment> fragments = new ArrayList<TextFragment>();

	public void add(TextFragment fragment) {
		fragments.add(fragment);
	}
}
