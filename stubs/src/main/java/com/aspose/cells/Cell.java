/*
 * Stand-in for com.aspose.cells.Cell (Aspose.Cells for Java, not served by any registry):
 * one cell of a POI sheet; reading does not create it, writing does.
 */
package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Cell {

	private final Workbook workbook;
	private final Sheet sheet;
	private final int row;
	private final int column;

	Cell(Workbook workbook, Sheet sheet, int row, int column) {
		this.workbook = workbook;
		this.sheet = sheet;
		this.row = row;
		this.column = column;
	}

	private org.apache.poi.ss.usermodel.Cell find() {
		Row r = sheet.getRow(row);
		return r == null ? null : r.getCell(column);
	}

	private org.apache.poi.ss.usermodel.Cell create() {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		org.apache.poi.ss.usermodel.Cell c = r.getCell(column);
		return c == null ? r.createCell(column) : c;
	}

	/** the value as shown in the sheet; "" for an empty cell */
	public String getStringValue() {
		org.apache.poi.ss.usermodel.Cell c = find();
		return c == null ? "" : workbook.format(c);
	}

	public Style getStyle() {
		// Only styles set through setStyle on this workbook are known here, so any other cell
		// reads back as a blank Style, whereas the library returns the cell's real formatting.
		Style style = workbook.styleOf(find());
		return style == null ? new Style() : style.copy();
	}

	public void setStyle(Style style) {
		create().setCellStyle(workbook.cellStyle(style));
	}

	public void setValue(Object value) {
		org.apache.poi.ss.usermodel.Cell c = create();
		if (value == null) {
			c.setCellValue((String) null);
		} else if (value instanceof Number) {
			c.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			c.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			c.setCellValue((Date) value);
			c.setCellStyle(workbook.dateStyle(c.getCellStyle()));
		} else if (value instanceof Calendar) {
			c.setCellValue((Calendar) value);
			c.setCellStyle(workbook.dateStyle(c.getCellStyle()));
		} else {
			c.setCellValue(value.toString());
		}
	}

	CellStyle poiStyle() {
		org.apache.poi.ss.usermodel.Cell c = find();
		return c == null ? null : c.getCellStyle();
	}
}
