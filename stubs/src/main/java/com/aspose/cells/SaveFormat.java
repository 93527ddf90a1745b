/*
 * Stand-in for com.aspose.cells.SaveFormat (Aspose.Cells for Java, not served by any
 * registry). CSV (1) and XLSX (6) are the numbers the callers pass as literals.
 */
package com.aspose.cells;

public final class SaveFormat {
	public static final int CSV = 1;
	public static final int XLSX = 6;
	public static final int PDF = 13;

	private SaveFormat() {
	}
}
