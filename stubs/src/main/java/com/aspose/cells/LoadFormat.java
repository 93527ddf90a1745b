/*
 * Stand-in for com.aspose.cells.LoadFormat (Aspose.Cells for Java, not served by any registry).
 */
package com.aspose.cells;

public final class LoadFormat {
	public static final int CSV = 1;

	private LoadFormat() {
	}
}
