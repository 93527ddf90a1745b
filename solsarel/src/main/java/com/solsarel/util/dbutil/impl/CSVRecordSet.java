package com.solsarel.util.dbutil.impl;

import com.solsarel.util.dbutil.Record;
import com.solsarel.util.dbutil.RecordSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

/**
 * RecordSet(only in the RAM memory) from a BufferedReader of a CSV file/Cursor<br>
 * like a short cache used for the Excel CSV file<br>
 * 
 */
public class CSVRecordSet implements RecordSet{
	public static String strSeparator = ";";
	public static String strConCutSign = "\"";
	protected String[] strFieldNames = new String[0];
	private Collection<Record> colRecord = new Vector<Record>();
	
	/**
	 * get recordSet<br>
	 * readCSVRecordSet from bufferedReader<br>
	 * @param readerGot where from the cursor is read out
	 * @throws IOException if any I/O Exception occurs
	 */
	public CSVRecordSet(BufferedReader readerGot) throws IOException {
		//first Line is for Names
		String strLine = readerGot.readLine();
		// The header is parsed before any data line, because each CSVRecord reads the field names
		// while it is being built.
		setFieldNames(strLine);
		// The loop ends at the first null line, so empty input leaves no field names and no
		// records.
		while (strLine!=null){
			strLine = readerGot.readLine();
			// This check keeps the null line at end of stream from becoming a record.
			if (strLine!=null){
				Record record = new CSVRecord(strLine,this);
				colRecord.add(record);
			}
		}
	}
	
	/**
	 * splits the header line into the field names
	 * @param strHeaderLinGot header line, may be null for empty input
	 */
	private void setFieldNames(String strHeaderLinGot) {
		if (strHeaderLinGot != null) {
			// Uses the shared static separator, so changing strSeparator affects both header and
			// data parsing.
			strFieldNames = strHeaderLinGot.split(strSeparator);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.RecordSet#getRecord(java.lang.Long)
	 */
	public Record getRecord(Long lRecordNumberGot) {
		// The Long is narrowed to a zero-based int index; an index out of range throws from
		// Vector.get.
		return ((Vector<Record>)colRecord).get(lRecordNumberGot.intValue());
	}

	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.RecordSet#getRecords()
	 */
	public Collection<Record> getRecords() {
		return colRecord;
	}
}
