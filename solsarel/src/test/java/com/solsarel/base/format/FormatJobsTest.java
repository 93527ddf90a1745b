/*
 * Tests the CSV and formatting helpers. CSVRecordSet reads a semicolon file whose header names the
 * fields. CSV2XMLConverter reads a quoted CSV and reformats the columns named in a description
 * file, whose URI is put in a system property beforehand. Further tests cover locale dates and
 * numbers through UtilLocaleDate, UtilLocaleNumber and Formater, and a time difference computed
 * under a changed default zone.
 */
package com.solsarel.base.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsarel.util.dbutil.Record;
import com.solsarel.util.dbutil.impl.CSVRecordSet;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.xml.XmlTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatJobsTest {

	/**
	 * Each test gets a fresh folder for its CSV and description files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csvRecordSetNamesFieldsByHeader() throws Exception {
		// Ben's row has a third value, "extra", that no header names.
		CSVRecordSet recordSet = new CSVRecordSet(new BufferedReader(new StringReader("name;city\nAnna;Bonn\nBen;Köln;extra\n")));
		// The header line is not counted as a record, so two data lines give two records.
		assertEquals(2, recordSet.getRecords().size());
		Record ben = recordSet.getRecord(1L);
		assertEquals("Köln", ben.getFieldByName("city").getValue());
		// The extra third value is kept at index 2 with an empty name, as no header belongs to it.
		assertEquals("", ben.getField(2L).getName());
		assertNull(ben.getFieldByName("zip"));
	}

	@Test
	public void csv2XmlConverterReformatsDescribedColumns() throws Exception {
		// The description must be written before readCSV, which finds it through the system
		// property.
		describeDateAndNumberColumns();
		File csv = tmp.newFile("people.csv");
		Files.write(csv.toPath(), "\"name\",\"born\",\"salary\"\n\"Anna\",\"24.12.1980\",\"1234.5\"\n".getBytes(StandardCharsets.UTF_8));

		CSV2XMLConverter converter = CSV2XMLConverter.getObject();
		converter.readCSV(csv.getPath());

		List<XmlTree> rows = converter.getRoot().getChilds("mitarbeiter");
		// Both the header row and Anna's row become "mitarbeiter" elements, and the header row
		// carries second="true".
		assertEquals(2, rows.size());
		assertEquals("true", rows.get(0).getAttributeAsString("second"));
		List<XmlTree> anna = rows.get(1).getChilds("object");
		assertEquals("Anna", anna.get(0).getDataAsString());
		// Column 1 is described as a date, so "24.12.1980" becomes "1980-12-24"; column 2 is a
		// number, so "1234.5" becomes "1,234.50".
		assertEquals("1980-12-24", anna.get(1).getDataAsString());
		assertEquals("1,234.50", anna.get(2).getDataAsString());
	}

	@Test
	public void csv2XmlConverterReadsEachFileAfresh() throws Exception {
		describeDateAndNumberColumns();
		File csv = tmp.newFile("names.csv");
		Files.write(csv.toPath(), "\"name\"\n\"Anna\"\n".getBytes(StandardCharsets.UTF_8));

		CSV2XMLConverter converter = CSV2XMLConverter.getObject();
		converter.readCSV(csv.getPath());
		converter.readCSV(csv.getPath());

		// Two reads of a file with one header and one data row still give two rows, so a second
		// read does not add to the first.
		assertEquals(2, converter.getRoot().getChilds("mitarbeiter").size());
	}

	@Test
	public void localeFormatting() {
		assertEquals("24.12.1980", UtilLocaleDate.formatDate("24.12.1980", "de"));
		// "0.0.00" is turned into the German "Keine Angabe" even when "en" is asked for.
		assertEquals("Keine Angabe", UtilLocaleDate.formatDate("0.0.00", "en"));
		assertEquals("1.234,50", UtilLocaleNumber.formatNumber("1234.5", "de"));
		assertEquals("1,234.50", UtilLocaleNumber.formatNumber("1234.5", "en"));
		assertEquals("no number", UtilLocaleNumber.formatNumber("no number", "en"));

		Calendar calendar = new GregorianCalendar(2020, Calendar.MARCH, 5, 14, 30);
		assertEquals("05.03.2020", Formater.getInstance().getDateString(calendar, Locale.GERMAN));
		assertEquals("2020.03.05", Formater.getInstance().getDateString(calendar, Locale.ENGLISH));
		assertEquals(calendar.getTime(), Formater.parseDate("05.03.2020 14:30", Locale.GERMAN).getTime());
		// A date without a time of day does not match the parse pattern, so the result is null.
		assertNull(Formater.parseDate("05.03.2020", Locale.GERMAN));
	}

	@Test
	public void timeDifferenceDoesNotDependOnTheZone() {
		TimeZone zone = TimeZone.getDefault();
		// 5400000 ms is 90 minutes, so "01:30:00" is expected; the zone is set to Berlin to show
		// that no zone offset is added. The old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			assertEquals("01:30:00", Formater.getInstance().formatTimeDifference(5400000L));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Marks column 1 as a date and column 2 as a number. The system property stays set for the
	 * rest of the JVM.
	 */
	private void describeDateAndNumberColumns() throws Exception {
		File description = tmp.newFile("formatdescription.xml");
		Files.write(description.toPath(), "<fields><field type='date' no='1'/><field type='number' no='2'/></fields>".getBytes(StandardCharsets.UTF_8));
		System.setProperty("addressconverter.formatdescription", description.toURI().toString());
	}
}
