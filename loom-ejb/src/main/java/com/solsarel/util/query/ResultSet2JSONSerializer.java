/*
 * Converts a JDBC result set into a chart-style JSON object. Column metadata is read first,
 * creating one empty dataset for each column from the second onward. Each row then adds its first
 * column to the labels array and every later column to that column's dataset. The result set is
 * read to its end. On a SQLException, the stack trace is printed and the partly filled object is
 * returned.
 */
package com.solsarel.util.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This object serializes ResultSet into JSON object in following structure:
 * {
 *   "datasets":[
 *       {"label":"..."
 *       ,"data":["...","...",...]},
 *       {"label":"...","data":["...","...",...]},
 *       {"label":"...","data":["...","...",...]},
 *       
 *       ...
 *       
 *       {"label":"...","data":["...","...",...]},
 *       
 *   ],
 *   "labels":["...","...",...]
 * }
 *   
 * The first column supplies the labels, every further column one dataset.
 */


public class ResultSet2JSONSerializer {

	public final static String DATASETS = "datasets" ;
	public final static String LABELS = "labels" ;
	public final static String DATA = "data" ;
	public final static String LABEL = "label" ;
	
	
	
	private static Log logger = LogFactory.getLog(ResultSet2JSONSerializer.class);
	
	
	public static JSONObject serializeToJSON(ResultSet rs) {
		
		logger.debug("Serializer: start");
		
		JSONObject rootData = new JSONObject();	
		int rowsCount = 0;
		
		try
		{
						
			JSONArray datasets = new JSONArray(); 
			
			ResultSetMetaData metaData = rs.getMetaData();
			
			// prepare headers and data structure
			
			for(int i=2; i<=metaData.getColumnCount(); i++){
			
				JSONObject dataset = new JSONObject();
				// getColumnLabel gives the column's SQL alias when one is set and its name
				// otherwise; surrounding spaces are trimmed.
				dataset.put(ResultSet2JSONSerializer.LABEL, metaData.getColumnLabel(i).trim());
				dataset.put(ResultSet2JSONSerializer.DATA, new JSONArray());
				datasets.put(dataset);
				
			}

	        rootData.put(ResultSet2JSONSerializer.DATASETS, datasets);
	        
	        
	        JSONArray labels = new JSONArray();
	        
	        rootData.put(ResultSet2JSONSerializer.LABELS, labels);
	        
	        
	        // fill data structure
	        
			int colCount = metaData.getColumnCount();
			while ( rs.next() ) 
			{
				for ( int i=1 ; i<=colCount ; i++) 				
				{
				 
					if(i==1){
						
						labels.put(rs.getObject(i));
						
					}else{
						
						// Column i maps to dataset i-2. With columns month, sales and cost, the
						// row (Jan, 5, 3) adds Jan to the labels, 5 to the sales data and 3 to the
						// cost data.
						JSONObject dataset = (JSONObject)datasets.get(i-2);
						JSONArray data = (JSONArray)dataset.get(ResultSet2JSONSerializer.DATA);
												
						data.put(rs.getObject(i));
						
					}
					
				 
				}
				rowsCount++;
			}
		}
		catch ( SQLException e ) 
		{
			e.printStackTrace();
		}
		
		// rowsCount counts only rows that were read completely, so after an error it shows how far
		// reading got.
		logger.info("Serializer: finish, " + rowsCount +" data rows.");
		
		return rootData ;
	}

}
