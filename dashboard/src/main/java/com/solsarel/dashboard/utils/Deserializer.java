package com.solsarel.dashboard.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *         This class uses for convert the string into rows, where column names,
 *         variables and all values seperated by TIMDLM characters. The rows
 *         seperated by TIMDLM2.
 */
public class Deserializer {

	/**
	 * These markers must match the constants in Serializer exactly, or values and row boundaries
	 * will be misread.
	 */
	private static final String NULL = "TIMNULL";
	private static final String EMPTY = "TIMEMPTY";
	private static final String DELIM_2 = "TIMDLM2";
	private static final String DELIM_1 = "TIMDLM1";

	private Log logger = LogFactory.getLog(this.getClass());

	public Deserializer() {
	}

        /** Deserialization
        
        Есть строка и в ней данные сериализованные, используем для присвоения всем строкам значений из serialString сформированных как строк типа List<String> с разделителями DELIM_2 и DELIM_1.
        */
	public List<List<String>> deserialize(String serialString, boolean linebreak) {
		logger.info("Deserializer: start");
		List<List<String>> result = new ArrayList<List<String>>();
		// split takes a regex; the markers have no regex metacharacters, so they match literally.
		// Trailing empty pieces are dropped, so the final DELIM_2 adds no empty row.
		String[] segments = serialString.split(DELIM_2);
		List<String> columnNames = new ArrayList<String>();
		// The first segment is always taken as column names, even when the input holds nothing
		// else.
		String[] names = segments[0].split(DELIM_1);                    /**Формирование списка строк из элементов segments, с удалением разделителей*/
		for (String name : names) {
			columnNames.add(name);
		}
		result.add(columnNames);
		/**Конец первого действа*/
		if (segments.length > 1) {
			String[] types = segments[1].split(DELIM_1);  /**В types пишутся данные из segments*/
			List<String> typesList = new ArrayList<String>(); /**формирование списка*/
			for (String type : types) {
				typesList.add(type);
			}

			/**Конец второго действа*/

			for (int i = 2; i < segments.length; i++) {
				// Row width follows the column count, but only types.length cells are filled; if a
				// data row has fewer values than types, variables[j] throws
				// ArrayIndexOutOfBoundsException.
				String[] row = new String[columnNames.size()];  /**Здесь создаем массив размерности массива с names, то есть размерности списка*/
				String[] variables = segments[i].split(DELIM_1);
				for (int j = 0; j < types.length; j++) {
					// Types are matched by substring of the class name, so "java.lang.String" and
					// "java.sql.Timestamp" both match.
					if (types[j].contains("String")) {
						if (variables[j].equals(EMPTY)) {
							row[j] = "";
						} else if (variables[j].equals(NULL)) {
							row[j] = "null";
						} else {
							String pure = variables[j];
							if (linebreak) {
								// CRLF is replaced first so that each pair becomes one <br> rather
								// than two.
								row[j] = pure.replaceAll("\r\n", "<br>");
								row[j] = row[j].replaceAll("\n", "<br>");

							} else
								row[j] = pure;
						}

					} else if (types[j].contains("Timestamp")) {
						if (variables[j].equals(NULL))
							row[j] = "null";
						else {
							String date = variables[j];
							// Drops the fractional seconds; for example "2020-03-05 14:07:09.0"
							// becomes "2020-03-05 14:07:09".
							if (date.indexOf(".") != -1)
								date = date.substring(0, date.indexOf("."));
							date = formatDate(date);
							row[j] = date;
						}
					} else {
						row[j] = variables[j];
					}

				}
				List<String> list = new ArrayList<String>();  /**Здесь формируем список как row[j] и суем в List<List<String>> , то  есть это разметка по строкам.*/
				for (String elem : row) {
					list.add(elem);
				}
				result.add(list);
			}
			// The types row is placed at index 0, ahead of the names row, so the output order is
			// types, names, then data.
			if (typesList.size() > 0) {
				result.add(0, typesList);
			}
		}
		logger.info("Deserializer: end");
		return result;
	}

	/**
	 * Reorders "yyyy-MM-dd HH:mm:ss" to "dd.MM.yyyy HH:mm:ss"; for example "2020-03-05 14:07:09"
	 * becomes "05.03.2020 14:07:09". Input without a space or without two dashes throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String formatDate(String date) {
		String[] dateAndTime = date.split(" ");
		String[] dParts = dateAndTime[0].split("-");
		return dParts[2] + "." + dParts[1] + "." + dParts[0] + " "
				+ dateAndTime[1];
	}
}
