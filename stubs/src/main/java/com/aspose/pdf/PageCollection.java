/*
 * Stand-in for com.aspose.pdf.PageCollection (Aspose.PDF for Java, not served by any
 * registry): the pages of a document in order.
 */
package com.aspose.pdf;

import java.util.ArrayList;
import java.util.List;

public class PageCollection {

	final List<Page> pages = new ArrayList<Page>();

	/** appends a new empty page */
	public Page add() {
		Page page = new Page(null);
		pages.add(page);
		return page;
	}

	/** appends the pages of another document (merge) */
	public void add(PageCollection other) {
		pages.addAll(new ArrayList<Page>(other.pages));
	}
}
