package com.solsarel.dashboard.utils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *         This class uses for serialize a ResultSet to a string. Where columns
 *         and values are separated by delimiter constants. Also null values and
 *         empty string values are represented by some constants.
 */
public class Serializer {
	private static final String NULL = "TIMNULL";
	private static final String EMPTY = "TIMEMPTY";
	private static final String DELIM_1 = "TIMDLM1";
	private static final String DELIM_2 = "TIMDLM2";
	/**
	 * The delimiter and marker values must stay identical to those in Deserializer.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	public Serializer() {
	}

        /**Сериализация ResultSet в строку, функция serialize(ResultSet) */
	public String serialize(ResultSet rs) throws SQLException, IOException {
		logger.debug("Serializer: start");
		StringBuilder result = new StringBuilder();
		// The class-name row is written only when the first data row is read, so an empty result
		// set never produces a types row.
		boolean firstRun = true;
		ResultSetMetaData metaData = rs.getMetaData();
		List<String> titles = new ArrayList<String>();     /**Создаем список колонок как String */ 
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			titles.add(metaData.getColumnLabel(i).trim());  /**Записываем в список colum имена */
		}
		logger.debug("Serializer: MetaData size " + titles.size());
		logger.debug("Serializer: MetaData is " + titles);
		// Row format: names joined by DELIM_1, with DELIM_2 ending the row, for example
		// "aTIMDLM1bTIMDLM2".
		if (titles.size() > 0){
			for (int i = 0; i < titles.size() - 1; i++) {
				result.append(titles.get(i));     /**Пишем в результат данные из titles , прикручиваем разделитель и другое*/
				result.append(DELIM_1);
			}
			result.append(titles.get(titles.size() - 1)); /** Вот тут видимо вторая строка начинается*/
			result.append(DELIM_2);
		} else {
			logger.debug("No titles set in ResultSetMetaData");
		}
		int rowsCount = 0;
		        
		while (rs.next()) {
			if (firstRun) {
				// JDBC columns are 1-based; the last column is written separately so that it ends
				// with DELIM_2 instead of DELIM_1.
				for (int i = 1; i < titles.size(); i++) {
					result.append(rs.getMetaData().getColumnClassName(i));
					result.append(DELIM_1);
				}

				result.append(rs.getMetaData().getColumnClassName(
						titles.size()));
				result.append(DELIM_2);
				firstRun = false;
			}

			for (int i = 1; i < titles.size(); i++) {
				// Null and empty string get marker values; otherwise an empty value would vanish
				// in the split and shift the later columns.
				if (rs.getObject(i) == null) {
					result.append(NULL);
				} else if (rs.getObject(i).equals("")){
					result.append(EMPTY);
				} else {
					// Values are written with toString. A value that itself contains a delimiter
					// string will break deserialization.
					result.append(rs.getObject(i)); /**пИШЕМ, добавляем к уже имеющейся сроке*/
				}
				result.append(DELIM_1);
			}
			/**

			Первая строка - имена колонок, вторая - классы колонок,
			далее строки данных; последняя колонка строки завершается DELIM_2
			
			*/
			if (rs.getObject(titles.size()) == null) {
				result.append(NULL);
			} else if (rs.getObject(titles.size()).equals("")){
				result.append(EMPTY);
			} else {
				result.append(rs.getObject(titles.size()));
			}
			result.append(DELIM_2);
			rowsCount++;
		}
		logger.info("Serializer: finish, " + rowsCount + " data rows.");
		// With no rows, a line of "Undefined" cells takes the place of the types row, so
		// Deserializer still finds a second segment.
		if (rowsCount == 0) {
			for (int i = 0; i < titles.size() - 1; i++) {
				result.append("Undefined");
				result.append(DELIM_1);
			}
			result.append("Undefined");
			result.append(DELIM_2);
		}
		return result.toString();
	}
}
