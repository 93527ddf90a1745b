/*
 * Reads, checks and writes semicolon-separated tables held as lists or arrays of string cells.
 * readCsv turns each line of a file into one row of trimmed cells. validateCsv checks that such a
 * table is rectangular and has a non-blank first cell. writeCSV writes a string matrix to a new
 * file in the server temp directory and returns that file's path.
 */
package com.solsarel.util;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class CSVHelper {

	/** Validates a CSV table: all rows must have as many columns as the first one **/
	
	public static boolean validateCsv(List<List<String>> table) {
		if (table == null) {
			return false;
		}
		// An empty table, or one whose first cell is blank, counts as invalid; for rows of sizes
		// 3, 3 and 2 the loop finds the mismatch and the method returns false.
		if (table.size()>=1&&StringUtils.isNotBlank(table.get(0).get(0))){
			boolean valid = true;
			if(valid){
		    	for (int i = 1; i < table.size(); i++) {
		    		List<String> row = table.get(i);
		    		if (row.size() != table.get(0).size()) {
		    			valid = false;
		    		}
		    	}
		    }
			return valid;
		}
		return false;
    }
	
	/** Reads a CSV file (.csv) **/
	
	public static List<List<String>> readCsv(String filePath, String encodingMode) throws Exception{
		// A limit of -1 turns the row-count check off.
		return readCsv(filePath, encodingMode, -1);
	}
	
	public static List<List<String>> readCsv(String filePath, String encodingMode, int maxSize) throws Exception{
		List<List<String>> result = new ArrayList<List<String>>();
		String encoding = StringUtils.isEmpty(encodingMode)?"UTF-8":encodingMode;
		Scanner scanner = new Scanner(new FileInputStream(filePath), encoding);
		scanner.useLocale(new Locale("de","DE"));
		Matcher matcher;
		String row;
		List<String> items;
		// Three alternatives: a quoted cell followed by optional spaces and a semicolon, a quoted
		// cell that may hold doubled quotes, or an unquoted cell. For "b""c"; the second
		// alternative captures b""c, which becomes b"c below.
		String regex = "\"([^\"]*)\"\\s*;|\"([^;]*)\";|\\s*([^;\"]*);";
		Pattern pattern = Pattern.compile(regex);
		int rowCount = 0;
		while(scanner.hasNextLine()){
			// The check runs before each line is read, so exactly maxSize lines are accepted and
			// only a further line throws.
			if (maxSize>-1 && rowCount>=maxSize){
				scanner.close();
				throw new GenericException("CSV exceeded Row Limit of "+maxSize);
			}
			rowCount++;
			row = scanner.nextLine();
			// The appended semicolon ends the last cell so the pattern matches it too; an empty
			// line yields one empty cell.
			row = row+";";
			matcher =pattern.matcher(row); 
			items = new ArrayList<String>();
			while(matcher.find()){
				for (int i = 1; i<=matcher.groupCount(); i++){ // ignore group 0
					// The alternatives exclude each other, so one group per match is non-null and
					// each match adds one cell.
					if (matcher.group(i) !=null){
						String singleMatch = matcher.group(i).trim();
						singleMatch = singleMatch.replace("\"\"", "\"");
						items.add(singleMatch);
					}
				}
			}
			result.add(items);
		}
		scanner.close();
		return result;
	}
	
	/** Writes a CSV file (.csv) **/
	
	public static String writeCSV(String[][] table, String encodingMode, IdentityManager identityManager, Log loggerGot) {
		int rows = table.length;
		// The column count comes from the first row, so every row needs at least that many cells.
		int columns = table[0].length;
		PrintWriter pw = null;
		String filePath = System.getProperty("jboss.server.temp.dir") + File.separator + System.currentTimeMillis() + "-export.csv";
		try {
			String encoding = StringUtils.isEmpty(encodingMode)?"UTF-8":encodingMode;
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(filePath)), encoding));
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuilder sbLine;
	    for (int i=0; i<rows; i++) {
	    	sbLine = new StringBuilder();
	        for (int j=0; j<columns; j++) {
	        	String str = table[i][j];
	        	if (str!=null){
	        		str = str.replace("\"", "\"\"");
	        		// Each non-null cell is quoted, with inner quotes doubled and a tab before the
	        		// closing quote; a null cell adds only the separator.
	        		str = "\"" + str + "\t\"" + ";";
	        		sbLine.append(str);
	        	}else{
	        		sbLine.append(";");
	        	}
	        }
	        // Drops the trailing separator, so cells a, null, b give "a\t";;"b\t". A line that is
	        // just ";" (one null column) keeps it.
	        if (sbLine.length()>1){
	        	sbLine = sbLine.delete( sbLine.length()-1, sbLine.length() );	
	        }
	        pw.println(sbLine.toString());   
	    }
	    pw.close();
	    loggerGot.info("Export from "+identityManager.getCurrentClient().getName()+" done");
		return filePath;
  }
}
