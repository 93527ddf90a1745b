/*
 * Stand-in for com.aspose.cells.Color (Aspose.Cells for Java, not served by any registry).
 */
package com.aspose.cells;

public class Color {

	/**
	 * No alpha is kept, unlike the library's Color, which has one.
	 */
	final int red;
	final int green;
	final int blue;

	private Color(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public static Color getLightGray() {
		return new Color(211, 211, 211);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Color && ((Color) o).red == red && ((Color) o).green == green && ((Color) o).blue == blue;
	}

	@Override
	public int hashCode() {
		return (red << 16) | (green << 8) | blue;
	}
}
