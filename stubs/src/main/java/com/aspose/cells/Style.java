/*
 * Stand-in for com.aspose.cells.Style (Aspose.Cells for Java, not served by any registry):
 * the formatting of a cell, turned into a POI cell style by Cell.setStyle.
 */
package com.aspose.cells;

import java.util.Arrays;

public class Style {

	/** 1 = centred; anything else leaves the alignment to the cell type */
	int horizontalAlignment;
	Color backgroundColor;
	Color foregroundColor;
	/** 1 = solid fill */
	int pattern;

	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void setPattern(int pattern) {
		this.pattern = pattern;
	}

	Style copy() {
		Style s = new Style();
		s.horizontalAlignment = horizontalAlignment;
		s.backgroundColor = backgroundColor;
		s.foregroundColor = foregroundColor;
		s.pattern = pattern;
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Style)) {
			return false;
		}
		Style s = (Style) o;
		return Arrays.asList(horizontalAlignment, backgroundColor, foregroundColor, pattern)
				.equals(Arrays.asList(s.horizontalAlignment, s.backgroundColor, s.foregroundColor, s.pattern));
	}

	@Override
	public int hashCode() {
		return Arrays.asList(horizontalAlignment, backgroundColor, foregroundColor, pattern).hashCode();
	}
}
