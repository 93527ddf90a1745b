/*
 * Turns the first sheet of an uploaded binary Excel workbook into a tab-separated text file
 * written as UTF-8. doUpload reads its inputs from request attributes set by the caller: the
 * multipart flag, the list of uploaded items and the output file path. It converts every non-form
 * item that has a name and content, then answers with a plain-text status that starts with [OK] or
 * [ERROR]. The header row fixes how many columns are read, and reading stops at the first row
 * whose first cell is missing. convert repeats the same walk for a single item, and getCellValues
 * renders each cell as text.
 */
package com.solsarel.servlets.beans.impl;

import com.solsarel.servlets.beans.ConvertXLS2CSVServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain("loom")
public class ConvertXLS2CSVServletImpl implements ConvertXLS2CSVServlet {

	private static final long serialVersionUID 						= 1L;

	/**
	 * Name of the request attribute holding the output path; doUpload reads the same literal.
	 */
	public static final String			strFILEPATH 				= "FILEPATHFOROUTPUTFILE";
	private Log 						logger 						= LogFactory.getLog(getClass());
	public HttpServlet httpServlet;
	
	public static final String strMESSAGE_NO_MULTIPART_REQUEST = "[ERROR]\n no multipart request";

	/**
	 * Ignores its argument, so this class never sets httpServlet, and the getter below always
	 * returns null.
	 */
	public void setHttpServlet(HttpServlet HttpServlet) {
	
	}

	public HttpServlet getHttpServlet() {
		return null;
	}
		
	/**
	 * With NEVER, the container rejects a call made inside an active transaction.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public final void doUpload(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Precondition: the caller must set is_multipart_content to a Boolean, because a missing
		// attribute fails on unboxing.
		if (((Boolean) request.getAttribute("is_multipart_content")).booleanValue()) {
			String strReturnValue = "";
			
			try {
				
				// The status starts as [OK]; each failure replaces that tag with [ERROR], and
				// repeated replacements still leave a single [ERROR].
				strReturnValue = "[OK]\n";
				List<FileItem> itemList = (List<FileItem>) request.getAttribute("file_upload_list");

				Iterator<FileItem> it = itemList.iterator();

				while (it.hasNext()) {

					FileItem fileItem = it.next();
					// Form fields are skipped without any entry in the response.
					if (!fileItem.isFormField()) {
						if ((fileItem != null)
								&& (fileItem.getName() != null)
								&& (!fileItem.getName().equalsIgnoreCase(""))
								&& (fileItem.get() != null)
								&& (fileItem.get().length != 0)) {
							// Every file item writes to this same path, and writeLines overwrites
							// the file, so with several files the last converted one remains.
							String strFilePath = (String) request
									.getAttribute("FILEPATHFOROUTPUTFILE");
									logger.info("Convert File >" + fileItem.getName() + "< to: >"+strFilePath+"<");
									try {
										File outFile = new File(strFilePath);
										// createNewFile returns false without error if the file
										// already exists; a missing parent directory throws, which
										// the catch below reports as [ERROR].
										outFile.createNewFile();
										
										// Dateizeiger auf erstes Arbeitsblatt
										// setzen.
										InputStream inp = fileItem.getInputStream();
										// HSSFWorkbook reads only the binary .xls format; any
										// other content throws and is reported as [ERROR].
										Workbook wb = new HSSFWorkbook(inp);
										Sheet sheet = wb.getSheetAt(0);
										// Zeiger auf die erste Zeile setzen und
										// Zellzeiger auf erste Spalte.
										Row variableNames = sheet.getRow(0);
										// currentRow starts at the header row, so the header
										// itself becomes the first output line. A sheet without
										// row 0 makes variableNames null and lands in the catch.
										Row currentRow = sheet.getRow(0);
										Cell secRowCell = variableNames.getCell(0);
										int i = 0; // Counter für Zeilen
										Collection<String> lines = new ArrayList<String>();
										// Stops at the first missing row or the first row without
										// a cell in column 0, so a blank row ends the conversion
										// even if more rows follow.
										while (null != (secRowCell)) {
											Cell secCell = variableNames.getCell(0);
											int j = 0;
											String newLine = "";
											// Columns are counted from the header until its first
											// gap, and a tab follows every value. With header
											// A,B,C and row x,(empty),3 the line is "x\t\t3\t".
											while (null != (secCell)) {
												logger.info("Zelle: " + j
														+ " in Zeile " + i);
												String value = this
														.getCellValues(currentRow
																.getCell(j));
												newLine = newLine + value + "\t";
												j++;
												secCell = variableNames.getCell(j);
											}
											lines.add(newLine);

											i++;
											currentRow = sheet.getRow(i);

											if (null != (sheet.getRow(i))) {
												secRowCell = sheet.getRow(i)
														.getCell(0);
											} else {
												secRowCell = null;
											}
										}
										logger.info(sheet.getSheetName() + " mit "
												+ i + " Zeilen verarbeitet");
										// "UTF8" is an accepted alias of UTF-8, and writeLines
										// ends each line with the system line separator.
										FileUtils.writeLines(outFile, "UTF8", lines);
									} catch (Exception e) {
										// Any conversion error is logged and only flips the
										// status; the loop continues with the next item.
										logger.info("Fehler beim Umwandeln", e);
										strReturnValue = strReturnValue.replace("[OK]", "[ERROR]");
									}

								} else {
									// Reached for items with no name or no content.
									strReturnValue = strReturnValue + " 0 Bytes sent\n";
									strReturnValue = strReturnValue.replace("[OK]", "[ERROR]");
								}
							
						}
					}

				}

				 catch (NumberFormatException e) {
					logger.info("Fehler beim Umwandeln", e);
				}
			strReturnValue +=  "\n";
			// The status is written as the body without setting a content type, e.g. "[OK]\n\n".
			response.getWriter().write(strReturnValue);
		} else {
			logger.warn("[ERROR]\n no multipart request");
			response.getWriter().write("[ERROR]\n no multipart request");
		}
	}

	/**
	 * Konvertiert eine XLS Datei in eine CSV Datei.
	 * 
	 * @param file
	 *            Zu lesendes xls Dokument
	 * @param xlsPath
	 *            Pfad der auszugebenden CSV Datei
	 * @throws Exception
	 *             wird bei jeglichem Fehler geworfen
	 */
	public void convert(FileItem file, String xlsPath) throws Exception {
		
		// Performs the same walk as doUpload but lets every exception reach the caller instead of
		// turning it into a status.
		File outFile = new File(xlsPath);
		outFile.createNewFile();
		
		// Dateizeiger auf erstes Arbeitsblatt setzen.
		InputStream inp = file.getInputStream();
		Workbook wb = new HSSFWorkbook(inp);
		Sheet sheet = wb.getSheetAt(0);
		// Zeiger auf die erste Zeile setzen und Zellzeiger auf erste Spalte.
		Row variableNames = sheet.getRow(0);
		Cell secRowCell = variableNames.getCell(0);
		int i = 0; // Counter für Zeilen
		Collection<String> lines = new ArrayList<String>();
		while (null != (secRowCell)) {
			Row row = sheet.getRow(i);
			Cell secCell = variableNames.getCell(0);
			int j = 0;
			String newLine = "";
			while (null != (secCell)) {
				// row is never null here, because the outer loop only runs for a row that exists
				// and has a cell in column 0.
				String value = this.getCellValues(row.getCell(j));
				newLine = newLine + value + "\t";
				logger.info("Zeile Nummer: " + newLine);
				j++;
				secCell = variableNames.getCell(j);
			}
			lines.add(newLine);
			i++;
			if (null != (sheet.getRow(i))) {
				secRowCell = sheet.getRow(i).getCell(0);

			} else {
				secRowCell = null;
			}
		}

			logger.info(sheet.getSheetName() + " mit " + i + " Zeilen verarbeitet");
			FileUtils.writeLines(outFile, "UTF8", lines);
	}

	/**
	 * Liest Werte aus einzelnen Zellen aus.
	 * 
	 * @param cell
	 *            Auszulesende Zelle
	 * @return Inhalt der Zelle als String
	 */
	private String getCellValues(Cell cell) {
		// A missing cell yields "", which keeps the tab positions of later columns in place.
		if (null == cell) {
			return "";
		} else {
			// Welchen Typ hat die Zelle
			switch (cell.getCellType()) {
				// Date-formatted cells use Date.toString. Other numbers drop a trailing ".0" and
				// use a decimal comma: 12.0 becomes "12" and 3.5 becomes "3,5". Values of 10^7 or
				// more come out in exponent form, e.g. "1,0E7".
				case Cell.CELL_TYPE_NUMERIC:
					// Handelt es sich um ein Datum?
					if (DateUtil.isCellDateFormatted(cell)) {
						// Als String zurückgeben
						return cell.getDateCellValue().toString();
					} else {
						String cellValue = Double.toString(cell.getNumericCellValue());
						if (cellValue.endsWith(".0")) {
							cellValue = cellValue.replace(".0", "");
						}
						if (cellValue.contains(".")) {
							cellValue = cellValue.replace(".", ",");
						}
						return cellValue;
					}
				case Cell.CELL_TYPE_STRING:
					// Zelleninhalt direkt übergeben.
					return cell.getRichStringCellValue().getString();
				// Returns the formula text, such as SUM(A1:A3), not its computed value.
				case Cell.CELL_TYPE_FORMULA:
					// Zelle enthält eine Formel; wird als String zurück gegeben
					return cell.getCellFormula();
				case Cell.CELL_TYPE_BOOLEAN:
					// Zellwerte werden als True bzw False zurückgegeben.
					return Boolean.toString(cell.getBooleanCellValue());
				// Blank and error cells, among other types, yield "".
				default:
					// Zelle ist nicht von bekanntem Typ
					return "";
			}
		}
	}
}
