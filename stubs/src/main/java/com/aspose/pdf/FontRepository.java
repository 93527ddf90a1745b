/*
 * Stand-in for com.aspose.pdf.FontRepository (Aspose.PDF for Java, not served by any
 * registry): opens a TrueType font from a stream.
 */
package com.aspose.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FontRepository {

	/** @param fontType only TrueType fonts are read; the value is not looked at */
	public static Font openFont(InputStream stream, int fontType) throws IOException {
		try {
			return new Font(IOUtils.toByteArray(stream));
		} finally {
			stream.close();
		}
	}
}
