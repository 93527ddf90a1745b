/*
 * Stand-in for com.aspose.cells.WorksheetCollection (Aspose.Cells for Java, not served by
 * any registry).
 */
package com.aspose.cells;

public class WorksheetCollection {

	private final Workbook workbook;

	WorksheetCollection(Workbook workbook) {
		this.workbook = workbook;
	}

	public int getCount() {
		return workbook.poi.getNumberOfSheets();
	}

	public Worksheet get(int index) {
		return new Worksheet(workbook, workbook.poi.getSheetAt(index));
	}

	/** adds a sheet at the end and returns its index */
	public int add(String name) {
		workbook.poi.createSheet(name);
		return workbook.poi.getNumberOfSheets() - 1;
	}
}
