/*
 * Runs SQL text supplied by a caller against the persistence unit's database connection and
 * returns the rows, either as a serialized string or as a disconnected row set. executeInternal
 * prepares the query in three stages. It fills the current client's id into a per-database
 * pre-query, replaces colon-prefixed placeholders with caller variables or current-user values,
 * and appends a where clause of like filters. It then runs the pre-query and the final query on
 * one JDBC statement inside a Hibernate session and copies the rows into a cached row set. execute
 * wraps that call and turns the rows, or any failure, into text.
 */
package com.solsarel.dashboard.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dashboard.beans.QueryManager;
import com.solsarel.dashboard.dto.FilterDTO;
import com.solsarel.dashboard.dto.VariableDTO;
import com.solsarel.dashboard.utils.Serializer;
import com.solsarel.dashboard.utils.TimeHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.util.EDatabaseType;
import com.solsarel.util.HibernateHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Stateless bean published as a SOAP service; only execute is exposed, because executeInternal is
 * excluded from the service.
 */
@Stateless
@SecurityDomain("loom")
@WebService(name = "QueryManager", targetNamespace = "http://www.vendor.example/QueryManager", portName = "QueryManagerSOAP")
public class QueryManagerImpl implements QueryManager {
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Used to tell which database type backs the connection, which steers escaping and the
     * pre-query, and to obtain the Hibernate session that runs the SQL.
     */
    @PersistenceContext(unitName="../loom-ejb.jar#dooris-portal")
    private EntityManager entityManager;

    /**
     * Source of the current user, client, profile and groups used in substitutions.
     */
    @EJB
    private IdentityManager identityManager;

 
    /**
     * Callers never get an exception from here: failures come back as "ERROR|" followed by the
     * message of the exception's cause, or of the exception itself when it has no cause.
     */
    @Override
    public String execute(String rawQuery, VariableDTO[] variableDtoArray, FilterDTO[] filterDtoArray) {

        StringBuilder sb = new StringBuilder();
        
        ResultSet rs = null;
        try {
            rs = executeInternal(rawQuery, variableDtoArray, filterDtoArray);

            Serializer ser = new Serializer();
            sb.append(ser.serialize(rs));

            logger.debug("QueryManager. Serialized data has "+sb.length() + " chars");
        } catch(Exception e) {
            logger.warn(e.getMessage());
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            sb.append("ERROR|"+cause.getMessage());
        } finally {
            // The row set is closed whether serialization succeeded or failed; a close failure is
            // only printed and does not change the returned text.
            if(rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        logger.debug("QueryManager: finish");
        return sb.toString();
    }

    /**
     * Each filter becomes a backtick-quoted column matched with like against its text wrapped in
     * percent signs, joined with and. For example, filters name/ab and city/x turn "select * from
     * v" into "select * from v where `name` like '%ab%' and `city` like '%x%'". A null or empty
     * array leaves the query unchanged.
     */
    private String appendFilters(String query, FilterDTO[] filterDtoArray) {
        String res = query;

        StringBuilder sb = new StringBuilder();
        int count = 0;
        //check if we also need to add filter query
        if (filterDtoArray != null) {
            for (FilterDTO one : filterDtoArray) {
                count++;
                sb.append("`" + escapeIdentifier(one.getField()) + "`").append(" like ").append("'%" + escapeLiteral(one.getFilterText()) + "%'");
                // count is already incremented here, so the separator follows every filter except
                // the last.
                if (count < filterDtoArray.length) {
                    sb.append(" and ");
                }
            }
            if (sb.length() > 0) {
                res += " where " + sb.toString();
            }
        }
        return res;
    }


    /**
     * Fits a value into a single-quoted SQL literal by doubling single quotes, so O'Brien becomes
     * O''Brien; on MySQL, backslashes are doubled as well. Null stays null.
     */
    private String escapeLiteral(String value) {
        if (value != null && HibernateHelper.getDBType(entityManager) == EDatabaseType.MYSQL) {
            value = value.replace("\\", "\\\\");
        }
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Doubles backticks so a field name can sit inside backtick quoting.
     */
    private static String escapeIdentifier(String value) {
        return value == null ? null : value.replace("`", "``");
    }

    /**
     * Puts the current client's numeric id into the pre-query wherever the marker
     * TIMCURRENTCLIENTID appears; a null pre-query, as for the OTHER database type, stays null.
     */
    private String substituteClientForViews(String query) {
        if(query == null) {
            return null;
        }
        long ccId = identityManager.getCurrentClient().getId();
        return query.replace("TIMCURRENTCLIENTID", String.valueOf(ccId));
    }

    /**
     * Walks the raw query from colon to colon, while replacements go into a separate copy, so
     * search positions always refer to the unchanged text.
     */
    private String substituteVariables(String rawQuery, VariableDTO[] variableDtoArray) throws ParseException {
        String result = rawQuery;

        int i = 0;
        // The loop ends once no colon at an index above zero follows position i.
        while (rawQuery.indexOf(":", i) > 0) {

            i = rawQuery.indexOf(":", i);

            String strQuery = rawQuery.substring(i);
            // The token after a colon runs up to the next quote, space, equals sign, comma,
            // parenthesis or newline, so in "id = :uid," the token is ":uid".
            StringTokenizer st = new StringTokenizer(strQuery, "' =,()\n\"");
            if (!st.hasMoreTokens()) {
                break;
            }

            String token = st.nextToken();
            VariableDTO found = null;
            if(!token.isEmpty()){              
                logger.debug("QueryManager. Variable found: "+token);
                if (variableDtoArray != null) {
                    for (VariableDTO one : variableDtoArray) {
                        // When several variables share a name, the last one in the array wins.
                        if (!one.getName().isEmpty() && token.equals(":" + one.getName())) {
                            found = one;
                        }
                    }
                }
            }

            if (found != null) {
                // Type 0 inserts the value as an escaped, quoted string; type 1 inserts it as
                // given; type 2 converts it with TimeHelper.toJDBCDate and quotes the result.
                // Other types leave the placeholder untouched.
                if (found.getType() == 0) {
                    // replaceAll treats the name as a regular expression and replaces every
                    // occurrence at once; quoteReplacement keeps dollar signs and backslashes in
                    // the value literal.
                    result = result.replaceAll(":" + found.getName(), Matcher.quoteReplacement("'" + escapeLiteral(found.getValue()) + "'"));
                } else if (found.getType() == 1) {
                    result = result.replaceAll(":" + found.getName(), found.getValue());
                } else if (found.getType() == 2) {
                    result = result.replaceAll(":" + found.getName(), "'" + TimeHelper.toJDBCDate(found.getValue()) + "'");
                }
            } else if(token.equals(":CURRENT_USER_NAME")){
                result = result.replaceAll(":CURRENT_USER_NAME", identityManager.getCurrentUser().getName());
            }else if(token.equals(":CURRENT_USER_ID")){
                result = result.replaceAll(":CURRENT_USER_ID", identityManager.getCurrentUser().getId().toString());
            }else if(token.equals(":CURRENT_USER_EMAIL")){
                result = result.replaceAll(":CURRENT_USER_EMAIL", identityManager.getCurrentUser().getEmail());
            }else if(token.equals(":CURRENT_CLEINT_NAME")){
                result = result.replaceAll(":CURRENT_CLEINT_NAME", identityManager.getCurrentClient().getName());
            }else if(token.equals(":CURRENT_CLIENT_ID")){
                result = result.replaceAll(":CURRENT_CLIENT_ID", identityManager.getCurrentClient().getId().toString());
            }else if(token.equals(":CURRENT_TIMESTAMP")){
                result = result.replaceAll(":CURRENT_TIMESTAMP", new Timestamp(Calendar.getInstance().getTimeInMillis()).toString());
            }else if(token.equals(":CURRENT_USER_DEPARTMENT")){
                result = result.replaceAll(":CURRENT_USER_DEPARTMENT", identityManager.getCurrentUserProfile().getDepartment());
            }else if(token.equals(":CURRENT_USER_GROUPS_NAMES")){
                List<Group> groups = identityManager.getCurrentGroups();
                StringBuilder sb = new StringBuilder();
                for(Group one: groups){
                    sb.append(one.getName()).append(", ");
                }
                String groupNames = sb.toString();
                // Strips the trailing separator, so groups A and B give "A, B"; with no groups the
                // replacement is empty.
                if(sb.length()>0){
                    groupNames = sb.substring(0,sb.length()-2);
                }

                result = result.replaceAll(":CURRENT_USER_GROUPS_NAMES", groupNames);

            }
            //TODO: find a better way
            //create :CURRENT_USER_GROUPS_NAME followed by number
            // ie :CURRENT_USER_GROUPS_NAME1
            //assumption: user is in 1-9 groups
            for(int cnt=1;cnt<10;cnt++){
                // Numbered names select a group by its 1-based position, so
                // :CURRENT_USER_GROUPS_NAME2 becomes the second group's name; when the user has
                // fewer groups, the placeholder stays in the query.
                if(token.equals(":CURRENT_USER_GROUPS_NAME"+cnt)){
                    List<Group> groups = identityManager.getCurrentGroups();
                    if(groups.size()>=cnt){
                        Group one = groups.get(cnt-1);
                        result = result.replaceAll(":CURRENT_USER_GROUPS_NAME"+cnt, one.getName());
                    }
                }
            }
            // Moves past the current colon so the next search finds the following one.
            i++;
        }

        return result;
    }

    /**
     * Returns a disconnected row set, so callers can read the rows after the statement has been
     * closed.
     */
    @Override
    @WebMethod(exclude = true)
    public ResultSet executeInternal(String rawQuery, VariableDTO[] variableDtoArray, FilterDTO[] filterDtoArray) throws Exception {
        logger.debug("QueryManager. Raw query is: "+rawQuery);
        
        ResultSet res = null;

        String queryCurrentClient = null;

        // Picks the pre-query property for the database type; for OTHER, only a warning is logged
        // and no pre-query runs.
        EDatabaseType dbType = HibernateHelper.getDBType(entityManager);
        switch (dbType) {
            case MYSQL:
                queryCurrentClient = DefaultConfiguration.getPropertyValue("dashboard-currentclient-query-mysql");
                break;
            case MSSQL:
                queryCurrentClient = DefaultConfiguration.getPropertyValue("dashboard-currentclient-query-mssql");
                break;
            case ORACLE:
                queryCurrentClient = DefaultConfiguration.getPropertyValue("dashboard-currentclient-query-oracle");
                break;
            case OTHER:
                logger.warn("invalid DB Type for Dashboard connection - views may only work in dashboard if tenant id is set manually in each view");
                break;
            default:
        }

        final String finalQueryCurrentClient = substituteClientForViews(queryCurrentClient);


        // Variables are substituted before filters are appended, so filter text is never scanned
        // for placeholders.
        final String varQuery = substituteVariables(rawQuery, variableDtoArray);

        logger.debug("QueryManager. Variables subsituted: "+varQuery);

        final String query = appendFilters(varQuery, filterDtoArray);

        logger.debug("QueryManager. Filters appended: "+query);

        RowSetFactory factory = RowSetProvider.newFactory();
        final CachedRowSet rowset = factory.createCachedRowSet();
        // The work below runs on this session's own JDBC connection.
        final Session session = (Session) entityManager.getDelegate();
        
  
        //execute pre query to set current client and then perform actual query

        Work work = new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                Statement st = connection.createStatement();
                try {
                
                // The pre-query and the main query share one statement and connection, so whatever
                // the pre-query sets on the connection is in effect when the main query reads the
                // views.
                if(finalQueryCurrentClient != null){
                    st.execute(finalQueryCurrentClient);
                    logger.debug("Current client query: "+finalQueryCurrentClient);
                }
                logger.debug("QueryManager. Final query: "+query);
                logger.debug("QueryManager. TS2 before execute");  
                ResultSet rs = st.executeQuery(query);
                logger.debug("QueryManager. TS2 after execute");  
                // Copies all rows into the cached row set before the statement is closed in the
                // finally block.
                rowset.populate(rs);
                logger.debug("QueryManager. TS3 after populate");  
                } finally {
                    st.close();
                }
            }
        };
        
        session.doWork(work);
        res = rowset;

        logger.debug("QueryManager: finish");

        return res;
    }
}
