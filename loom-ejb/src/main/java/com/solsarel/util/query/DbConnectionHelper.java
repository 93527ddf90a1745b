/*
 * Opens a JDBC connection from a stored connection entity, choosing the handler by the entity's
 * runtime type. For JDBC entities, the user name, password and URL are first passed through
 * VariablesHelper with the current client. The driver class is then loaded, and DriverManager
 * connects. Failures are logged rather than thrown, so callers receive null and must check for it.
 */
package com.solsarel.util.query;

import com.solsarel.base.entities.DataSourceConnection;
import com.solsarel.base.entities.DbConnection;
import com.solsarel.base.entities.JdbcConnection;
import com.solsarel.identity.entities.Client;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.ExceptionLogHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbConnectionHelper {

	private Log logger = LogFactory.getLog(this.getClass());

	public static final Connection initDBConnection(final DbConnection dbConnectionGot, final Client currentClient) {
		// Checks whether the runtime class is the target class or a subclass of it, so subclasses of
		// JdbcConnection or DataSourceConnection are handled as well; other types fall through to null.
		if (JdbcConnection.class.isAssignableFrom(dbConnectionGot.getClass())) {
			return DbConnectionHelper.initJdbcDbConnection((JdbcConnection) dbConnectionGot, currentClient);
		} else if (DataSourceConnection.class.isAssignableFrom(dbConnectionGot.getClass())) {
			return DbConnectionHelper.initDataSourceConnection((DataSourceConnection) dbConnectionGot);
		}
		return null;
	}

	public static final Connection initJdbcDbConnection(JdbcConnection jdbcConnectionGot, Client currentClient) {

		// Empty defaults keep null out of the Properties below, which, being a Hashtable, rejects
		// null values.
		String dbUser = "";
		String dbPassword = "";
		String jdbcUrl = "";

		if (jdbcConnectionGot.getUserName() != null) {
			dbUser = VariablesHelper.replaceVariablesFromProperties(jdbcConnectionGot.getUserName(), currentClient);
		}

		if (jdbcConnectionGot.getPassword() != null) {
			dbPassword = VariablesHelper.replaceVariablesFromProperties(jdbcConnectionGot.getPassword(), currentClient);
		}

		if (jdbcConnectionGot.getJdbcUrl() != null) {
			jdbcUrl = VariablesHelper.replaceVariablesFromProperties(jdbcConnectionGot.getJdbcUrl(), currentClient);
		}

		Log logger = LogFactory.getLog(DbConnectionHelper.class);

		Connection connection = null;

		try {
			// Loading the driver class lets it register with DriverManager. If loading fails, for
			// example because the driver name is null, the error is only logged and the connection
			// attempt still runs.
			Class.forName(jdbcConnectionGot.getJdbcDriverName());
		} catch (Exception e) {
			logger.error("JDBC driver failed to load - " + e.toString());
			logger.error(ExceptionLogHelper.formatException(e), e);
		}

		try {

			Properties p = new Properties();
			p.put("user", dbUser);
			p.put("password", dbPassword);

			// Copies a charSet setting from the URL into the connection properties. For
			// 'jdbc:x:db;charSet=UTF-8', the part 'charSet=UTF-8' splits into a key and a value;
			// the key is trimmed and compared case-insensitively, and 'UTF-8' is stored. The split
			// limit of 2 keeps any further '=' in the value. The URL itself is passed on
			// unchanged.
			if (jdbcUrl.contains(";")) {
				for (String urlPart : jdbcUrl.split(";")) {
					String[] charSet = urlPart.split("=", 2);
					if (charSet.length == 2 && "charSet".equalsIgnoreCase(charSet[0].trim())) {
						p.put("charSet", charSet[1]);
					}
				}
			}

			connection = DriverManager.getConnection(jdbcUrl, p);
		} catch (SQLException e) {
			logger.error("JDBC connection failed to establish - " + e.toString());
			logger.error(ExceptionLogHelper.formatException(e), e);
		}

		return connection;

	}

	public static final Connection initDataSourceConnection(DataSourceConnection dsConnectionGot) {

		Connection connection = null;

		return connection;
	}

}
