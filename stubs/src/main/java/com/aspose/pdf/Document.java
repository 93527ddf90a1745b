/*
 * Stand-in for com.aspose.pdf.Document (Aspose.PDF for Java, commercial, not served by any
 * registry). Reading, merging and writing are done by Apache PDFBox; new pages get their
 * text laid out by com.aspose.internal.TextPdf.
 */
package com.aspose.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;

import com.aspose.internal.TextPdf;

public class Document {

	private final PageCollection pages = new PageCollection();
	/** the parsed input; its pages are copied on save, so it stays open */
	private PDDocument source;

	public Document() {
	}

	/** reads a PDF from the stream */
	public Document(InputStream stream) throws IOException {
		source = PDDocument.load(stream);
		for (PDPage p : source.getPages()) {
			pages.pages.add(new Page(p));
		}
	}

	public PageCollection getPages() {
		return pages;
	}

	public void save(String path) throws IOException {
		OutputStream out = new FileOutputStream(new File(path));
		try {
			save(out);
		} finally {
			out.close();
		}
	}

	public void save(OutputStream out) throws IOException {
		PDDocument target = new PDDocument();
		try {
			TextPdf text = new TextPdf(target);
			Map<Font, PDFont> fonts = new HashMap<Font, PDFont>();
			for (Page page : pages.pages) {
				if (page.source != null) {
					target.importPage(page.source);
					continue;
				}
				text.newPage();
				for (TextFragment fragment : page.getParagraphs().fragments) {
					TextState state = fragment.getTextState();
					PDFont font = state.font == null ? null : fonts.get(state.font);
					if (font == null) {
						font = text.font(state.font == null ? null : state.font.trueType);
						if (state.font != null) {
							fonts.put(state.font, font);
						}
					}
					text.paragraph(fragment.text, font, state.fontSize, state.lineSpacing);
				}
			}
			text.finish();
			target.save(out);
		} finally {
			target.close();
		}
	}
}
