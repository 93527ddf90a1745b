/*
 * Stand-in for com.aspose.words.Document (Aspose.Words for Java, commercial, not served by
 * any registry). docx files are read and written by docx4j; a binary .doc is read as its
 * paragraphs' text through Apache POI (HWPF). PDF output lays out the paragraphs and
 * table rows of the body as text (com.aspose.internal.TextPdf).
 */
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

import com.aspose.internal.TextPdf;

/**
 * Wraps a docx4j package whose body is this node; a .doc becomes a new package of plain
 * paragraphs, and PDF output is plain text without layout, unlike Aspose.Words.
 */
public class Document extends CompositeNode {

	final WordprocessingMLPackage pkg;
	private final String originalFileName;
	private final int originalLoadFormat;

	/** reads a docx (or doc) file */
	public Document(String fileName) throws IOException {
		this(fileName, load(fileName));
	}

	private Document(String fileName, Object[] loaded) {
		super(null, ((WordprocessingMLPackage) loaded[0]).getMainDocumentPart().getJaxbElement().getBody(), null);
		this.pkg = (WordprocessingMLPackage) loaded[0];
		this.originalFileName = fileName;
		this.originalLoadFormat = (Integer) loaded[1];
	}

	private static Object[] load(String fileName) throws IOException {
		InputStream in = new FileInputStream(new File(fileName));
		byte[] bytes;
		try {
			bytes = IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
		try {
			if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
				return new Object[] { WordprocessingMLPackage.load(new ByteArrayInputStream(bytes)), LoadFormat.DOCX };
			}
			// Only the paragraph text of a .doc survives here; tables and formatting are lost,
			// unlike Aspose.Words, which reads them.
			WordExtractor extractor = new WordExtractor(new HWPFDocument(new ByteArrayInputStream(bytes)));
			WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
			for (String paragraph : extractor.getParagraphText()) {
				pkg.getMainDocumentPart().addParagraphOfText(WordExtractor.stripFields(paragraph).replaceAll("[\\r\\n]+$", ""));
			}
			extractor.close();
			return new Object[] { pkg, LoadFormat.DOC };
		} catch (Docx4JException e) {
			throw new IOException(e);
		}
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public int getOriginalLoadFormat() {
		return originalLoadFormat;
	}

	public Section getFirstSection() {
		List<SectionWrapper> sections = pkg.getDocumentModel().getSections();
		return new Section(this, sections.isEmpty() ? null : sections.get(0));
	}

	/** saves in the format the file name ends with (.pdf, else docx) */
	public void save(String fileName) throws IOException {
		// Any name not ending in .pdf is saved as docx, unlike Aspose.Words, which picks among
		// many formats by extension.
		save(fileName, fileName.toLowerCase().endsWith(".pdf") ? SaveFormat.PDF : SaveFormat.DOCX);
	}

	public void save(String fileName, int saveFormat) throws IOException {
		OutputStream out = new FileOutputStream(new File(fileName));
		try {
			save(out, saveFormat);
		} finally {
			out.close();
		}
	}

	public void save(OutputStream out, int saveFormat) throws IOException {
		if (saveFormat == SaveFormat.DOCX) {
			try {
				pkg.save(out);
			} catch (Docx4JException e) {
				throw new IOException(e);
			}
		} else if (saveFormat == SaveFormat.PDF) {
			writePdf(out);
		} else {
			throw new IllegalArgumentException("Aspose.Words stand-in: save format " + saveFormat + " not supported");
		}
	}

	private void writePdf(OutputStream out) throws IOException {
		PDDocument pdf = new PDDocument();
		try {
			TextPdf text = new TextPdf(pdf);
			text.newPage();
			writeBlocks(element, text);
			text.finish();
			pdf.save(out);
		} finally {
			pdf.close();
		}
	}

	private static void writeBlocks(Object container, TextPdf text) throws IOException {
		List<Object> children = Wml.children(container);
		if (children == null) {
			return;
		}
		for (Object child : children) {
			Object u = Wml.unwrap(child);
			if (u instanceof P) {
				for (String line : Wml.paragraphText((P) u).split("\n", -1)) {
					text.paragraph(line, null, 11f, 3f);
				}
			} else if (u instanceof Tbl) {
				for (Tr tr : Wml.find(u, Tr.class, false)) {
					List<String> cells = new ArrayList<String>();
					for (Tc tc : Wml.find(tr, Tc.class, false)) {
						cells.add(Wml.text(tc).replace('\r', ' ').replace('\n', ' ').trim());
					}
					text.row(cells, 10f);
				}
			} else {
				writeBlocks(u, text);
			}
		}
	}
}
