/*
 * Stand-in for com.aspose.cells.Worksheet (Aspose.Cells for Java, not served by any
 * registry): one POI sheet.
 */
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Worksheet {

	private final Workbook workbook;
	final Sheet sheet;

	Worksheet(Workbook workbook, Sheet sheet) {
		this.workbook = workbook;
		this.sheet = sheet;
	}

	private int index() {
		return workbook.poi.getSheetIndex(sheet);
	}

	public Cells getCells() {
		return new Cells(workbook, sheet);
	}

	/** pivot tables of an xlsx sheet; POI reads none from the binary xls format */
	public PivotTableCollection getPivotTables() {
		// Aspose.Cells also reads pivot tables from xls.
		if (sheet instanceof XSSFSheet) {
			return new PivotTableCollection(((XSSFSheet) sheet).getPivotTables().size());
		}
		return new PivotTableCollection(0);
	}

	public String getName() {
		return sheet.getSheetName();
	}

	public void setName(String name) {
		workbook.poi.setSheetName(index(), name);
	}

	public void setVisible(boolean visible) {
		int index = index();
		if (!visible && workbook.poi.getActiveSheetIndex() == index) {
			// a hidden sheet cannot stay the active one
			for (int i = 0; i < workbook.poi.getNumberOfSheets(); i++) {
				if (i != index && !workbook.poi.isSheetHidden(i)) {
					workbook.poi.setActiveSheet(i);
					workbook.poi.setFirstVisibleTab(i);
					break;
				}
			}
		}
		sheet.setSelected(visible && sheet.isSelected());
		workbook.poi.setSheetHidden(index, !visible);
	}

	public AutoFilter getAutoFilter() {
		return new AutoFilter(sheet);
	}
}
