/*
 * Stand-in for com.aspose.cells.Cells (Aspose.Cells for Java, not served by any registry):
 * the cells of one sheet.
 */
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Cells {

	private final Workbook workbook;
	private final Sheet sheet;

	Cells(Workbook workbook, Sheet sheet) {
		this.workbook = workbook;
		this.sheet = sheet;
	}

	/** index of the last row holding a cell; -1 for an empty sheet */
	public int getMaxRow() {
		return sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
	}

	/** index of the last column holding a cell; -1 for an empty sheet */
	public int getMaxColumn() {
		int max = -1;
		for (Row r : sheet) {
			max = Math.max(max, r.getLastCellNum() - 1);
		}
		return max;
	}

	public Cell getCell(int row, int column) {
		return new Cell(workbook, sheet, row, column);
	}

	public Cell get(int row, int column) {
		return getCell(row, column);
	}
}
