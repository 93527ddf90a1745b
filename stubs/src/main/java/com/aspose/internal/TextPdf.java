/*
 * Stand-in helper (no Aspose code): lays out plain text paragraphs and table rows on A4
 * pages with PDFBox. The Aspose stand-ins (words, cells, pdf) write their PDF output
 * through it; the real product is a commercial library that no registry serves.
 */
package com.aspose.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class TextPdf {

	private static final float MARGIN = 50f;
	private static final String[] SYSTEM_FONTS = {
		"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
		"/usr/share/fonts/dejavu/DejaVuSans.ttf",
		"C:/Windows/Fonts/arial.ttf" };

	private final PDDocument document;
	private PDPage page;
	private PDPageContentStream content;
	private float y;
	private PDFont defaultFont;

	/** Writes into the given document; pages are appended to it. */
	public TextPdf(PDDocument document) {
		this.document = document;
	}

	/** the font given as TrueType bytes, else a Unicode system font, else Helvetica */
	public PDFont font(byte[] trueType) throws IOException {
		if (trueType != null) {
			return PDType0Font.load(document, new ByteArrayInputStream(trueType), true);
		}
		if (defaultFont == null) {
			for (String path : SYSTEM_FONTS) {
				File f = new File(path);
				if (f.isFile()) {
					defaultFont = PDType0Font.load(document, f);
					break;
				}
			}
			if (defaultFont == null) {
				defaultFont = PDType1Font.HELVETICA;
			}
		}
		return defaultFont;
	}

	/** starts a new page; the next text goes at its top */
	public void newPage() throws IOException {
		closePage();
		page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		content = new PDPageContentStream(document, page);
		y = page.getMediaBox().getHeight() - MARGIN;
	}

	/** a paragraph wrapped at the page width; an empty text gives an empty line */
	public void paragraph(String text, PDFont font, float size, float lineSpacing) throws IOException {
		if (font == null) {
			font = font(null);
		}
		float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
		for (String line : wrap(printable(text, font), font, size, width)) {
			line(line, font, size, MARGIN, size + lineSpacing);
		}
	}

	/** a row of cells, each column given the same share of the page width */
	public void row(List<String> cells, float size) throws IOException {
		PDFont font = font(null);
		int columns = Math.max(1, cells.size());
		float colWidth = (PDRectangle.A4.getWidth() - 2 * MARGIN) / columns;
		List<List<String>> wrapped = new ArrayList<List<String>>();
		int lines = 1;
		for (String cell : cells) {
			List<String> w = wrap(printable(cell, font), font, size, colWidth - 4);
			wrapped.add(w);
			lines = Math.max(lines, w.size());
		}
		float lead = size * 1.4f;
		ensure(lines * lead);
		for (int l = 0; l < lines; l++) {
			y -= lead;
			for (int c = 0; c < wrapped.size(); c++) {
				List<String> w = wrapped.get(c);
				if (l < w.size() && w.get(l).length() > 0) {
					show(w.get(l), font, size, MARGIN + c * colWidth, y);
				}
			}
		}
	}

	/** ends the last page; the document has at least one page afterwards */
	public void finish() throws IOException {
		if (content == null && document.getNumberOfPages() == 0) {
			newPage();
		}
		closePage();
	}

	private void line(String text, PDFont font, float size, float x, float lead) throws IOException {
		ensure(lead);
		y -= lead;
		if (text.length() > 0) {
			show(text, font, size, x, y);
		}
	}

	private void show(String text, PDFont font, float size, float x, float atY) throws IOException {
		content.beginText();
		content.setFont(font, size);
		content.newLineAtOffset(x, atY);
		content.showText(text);
		content.endText();
	}

	private void ensure(float height) throws IOException {
		if (content == null || y - height < MARGIN) {
			newPage();
		}
	}

	private void closePage() throws IOException {
		if (content != null) {
			content.close();
			content = null;
		}
	}

	/** characters the font cannot show become '?', tabs become spaces */
	static String printable(String text, PDFont font) {
		StringBuilder sb = new StringBuilder();
		String s = text == null ? "" : text.replace('\t', ' ').replace('\u00a0', ' ');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < ' ' || ch == '\u200b') {
				continue;
			}
			try {
				font.encode(String.valueOf(ch));
				sb.append(ch);
			} catch (Exception e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	static List<String> wrap(String text, PDFont font, float size, float width) throws IOException {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ", -1)) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > width) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(candidate);
			}
			// a single word wider than the line is cut
			while (line.length() > 1 && font.getStringWidth(line.toString()) / 1000 * size > width) {
				int cut = line.length() - 1;
				while (cut > 1 && font.getStringWidth(line.substring(0, cut)) / 1000 * size > width) {
					cut--;
				}
				lines.add(line.substring(0, cut));
				line = new StringBuilder(line.substring(cut));
			}
		}
		lines.add(line.toString());
		return lines;
	}
}
