/*
 * Runs one configured SQL statement against an Oracle, MySQL or SQL Server database over JDBC and
 * records the outcome in process variables. Connection settings, credentials, the statement and
 * the response variable name first go through VariablesHelper placeholder replacement. A blank
 * connectionString is then built from host, port and database for the chosen engine. Statements
 * starting with select return their rows as a JSON array of column-name objects; other statements
 * return the update count as text. A SYS.<action name>_status variable is set to success or error,
 * and a faultTolerance of 0 rethrows failures instead.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.util.VariablesHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class RunSqlScriptHandler implements ActionHandler {

	/** serial UID */
	private static final long serialVersionUID = 1100127056488477723L;

	/** logger */
	private Log logger = LogFactory.getLog(this.getClass());

	/** The DB Engine: oracle, mysql, mssql */
	private String databaseEngine = "oracle";

	/** URl - leave blank and use host and database */
	private String connectionString;

	/** host of Database */
	private String host;

	/** port (if is not default port) */
	private String port;

	/** database name */
	private String database;

	/** username for login */
	private String user;

	/** password for login */
	private String pass;

	/** SQL statement to execute */
	private String query;

	/** response variable to write response */
	private String responseVariable;

	/** 0: exceptions are rethrown, otherwise the status variable is set to error */
	private int faultTolerance = 1;

	@SuppressWarnings("unused")
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		// For example, an action named loadData writes its status to SYS.loadData_status.
		String resultErrorVariable = "SYS." + executionContext.getAction().getName() + "_status";

		// check all variables
		if (query == null) {
			logger.error("no query given - nothing to do");
			return;
		}

		// fill Variables map
		Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(executionContext);

		// fill all arguments
		databaseEngine = VariablesHelper.replaceVariablesFromProperties(databaseEngine, variablesMap, executionContext);

		// The replaced values are written back into the fields, so they overwrite the configured
		// templates on this handler instance.
		connectionString = VariablesHelper.replaceVariablesFromProperties(connectionString, variablesMap,
				executionContext);

		host = VariablesHelper.replaceVariablesFromProperties(host, variablesMap, executionContext);

		port = VariablesHelper.replaceVariablesFromProperties(port, variablesMap, executionContext);
		// The colon is added only for a non-blank port, e.g. host db1 and port 1521 give db1:1521,
		// while an empty port leaves the host followed directly by the separator.
		if (StringUtils.isNotBlank(port)) {
			port = ":" + port;
		}

		database = VariablesHelper.replaceVariablesFromProperties(database, variablesMap, executionContext);

		// try to get connection
		String driver = null;
		
		// Any engine other than these three names leaves driver null, so no statement runs and no
		// variable is set.
		switch (databaseEngine.toLowerCase()) {
        	case "mysql":
        		if (StringUtils.isBlank(connectionString)) {
        			connectionString = "jdbc:mysql://" + host + port + "/" + database;
        		}
        		driver = "com.mysql.jdbc.Driver";
        		break;
        	case "oracle":
        		if (StringUtils.isBlank(connectionString)) {
        			// For example, host db1, port 1521 and database sales give
        			// jdbc:oracle:thin:@db1:1521:sales.
        			connectionString = "jdbc:oracle:thin:@" + host + port + ":" + database;
        		}
        		driver = "oracle.jdbc.driver.OracleDriver";
        		break;
        	case "mssql":
        		if (StringUtils.isBlank(connectionString)) {
        			connectionString = "jdbc:sqlserver://" + host + port + ";DatabaseName=" + database;
        		}
        		driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        		break;
		}
		
		if(driver != null){
			String response = "";
			Connection conn = null;
			Statement statement = null;
			try {

				// Loads the driver class so DriverManager can find it; a missing driver is handled
				// like any other failure below.
				Class.forName(driver);

				user = VariablesHelper.replaceVariablesFromProperties(user, variablesMap, executionContext);

				pass = VariablesHelper.replaceVariablesFromProperties(pass, variablesMap, executionContext);

				logger.info(connectionString);
				conn = DriverManager.getConnection(connectionString, user, pass);

				statement = conn.createStatement();

				logger.debug("Query orginial:  " + query);
				// This local query shadows the field, so the configured statement template stays
				// unchanged across executions, unlike the connection fields.
				String query = VariablesHelper.replaceVariablesFromProperties(this.query, variablesMap, executionContext);
				query = query.trim();
				logger.debug("Query with replaced Variables: " + query);

				// Only a leading select, case-insensitive after trimming, is run as a query;
				// anything else goes to executeUpdate.
				if(query.toLowerCase().startsWith("select")){
					// select query with json format output
					ResultSet rs = null;
					
					rs = statement.executeQuery(query);
					
					JSONArray json = new JSONArray();
					ResultSetMetaData rsmd = rs.getMetaData();
					int numColumns = rsmd.getColumnCount();
					while(rs.next()){
						JSONObject obj = new JSONObject();
						// JDBC columns are 1-based, hence 1 to numColumns inclusive. Each value is
						// read with a getter chosen by its SQL type, and getObject covers the
						// rest. org.json drops keys whose value is null, so NULL strings or dates
						// are left out, while the numeric getters yield 0.
						for (int i=1; i<numColumns+1; i++) {
							String column_name = rsmd.getColumnName(i);
							
							switch( rsmd.getColumnType(i) ) {
								case Types.ARRAY:
									obj.put(column_name, rs.getArray(column_name));
									break;
								case Types.BIGINT:
									obj.put(column_name, rs.getInt(column_name));
									break;
								case Types.BOOLEAN:
									obj.put(column_name, rs.getBoolean(column_name));
									break;
								case Types.BLOB:
									obj.put(column_name, rs.getBlob(column_name));
									break;
								case Types.DOUBLE:
									obj.put(column_name, rs.getDouble(column_name)); 
									break;
								case Types.FLOAT:
									obj.put(column_name, rs.getFloat(column_name));
									break;
								case Types.INTEGER:
									obj.put(column_name, rs.getInt(column_name));
									break;
								case Types.NVARCHAR:
									obj.put(column_name, rs.getNString(column_name));
									break;
								case Types.VARCHAR:
									obj.put(column_name, rs.getString(column_name));
									break;
								case Types.TINYINT:
									obj.put(column_name, rs.getInt(column_name));
									break;
								case Types.SMALLINT:
									obj.put(column_name, rs.getInt(column_name));
									break;
								case Types.DATE:
									obj.put(column_name, rs.getDate(column_name));
									break;
								case Types.TIMESTAMP:
									obj.put(column_name, rs.getTimestamp(column_name));   
									break;
								default:
									obj.put(column_name, rs.getObject(column_name));
									break;
							}
										
						}
						
						
						
						json.put(obj);
					}
					
					
					// For example, two rows give a text like [{"ID":1},{"ID":2}].
					response = json.toString();
				} else {
					// update, insert, delete, alter table
					response += statement.executeUpdate(query);
				}

				executionContext.getContextInstance().setVariable(resultErrorVariable, "success" );
			} catch (Exception e) {
				if (MalformedURLException.class.isAssignableFrom(e.getClass())) {
					logger.info("Fehler beim Verbindungsaufbau ", e);
				} else if (IOException.class.isAssignableFrom(e.getClass())) {
					logger.info("Fehler beim Verbindungsaufbau ", e);
				}

				// Every failure produces this response text, whatever its cause.
				response = "Fehler beim Verbindungsaufbau\n\n " + e.getMessage();

				// With faultTolerance 0 the exception propagates after the finally block has
				// closed the resources, and neither the error status nor the response variable is
				// written.
				if (faultTolerance == 0) {
					// all Exceptions are forwarded
					throw e;
				}
	
				logger.info("created status Variable: " +resultErrorVariable);
				executionContext.getContextInstance().setVariable(resultErrorVariable,"error" );
			} finally {
				// Close failures are only logged, so they do not replace the result or the
				// original exception.
				if (statement != null) {
					try {
						statement.close();
					} catch (Exception ex) {
						logger.debug("could not close statement", ex);
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception ex) {
						logger.debug("could not close connection", ex);
					}
				}
			}
	
			// The response variable name can itself contain placeholders and is resolved here; it
			// is set after both a success and a tolerated failure.
			if (StringUtils.isNotBlank(responseVariable)) {
				executionContext.getContextInstance().setVariable(
						VariablesHelper.replaceVariablesFromProperties(responseVariable, variablesMap, executionContext),
						response);
			}
	
			logger.info("Result of database operation: " + response);
		}
		

	}
}
