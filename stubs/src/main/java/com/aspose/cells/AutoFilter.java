/*
 * Stand-in for com.aspose.cells.AutoFilter (Aspose.Cells for Java, not served by any registry).
 */
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class AutoFilter {

	private final Sheet sheet;

	AutoFilter(Sheet sheet) {
		this.sheet = sheet;
	}

	/** puts the filter on the header row from startColumn to endColumn; an empty range sets none */
	public void setRange(int row, int startColumn, int endColumn) {
		if (endColumn >= startColumn) {
			sheet.setAutoFilter(new CellRangeAddress(row, row, startColumn, endColumn));
		}
	}
}
