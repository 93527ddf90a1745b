/*
 * Stand-in for com.aspose.pdf.Page (Aspose.PDF for Java, not served by any registry):
 * either a page read from a PDF file or a new page whose paragraphs flow onto as many
 * A4 pages as they need when the document is saved.
 */
package com.aspose.pdf;

import org.apache.pdfbox.pdmodel.PDPage;

public class Page {

	final PDPage source;
	private final Paragraphs paragraphs = new Paragraphs();

	Page(PDPage source) {
		this.source = source;
	}

	public Paragraphs getParagraphs() {
		return paragraphs;
	}
}
