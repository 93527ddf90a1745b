/*
 * Stand-in for com.aspose.slides.Presentation (Aspose.Slides for Java, commercial, not
 * served by any registry). Apache POI reads ppt/pptx and draws each slide; PDFBox puts
 * each drawn slide on a PDF page of the slide's size.
 */
package com.aspose.slides;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;

/**
 * Draws each slide with Apache POI and puts it on its own PDF page; any save format but PDF
 * throws.
 */
public class Presentation {

	/** pixels drawn per point of the slide */
	private static final int SCALE = 2;

	private final SlideShow<?, ?> slideShow;

	public Presentation(String path) throws IOException {
		InputStream in = new FileInputStream(new File(path));
		try {
			slideShow = SlideShowFactory.create(in);
		} finally {
			in.close();
		}
	}

	public void save(String path, int saveFormat) throws IOException {
		if (saveFormat != SaveFormat.Pdf) {
			throw new IllegalArgumentException("Aspose.Slides stand-in: save format " + saveFormat + " not supported");
		}
		Dimension size = slideShow.getPageSize();
		PDDocument pdf = new PDDocument();
		try {
			for (Slide<?, ?> slide : slideShow.getSlides()) {
				// Each slide becomes a bitmap, so the PDF holds no selectable text, unlike
				// Aspose.Slides, which writes vector content.
				BufferedImage image = new BufferedImage(size.width * SCALE, size.height * SCALE, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setPaint(java.awt.Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.scale(SCALE, SCALE);
				slide.draw(g);
				g.dispose();

				PDPage page = new PDPage(new PDRectangle(size.width, size.height));
				pdf.addPage(page);
				PDImageXObject xobject = LosslessFactory.createFromImage(pdf, image);
				PDPageContentStream content = new PDPageContentStream(pdf, page);
				content.drawImage(xobject, 0, 0, size.width, size.height);
				content.close();
			}
			if (pdf.getNumberOfPages() == 0) {
				pdf.addPage(new PDPage(new PDRectangle(size.width, size.height)));
			}
			pdf.save(new File(path));
		} finally {
			pdf.close();
		}
	}
}
