/*
 * Stand-in for com.aspose.words.Section (Aspose.Words for Java, not served by any registry).
 */
package com.aspose.words;

import org.docx4j.model.structure.SectionWrapper;

public class Section {

	private final Document document;
	private final SectionWrapper section;

	Section(Document document, SectionWrapper section) {
		this.document = document;
		this.section = section;
	}

	public HeaderFooterCollection getHeadersFooters() {
		return new HeaderFooterCollection(document, section == null ? null : section.getHeaderFooterPolicy());
	}
}
