/*
 * Stand-in for com.aspose.words.HeaderFooterCollection (Aspose.Words for Java, not served by
 * any registry): the headers and footers (first, default, even pages) of a section.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.docx4j.model.structure.HeaderFooterPolicy;
import org.docx4j.openpackaging.parts.JaxbXmlPart;

public class HeaderFooterCollection implements Iterable<HeaderFooter> {

	private final List<HeaderFooter> items = new ArrayList<HeaderFooter>();

	HeaderFooterCollection(Document document, HeaderFooterPolicy policy) {
		if (policy == null) {
			return;
		}
		List<Object> seen = new ArrayList<Object>();
		JaxbXmlPart<?>[] headers = { policy.getFirstHeader(), policy.getDefaultHeader(), policy.getEvenHeader() };
		JaxbXmlPart<?>[] footers = { policy.getFirstFooter(), policy.getDefaultFooter(), policy.getEvenFooter() };
		for (int kind = 0; kind < 2; kind++) {
			for (JaxbXmlPart<?> part : kind == 0 ? headers : footers) {
				if (part != null && !seen.contains(part)) {
					seen.add(part);
					items.add(new HeaderFooter(document, part.getJaxbElement()));
				}
			}
		}
	}

	public Iterator<HeaderFooter> iterator() {
		return items.iterator();
	}
}
