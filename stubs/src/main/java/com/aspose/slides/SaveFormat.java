/*
 * Stand-in for com.aspose.slides.SaveFormat (Aspose.Slides for Java, not served by any registry).
 */
package com.aspose.slides;

public final class SaveFormat {
	public static final int Pdf = 1;

	private SaveFormat() {
	}
}
