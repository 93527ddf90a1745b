/*
 * Runs named SQL queries that are stored as JPA entities for each client, and serves them as a
 * SOAP web service. Each run takes a JDBC connection from the query's own DbConnection, or from
 * the portal data source if it has none. It then prepares the stored text with the current client
 * and user ids filled in and returns the rows as JSON, as key/value options or as property maps.
 * runQuery records the statement and connection in a DelayedCloseables holder, so the caller can
 * read the open ResultSet first and then close all three through disposeCloseables. Query text
 * that contains update or insert and names no portal table runs as an update and reports the
 * number of modified rows.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.DbConnectionManager;
import com.solsarel.base.entities.DbConnection;
import com.solsarel.base.entities.DbQuery;
import com.solsarel.base.entities.SelectOptionBean;
import com.solsarel.bpm.beans.impl.JBossLoginContextFactory;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.util.query.DbConnectionHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.query.ResultSet2JSONSerializer;
import com.solsarel.util.webservice.WSEntity;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.json.JSONArray;
import org.json.JSONObject;

@WebService(name = "DbConnectionManager", targetNamespace = "http://www.vendor.example/DbConnectionManager", portName = "DbConnectionManagerSOAP")
@Stateless
@SecurityDomain(value = "loom")
@Interceptors( { UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class DbConnectionManagerImpl implements DbConnectionManager {

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Resource
	private SessionContext sessionContext;
	
	@Resource
	private WebServiceContext wsContext;

	private Log logger = LogFactory.getLog(getClass());
	
	@EJB
	private IdentityManager identityManager;
	
	
	
	// Calls made through this injected reference go through the container rather than being plain
	// Java calls, so container security and interceptors apply to the call made inside
	// Subject.doAs in getResultSetAsWsEntityTestMode.
	@EJB
	private DbConnectionManager self;
	
	// Portal database: it serves queries that have no DbConnection of their own, and
	// containsTimTables reads its table list.
	@Resource(mappedName="java:/doorisPortalDB")
	private DataSource datasource;

	@Override
	@WebMethod
	public List<DbQuery> getQueries() {
		String strQuery = "select q from " + DbQuery.class.getName() + " q";
		
		Query query = QueryHelper.createQuery(strQuery, this);

		List<DbQuery> queries = query.getResultList();

		return queries;
	}

	@Override
	@WebMethod
	public DbQuery getQueryByName(String strQueryNameGot) {
		DbQuery dbQuery = null;
		String queryString = "SELECT q from " + DbQuery.class.getSimpleName() + " q WHERE q.name = :qname";
		// Callers without the super role see only their own client's queries, while super can
		// match a query of any client. The clause and its parameter sit under the same check, so
		// they are always added together.
		if(!sessionContext.isCallerInRole("super")) {
			queryString += " AND q.client.id = :clientId ";
		}
		Query query = entityManager.createQuery(queryString);
		query.setParameter("qname", strQueryNameGot);
		if(!sessionContext.isCallerInRole("super")) {
			query.setParameter("clientId", identityManager.getCurrentClient().getId());
		}
		// getSingleResult throws when no row or more than one row matches. Both cases are only
		// logged and give null, so each caller has to handle a null query.
		try {
			dbQuery = (DbQuery) query.getSingleResult();
		} catch (Exception e) {
			logger.warn(e);
		}
		return dbQuery;
	}
	
	
	@WebMethod
	public String getResultSetAsJson(String queryName) throws SQLException, IOException {
		DelayedCloseables dc = new DelayedCloseables();
		ResultSet rs = runQuery(getQueryByName(queryName), dc);
		// The result set must still be open while it is serialized, which is why dc keeps the
		// statement and connection until disposeCloseables runs after the JSON is built.
		JSONObject rootData = ResultSet2JSONSerializer.serializeToJSON(rs);		
		JSONArray datasets = (JSONArray) rootData.get("datasets");
		// Each element of the datasets array is treated as a JSONObject and gets fill=false and a
		// fixed borderColor before the JSON text is returned.
		if(datasets != null) {
			datasets.forEach(t -> {
				((JSONObject)t).put("fill", false);
				((JSONObject)t).put("borderColor", "#4bc0c0");
			});
		}
		disposeCloseables(rs, dc);
		return rootData.toString();
	}
	
	// Closes the result set, then the statement, then the connection, each in its own try, so a
	// failure on one is only logged and does not stop the others. A null rs throws inside the
	// first try, is logged, and the finally block still closes what dc holds.
	private void disposeCloseables(ResultSet rs, DelayedCloseables dc) {
		try{
			rs.close();
		}
		catch(Exception e) {
			logger.warn(e);
		}
		finally {
			try{
				if(dc.getPreparedStatement() != null){
					dc.getPreparedStatement().close();
				}
			}
			catch(SQLException e){
				logger.warn(e);
			}
			try{
				if(dc.getConnection() != null){
					dc.getConnection().close();
				}
			}
			catch(SQLException e){
				logger.warn(e);
			}
		}
	}

	private ResultSet runQuery(DbQuery dbQueryGot, DelayedCloseables dc) throws SQLException {
		ResultSet rs = null;
		// A query with its own DbConnection gets a connection built by DbConnectionHelper for the
		// current client; otherwise a connection comes from the portal data source.
		if (dbQueryGot.getDbConnection() != null) {
			Connection connection = DbConnectionHelper.initDBConnection(dbQueryGot.getDbConnection(), identityManager.getCurrentClient());
			rs = runQuery(connection, dbQueryGot, dc);
		} else {
			// The statement and connection are recorded in the DelayedCloseables, so
			// disposeCloseables closes them together with the result set.
			rs = runQuery(datasource.getConnection(), dbQueryGot, dc);
		}
		return rs;
	}

	// When dc is null nothing is recorded, and the caller has to close the statement and
	// connection some other way.
	private ResultSet runQuery(Connection con, DbQuery dbQueryGot, DelayedCloseables dc) {
		ResultSet res = null;
		try {
			PreparedStatement ps = buildPreaparedStatement(con, dbQueryGot);
			// The holder is filled before executeQuery, so a caller's finally can close the
			// statement and connection even when execution fails.
			if(dc != null) {
				dc.setPreparedStatement(ps);
				dc.setConnection(con);
			}
			res = ps.executeQuery();
		} catch (SQLException e) {
			// Checked SQLExceptions become an unchecked GenericException that carries only the
			// message text.
			throw new GenericException("Error during SQL-execution: " + e.getMessage());
		} 
		return res;
	}
	
	// Unlike the read path, this method closes its own statement and connection in finally and
	// returns the update count from executeUpdate. Close failures are only logged.
	private int runDMLQuery(Connection con, DbQuery dbQueryGot) {
		int res = 0;
		PreparedStatement ps = null; 
		try {
			ps = buildPreaparedStatement(con, dbQueryGot);
			res =  ps.executeUpdate();
		} catch (SQLException e) {
			throw new GenericException("Error during SQL-execution: " + e.getMessage());
		} finally {
			try {
				if(ps != null){
					ps.close();
				}
				con.close();
			} catch (Exception e) {
				logger.warn("Failed to close connection");
			}
		}
		return res;
	}
	
	
	// Two placeholders are replaced as text before the statement is prepared. For example, "where
	// client_id = ${SYS.CURRENT_CLIENT}" with current client id 7 becomes "where client_id = 7".
	// Values from the parameter string are then bound to the '?' markers by position.
	private PreparedStatement buildPreaparedStatement(Connection con, DbQuery dbQueryGot) throws SQLException{
		String queryStr = dbQueryGot.getQueryString();
		String clientId = String.valueOf(identityManager.getCurrentClient().getId());
		String userId = String.valueOf(identityManager.getCurrentUser().getId());
		queryStr = queryStr.replaceAll("\\$\\{SYS.CURRENT_CLIENT\\}", clientId);
		queryStr = queryStr.replaceAll("\\$\\{SYS.CURRENT_USER\\}", userId);
		PreparedStatement ps = con.prepareStatement(queryStr);
		String queryParams = dbQueryGot.getQueryParamString();
		if (queryParams != null && !"".equalsIgnoreCase(queryParams)) { //fill params
			// The parameter string is split on every comma, with no escaping, and the values are
			// bound as strings in order. For example, "a,b" binds marker 1 to "a" and marker 2 to
			// "b".
			String[] params = dbQueryGot.getQueryParamString().split(",");
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					try {
						ps.setString(i + 1, params[i]);
					} catch (SQLException e) {
						// A value with no matching marker makes setString fail. This is logged at
						// info level and the value is skipped, so extra values do no harm.
						logger.info("SQLException param: " + i + " value: " + params[i] + " not found in query");
					}
				}
			}
		}
		return ps;
	}

	@Override
	@WebMethod
	public List<SelectOptionBean> getSelectOptionsByQuery(String strQueryNameGot, String strParameterGot) {
		DbQuery dbQuery = null;
		try {
			dbQuery = getQueryByName(strQueryNameGot);
			if(dbQuery == null) throw new NullPointerException(); //caught within next catch
		} catch (RuntimeException e) {
			// Any RuntimeException from the lookup, including the deliberate one for a null
			// result, ends up as the same "no query named" LoomException.
			throw new LoomException("There is no query named: " + strQueryNameGot);
		}
		if (strParameterGot != null && !"".equalsIgnoreCase(strParameterGot)) {
			// The given parameter string replaces the stored one on the detached entity.
			entityManager.detach(dbQuery);
			dbQuery.setQueryParamString(strParameterGot);
		}
		List<SelectOptionBean> entities = new ArrayList<SelectOptionBean>();
		DelayedCloseables dc = new DelayedCloseables(); 
		ResultSet rs = null;
		try {
			rs = runQuery(dbQuery, dc);
			// Only the first two columns are read: column 1 is the key and column 2 the value.
			// Both must be non-null, because toString is called on each.
			while (rs.next()) {
				SelectOptionBean selectOption = new SelectOptionBean();
				selectOption.setKey(rs.getObject(1).toString());
				selectOption.setValue(rs.getObject(2).toString());
				entities.add(selectOption);
			}
		} catch (SQLException e) {
			// On an SQL error the options read so far are returned. The finally block runs before
			// that return, so the resources are still closed.
			logger.warn("Error during SQL-execution " + e.toString(), e);
			return entities;
		} finally {
			disposeCloseables(rs, dc);
		}
		return entities;
	}

	@WebMethod
	@RolesAllowed ("super")
	public List<WSEntity> getResultSetAsWsEntityTestMode(final String strQueryNameGot, final String strParameterGot) {
		List<WSEntity> res = null;
		LoginContext loginContext = null;
		try {
			DbQuery dbQuery = getQueryByName(strQueryNameGot);
			if(dbQuery == null) {
				throw new GenericException("no query found with name: " + strQueryNameGot + " in tenant " + identityManager.getCurrentClient().getName());
			}
			loginContext = JBossLoginContextFactory.createLoginContext(dbQuery.getClient().getName() + "/" + SystemManagerImpl.DEFAULT_TIMER_USER, DefaultConfiguration.getPropertyValue("timer-user-password"));
			loginContext.login(); 
			res = Subject.doAs(loginContext.getSubject(), new PrivilegedAction<List<WSEntity>>() {
		        @Override
		        public List<WSEntity> run() {
		        	return self.getResultSetAsWsEntity(strQueryNameGot, strParameterGot);
		        }
		    });
		} catch (LoginException e1) {
			e1.printStackTrace();
		} finally {
			if (loginContext != null) {
                try {
					loginContext.logout();
				} catch (LoginException e) {
					e.printStackTrace();
				}
            }
		}
		return res;
	}
	
	@Override
	@WebMethod
	public List<WSEntity> getResultSetAsWsEntity(String strQueryNameGot, String strParameterGot) {
		DbQuery dbQuery = getQueryByName(strQueryNameGot);
		if(dbQuery == null) {
			throw new GenericException("no query found with name: " + strQueryNameGot + " in tenant " + identityManager.getCurrentClient().getName());
		}
		if (strParameterGot != null && !"".equalsIgnoreCase(strParameterGot)) {
			dbQuery.setQueryParamString(strParameterGot);
		}

		List<WSEntity> wsEntities = new ArrayList<WSEntity>();
		// Text with update or insert that names no portal table runs on the query's own
		// connection. The result is a single entity whose "Modified" property holds the affected
		// row count; every other query is read row by row.
		if(isDMLQueryOnExternalDS(dbQuery)) {
			Connection connection = DbConnectionHelper.initDBConnection(dbQuery.getDbConnection(), identityManager.getCurrentClient());
			int cnt = runDMLQuery(connection, dbQuery); 
			WSEntity wsEntity = new WSEntity();
			wsEntity.addPropertie("Modified", cnt);
			wsEntities.add(wsEntity);
		}
		else {
			DelayedCloseables dc = new DelayedCloseables();
			ResultSet rs = null;
			try {
				rs = runQuery(dbQuery, dc);
				 // Each row becomes one WSEntity with a property per column, keyed by the column
				 // label. Null, empty or whitespace-only values become "", so a row (id=5,
				 // name=null) gives {id:"5", name:""}.
				 ResultSetMetaData rsmd = rs.getMetaData();
					while (rs.next()) {
						WSEntity wsEntity = new WSEntity();
						int columnCount = rs.getMetaData().getColumnCount();
						for (int i = 1;i<=columnCount;i++) { // Start at 1
							String label = rsmd.getColumnLabel(i);
							String content = rs.getString(i);
							if(StringUtils.isBlank(content)){
								content = "";
							}
							wsEntity.addPropertie(label, content);
						}
						wsEntities.add(wsEntity);
					}
			} catch (SQLException e) {
				// An SQL error is logged and the entities collected so far are returned; the
				// finally block still releases the resources.
				logger.warn("Error during SQL-execution " + e.toString());
				e.printStackTrace();
			} finally {
				disposeCloseables(rs, dc);
			}
		}
		return wsEntities;
	}
	
	private boolean isDMLQueryOnExternalDS(DbQuery dbQuery) {
		return containsInsertOrUpdate(dbQuery.getQueryString()) && !containsTimTables(dbQuery.getQueryString());
	}

	// Lists every table in the portal database and checks whether the lower-cased query text
	// contains any table name as a substring, stopping at the first hit. Because it is a substring
	// test, a table named "user" also matches "username". When no connection can be had, the query
	// is counted as touching portal tables.
	private boolean containsTimTables(String queryString) {
		boolean res = false;
		try (Connection con = datasource.getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			ResultSet rs = md.getTables(null, null, "%", null);
			while (rs.next() && !res) {
				String tName = rs.getString(3);
				if (queryString.toLowerCase().contains(tName.toLowerCase())) {
					res = true;
				}
			}
		} catch (SQLException e) {
			res = true; //no connection, so assume the tables belong to the portal database
		}
		return res;
	}

	// (?is) makes the match case-insensitive and lets . span line breaks, so "UPDATE t\nSET x=1"
	// matches. "updated_at" does not, because there is no word boundary after "update".
	private boolean containsInsertOrUpdate(String queryString) {
		// Whole-word test, so any occurrence of these words in the query text counts,
		// including inside literals.
		return queryString.matches("(?is).*\\b(update|insert)\\b.*");
	}

	@Override
	@WebMethod
	@RolesAllowed("super")
	public List<DbQuery> getAllQueries() {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<DbQuery> cq = cb.createQuery(DbQuery.class);
		return entityManager.createQuery(cq.select(cq.from(DbQuery.class))).getResultList();
	}

	@Override
	@WebMethod
	@RolesAllowed("super")
	public DbQuery createQuery(String queryName, String queryStr, Long clientId, Long dbConnectionId) {
		Client client = entityManager.find(Client.class, clientId);
		DbQuery dbQuery = new DbQuery();
		dbQuery.setName(queryName);
		dbQuery.setQueryString(queryStr);
		dbQuery.setClient(client);
		if(dbConnectionId != -1){
			DbConnection dbConnection = entityManager.find(DbConnection.class, dbConnectionId);
			if(dbConnection != null){
				dbQuery.setDbConnection(dbConnection);
			}
		}
		entityManager.persist(dbQuery);
		return dbQuery;
	}

	@Override
	@WebMethod
	@RolesAllowed("super")
	public DbQuery updateQuery(long queryId, String queryName, String queryStr, Long clientId, Long dbConnectionId) {
		Client client = entityManager.find(Client.class, clientId);
		DbQuery dbQuery = entityManager.find(DbQuery.class, queryId);
		dbQuery.setName(queryName);
		dbQuery.setQueryString(queryStr);
		dbQuery.setClient(client);
		if(dbConnectionId != -1){
			DbConnection dbConnection = entityManager.find(DbConnection.class, dbConnectionId);
			if(dbConnection != null){
				dbQuery.setDbConnection(dbConnection);
			}
		}
		else{
			dbQuery.setDbConnection(null);
		}
		return entityManager.merge(dbQuery);
	}

	@Override
	@WebMethod
	@RolesAllowed("super")
	public void removeQuery(long queryId) {
		DbQuery dbQuery = entityManager.find(DbQuery.class, queryId);
		entityManager.remove(dbQuery);
	}
	
	
	// One instance is created per call. runQuery fills it and disposeCloseables empties it, so no
	// per-request state sits in fields of the stateless bean.
	private class DelayedCloseables{
		/**
		 * only a helper class for postponed closing in finally block 
		 * 
		 */
		
		private Connection connection;
		private PreparedStatement preparedStatement;
		
		public DelayedCloseables(){
		}

		public Connection getConnection() {
			return connection;
		}

		public void setConnection(Connection connection) {
			this.connection = connection;
		}

		public PreparedStatement getPreparedStatement() {
			return preparedStatement;
		}

		public void setPreparedStatement(PreparedStatement preparedStatement) {
			this.preparedStatement = preparedStatement;
		}

		
	}

}
