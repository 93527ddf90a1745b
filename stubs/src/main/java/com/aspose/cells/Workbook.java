/*
 * Stand-in for com.aspose.cells.Workbook (Aspose.Cells for Java, commercial, not served by
 * any registry). Spreadsheets are read and written by Apache POI (xls, xlsx, csv); PDF
 * output lists the cells of each visible sheet as rows (com.aspose.internal.TextPdf).
 */
package com.aspose.cells;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.aspose.internal.TextPdf;

public class Workbook {

	org.apache.poi.ss.usermodel.Workbook poi;
	private final DataFormatter formatter = new DataFormatter();
	private FormulaEvaluator evaluator;
	private final Map<Style, CellStyle> styles = new HashMap<Style, CellStyle>();
	private final Map<Short, Style> stylesByIndex = new HashMap<Short, Style>();
	private CellStyle dateStyle;

	/** a new xlsx workbook with one empty sheet */
	public Workbook() {
		poi = new XSSFWorkbook();
		poi.createSheet("Sheet1");
	}

	/** reads an xls, xlsx or (by the .csv ending) comma separated file */
	public Workbook(String path) throws IOException {
		if (path.toLowerCase().endsWith(".csv")) {
			readText(new FileInputStream(new File(path)), ',');
		} else {
			read(new FileInputStream(new File(path)));
		}
	}

	/** reads an xls or xlsx stream */
	public Workbook(InputStream stream) throws IOException {
		read(stream);
	}

	/** reads a text file split into cells as the options say */
	public Workbook(String path, TxtLoadOptions options) throws IOException {
		readText(new FileInputStream(new File(path)), options.getSeparator());
	}

	private void read(InputStream stream) throws IOException {
		try {
			poi = WorkbookFactory.create(new ByteArrayInputStream(IOUtils.toByteArray(stream)));
		} catch (InvalidFormatException e) {
			throw new IOException(e);
		} finally {
			stream.close();
		}
	}

	private void readText(InputStream stream, char separator) throws IOException {
		poi = new XSSFWorkbook();
		Sheet sheet = poi.createSheet("Sheet1");
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		try {
			int rowIndex = 0;
			List<String> fields;
			while ((fields = readRecord(in, separator)) != null) {
				Row row = sheet.createRow(rowIndex++);
				for (int i = 0; i < fields.size(); i++) {
					row.createCell(i).setCellValue(fields.get(i));
				}
			}
		} finally {
			in.close();
		}
	}

	/** one record; quoted fields may hold separators, doubled quotes and line breaks */
	private static List<String> readRecord(BufferedReader in, char separator) throws IOException {
		String line = in.readLine();
		if (line == null) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (quoted) {
					String next = in.readLine();
					if (next != null) {
						field.append('\n');
						line = next;
						i = 0;
						continue;
					}
				}
				fields.add(field.toString());
				return fields;
			}
			char ch = line.charAt(i++);
			if (quoted) {
				if (ch == '"' && i < line.length() && line.charAt(i) == '"') {
					field.append('"');
					i++;
				} else if (ch == '"') {
					quoted = false;
				} else {
					field.append(ch);
				}
			} else if (ch == '"' && field.length() == 0) {
				quoted = true;
			} else if (ch == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(ch);
			}
		}
	}

	public WorksheetCollection getWorksheets() {
		return new WorksheetCollection(this);
	}

	public void save(String path, int saveFormat) throws IOException {
		OutputStream out = new FileOutputStream(new File(path));
		try {
			save(out, saveFormat);
		} finally {
			out.close();
		}
	}

	public void save(OutputStream out, int saveFormat) throws IOException {
		switch (saveFormat) {
		case SaveFormat.CSV:
			writeCsv(out);
			break;
		case SaveFormat.XLSX:
			toXlsx().write(out);
			break;
		case SaveFormat.PDF:
			writePdf(out);
			break;
		default:
			// Only CSV, XLSX and PDF are written here; the library's other save formats end in
			// this exception.
			throw new IllegalArgumentException("Aspose.Cells stand-in: save format " + saveFormat + " not supported");
		}
	}

	/** the first visible sheet, as Excel shows a workbook saved to CSV */
	private void writeCsv(OutputStream out) throws IOException {
		Sheet sheet = null;
		for (int i = 0; i < poi.getNumberOfSheets() && sheet == null; i++) {
			if (!poi.isSheetHidden(i)) {
				sheet = poi.getSheetAt(i);
			}
		}
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		if (sheet != null) {
			for (List<String> row : rows(sheet)) {
				for (int c = 0; c < row.size(); c++) {
					if (c > 0) {
						w.write(',');
					}
					String v = row.get(c);
					if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
						v = "\"" + v.replace("\"", "\"\"") + "\"";
					}
					w.write(v);
				}
				w.write("\r\n");
			}
		}
		w.flush();
	}

	/**
	 * Each visible sheet becomes plain text rows in 9-point type, with its columns sharing the
	 * page width equally; the library instead renders the sheet's own fonts, fills, borders and
	 * column widths.
	 */
	private void writePdf(OutputStream out) throws IOException {
		PDDocument pdf = new PDDocument();
		try {
			TextPdf text = new TextPdf(pdf);
			for (int i = 0; i < poi.getNumberOfSheets(); i++) {
				if (poi.isSheetHidden(i)) {
					continue;
				}
				text.newPage();
				for (List<String> row : rows(poi.getSheetAt(i))) {
					text.row(row, 9f);
				}
			}
			text.finish();
			pdf.save(out);
		} finally {
			pdf.close();
		}
	}

	/** the cell texts of a sheet, every row as wide as the widest */
	private List<List<String>> rows(Sheet sheet) {
		Cells cells = new Cells(this, sheet);
		int maxRow = cells.getMaxRow();
		int maxColumn = cells.getMaxColumn();
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int r = 0; r <= maxRow; r++) {
			List<String> row = new ArrayList<String>();
			for (int c = 0; c <= maxColumn; c++) {
				row.add(cells.getCell(r, c).getStringValue());
			}
			rows.add(row);
		}
		return rows;
	}

	/** an xls workbook is copied cell by cell (as text) into a new xlsx one */
	private XSSFWorkbook toXlsx() {
		if (poi instanceof XSSFWorkbook) {
			return (XSSFWorkbook) poi;
		}
		// An xls workbook reaches xlsx as cell text only, so numbers, dates, formulas, styles,
		// merged cells and column widths are not carried over, where the library's conversion
		// keeps them.
		XSSFWorkbook x = new XSSFWorkbook();
		for (int i = 0; i < poi.getNumberOfSheets(); i++) {
			Sheet from = poi.getSheetAt(i);
			Sheet to = x.createSheet(from.getSheetName());
			List<List<String>> rows = rows(from);
			for (int r = 0; r < rows.size(); r++) {
				Row row = to.createRow(r);
				for (int c = 0; c < rows.get(r).size(); c++) {
					row.createCell(c).setCellValue(rows.get(r).get(c));
				}
			}
			x.setSheetHidden(i, poi.isSheetHidden(i));
		}
		return x;
	}

	String format(org.apache.poi.ss.usermodel.Cell cell) {
		if (evaluator == null) {
			evaluator = poi.getCreationHelper().createFormulaEvaluator();
		}
		try {
			return formatter.formatCellValue(cell, evaluator);
		} catch (RuntimeException e) {
			// a formula POI cannot evaluate shows its cached value
			return formatter.formatCellValue(cell);
		}
	}

	Style styleOf(org.apache.poi.ss.usermodel.Cell cell) {
		return cell == null ? null : stylesByIndex.get(cell.getCellStyle().getIndex());
	}

	CellStyle cellStyle(Style style) {
		CellStyle cs = styles.get(style);
		if (cs == null) {
			cs = poi.createCellStyle();
			// Only centring and a solid fill reach the POI style; any other alignment or pattern
			// number is dropped, whereas the library maps each of them.
			if (style.horizontalAlignment == 1) {
				cs.setAlignment(HorizontalAlignment.CENTER);
			}
			Color fill = style.foregroundColor != null ? style.foregroundColor : style.backgroundColor;
			if (style.pattern == 1 && fill != null) {
				cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				if (cs instanceof XSSFCellStyle) {
					((XSSFCellStyle) cs).setFillForegroundColor(new XSSFColor(new java.awt.Color(fill.red, fill.green, fill.blue)));
				} else {
					cs.setFillForegroundColor(((HSSFWorkbook) poi).getCustomPalette()
							.findSimilarColor(fill.red, fill.green, fill.blue).getIndex());
				}
			} else if (fill != null) {
				cs.setFillForegroundColor(IndexedColors.AUTOMATIC.getIndex());
			}
			Style key = style.copy();
			styles.put(key, cs);
			stylesByIndex.put(cs.getIndex(), key);
		}
		return cs;
	}

	CellStyle dateStyle(CellStyle current) {
		if (dateStyle == null) {
			dateStyle = poi.createCellStyle();
			dateStyle.cloneStyleFrom(current);
			dateStyle.setDataFormat(poi.getCreationHelper().createDataFormat().getFormat("dd.MM.yyyy HH:mm"));
		}
		return dateStyle;
	}
}
