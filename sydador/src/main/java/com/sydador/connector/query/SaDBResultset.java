/*
 * Binds one table name and routes row-level operations on it to an RMI connector or to the system
 * application. These operations are path lookup, child, link and back-link queries, version lists,
 * workspaces, searches, locks and multivalue reads. Each call carries the user token it runs
 * under. tabName is fixed at construction and is sent to the connector lowercased by some methods
 * and unchanged by others. Several public methods turn any failure into a SQLException that
 * carries only the original message, not the cause.
 */
package com.sydador.connector.query;

import com.sydador.connector.rmi.SaConnector;
import com.sydador.connector.rmi.SaRMISystemApplication;
import com.sydador.constants.SaConstants;
import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaPropertyValue;
import com.sydador.jni.SaJNIValue;
import com.sydador.rmi.SaPropertyValueImpl;
import com.sydador.rmi.SaRMIInputStream;
import com.sydador.util.SaJSRSearchCriteria;
import com.sydador.util.SaSearchFldType;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides access to the rows of a DDC table through the connector.
 */
class SaDBResultset {

    private final String tabName;
    private SaConnector connector = null;
    private SaRMISystemApplication saSystemApplication;

    private String getPath(String sysRowID, int usertoken) throws SaSystemException {
        // Returns only the first path in the connector's list; an empty list throws
        // IndexOutOfBoundsException.
        List<String> result = connector.getPath(usertoken, sysRowID,tabName);
        return result.get(0);
    }

    public SaDBResultset(String tableName, SaConnector connector, SaRMISystemApplication saSystemApplication) {

        this.tabName = tableName;
        this.saSystemApplication = saSystemApplication;
        this.connector = connector;
    }

    // doubles single quotes so a value can be placed inside a quoted query literal
    private static String quote(String value) {
        // For example, O'Brien becomes O''Brien. A null value passes through, and string
        // concatenation then puts the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    public final List<String> getLocks(String extensionId) throws SQLException {

        try {
            // Lock lookup goes through the system command rather than the connector.
            return saSystemApplication.getSaSystemCommand().getLocks(extensionId);
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

  
    public String checkPath(String sysRowID, int usertoken) throws SaSystemException{
        
        return getPath(sysRowID, usertoken);
    }
    
    public List<String> getHDocForLinks(String pkValue, int usertoken) throws SaSystemException, SaAuthenticationException, SaDDCException{
        return connector.getHDocForLinks(usertoken,pkValue, tabName.toLowerCase());
    }
    
    /**
    *
    * @param sysRowID --
    * @return : the row ids of the child nodes
    * @throws SaAuthenticationException 
    */
   public String[] getChilds(String sysRowID,int usertoken ) throws SaSystemException, SaAuthenticationException, SaDDCException{
       return connector.getChilds(usertoken, sysRowID, tabName.toLowerCase());
   }
    
    public Map<String, SaPropertyValue> getNodeResultSet(String sysRowID, int usertoken) throws SaSystemException, SaAuthenticationException, SaDDCException {
        return connector.getNodeResultSet(usertoken, sysRowID, tabName.toLowerCase());
    }

    /**
     * Filters the connector's row down to the requested names. With tabName "Doc", the name
     * "Doc:Title" is stripped to "Title", looked up as "title", and stored under the original
     * "Doc:Title". The prefix check is case-sensitive against tabName as given. Requested names
     * missing from the row are silently omitted.
     */
    public Map<String, SaPropertyValue> getLinkedPropertyResultSet(String pkValue, List<String> defnames, final int usertoken) throws SaSystemException, SaAuthenticationException, SaDDCException {
        Map<String, SaPropertyValue> result = connector.getLinkedPropertyResultSet(usertoken, pkValue, tabName.toLowerCase());
        Map<String, SaPropertyValue> results = new HashMap<String, SaPropertyValue>();
        for (String name : defnames) {
            String fName = name;
            if (fName.startsWith(this.tabName + ":")) {
                fName = fName.substring(this.tabName.length() + 1);
            }
            if (result.containsKey(fName.toLowerCase())) {
                SaPropertyValue propValue = result.get(fName.toLowerCase());
                ((SaPropertyValueImpl) propValue).setName(name);
                results.put(name, propValue);
            }
        }
        // Works on the full connector row rather than the filtered map, so page data is added even
        // when SysPages was not requested.
        handleVirtualProperties(result, results, usertoken);
        return results;
    }

    /**
     * When SysPages is positive, builds one binary stream value per page for the row's document
     * and adds them under a single data property. Zero or a negative count adds nothing.
     */
    private void handleVirtualProperties(Map<String, SaPropertyValue> nodeResult, Map<String, SaPropertyValue> values, final int usertoken) throws SaSystemException {
        if (nodeResult.containsKey("SysPages".toLowerCase())) {
            SaPropertyValue saPropertyValue = nodeResult.get("SysPages".toLowerCase());
            String ddcName = saPropertyValue.getTablename();
            int syspageValue = saPropertyValue.getValues()[0].getIntValue();
            if (syspageValue > 0) {
                ArrayList<SaJNIValue> jnivalues = new ArrayList<SaJNIValue>();
                // A positive SysPages count requires a $hdoc entry in the row; without it this
                // line throws NullPointerException.
                String hdoc = nodeResult.get("$HDOC".toLowerCase()).getValues()[0].getStringValue();
                for (int i = 0; i < syspageValue; i++) {
                    // Page elements are numbered from 1, so a SysPages value of 3 creates streams
                    // for elements 1, 2 and 3.
                    SaRMIInputStream stream = new SaRMIInputStream(usertoken, hdoc, true, i + 1, connector);
                    try {
                        SaJNIValue value = new SaJNIValue(stream, SaConstants.SaFieldType.FT_BINARY);
                        jnivalues.add(value);
                    } catch (Exception e) {
                        throw new SaSystemException("Can't add a stream.", e);
                    }
                }
                // The key uses the property's own table name lowercased, not tabName; for example,
                // "Invoice" gives "invoice:data".
                String dataproperty = ddcName.toLowerCase() + ":data";
                SaPropertyValue hdocsaPropertyValue = new SaPropertyValueImpl(ddcName, dataproperty, jnivalues.toArray(new SaJNIValue[jnivalues.size()]));
                values.put(dataproperty, hdocsaPropertyValue);
            }
        }
    }

    public boolean hasChildNodes(String pkValue, int usertoken) throws RemoteException, SQLException {
        try {
            // Any failure, including the connector exceptions from getChilds, becomes a
            // SQLException.
            String[] childs = getChilds(pkValue, usertoken);
            if (childs.length > 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    public List<Map<String, String>> getWorkspaces(int userToken) throws SaSystemException, SaAuthenticationException, SaDDCException {
        return connector.getWorkspaces(userToken, this.tabName.toLowerCase());
    }

    public List<Map> getSearchResultSet(List<String> defnames, List<SaJSRSearchCriteria> criteriaList, int usertoken) throws SaSystemException {
        return connector.getSearchResultSet(defnames, criteriaList, this.tabName, usertoken);
    }

    /**
     * 
     *
     * @param name
     * @param pkValue
     * @return : an Iterator of rows (map) of MULTIVAL, i.e. column names means
     * multivalue
     */
    public Iterator<Map> getMultiValueResultSet(String name, String pkValue) throws RemoteException, SQLException {
        try {
            // The table and name are joined with no separator to form the table name. Only pkValue
            // is escaped, and only the MULTIVAL column is requested.
            String sql = "SELECT MULTIVAL FROM " + tabName + name + " WHERE " + "HDOC" + "='" + quote(pkValue) + "'";
            List<String> selectFields = new ArrayList<String>();
            selectFields.add("MULTIVAL");
            List<Map> mulitvaleMap = saSystemApplication.executeQuery(sql, selectFields);
            return mulitvaleMap.iterator();

        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    public String[] getBackLinks(String pkValue, int usertoken) throws SQLException {
        try {
            return connector.getBackLinks(usertoken, pkValue, this.tabName);
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    public int insertBackLink(String hdoc, String xhdoc, int usertoken) throws SaSystemException, SaAuthenticationException {
        return connector.insertBacklink(hdoc, xhdoc, this.tabName, usertoken);
    }

    public int removeBackLink(String hdoc, String xhdoc, int usertoken) throws SaSystemException, SQLException {
        return connector.removeBackLink(hdoc, xhdoc, this.tabName, usertoken);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }

    public List<String> getVersionList(String pkValue, int usertoken) throws SQLException {
        try {
            return connector.getVersionList(usertoken, this.tabName, pkValue);
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }

    }

    /**
     * Maps EQ, LIKE and NE to =, like and <> against the base table's XHDOC column. Any other type
     * throws SQLException.
     */
    private String getJcrPathSysRowIDs(String jcrpath, SaJSRSearchCriteria criteria) throws SQLException {

        if (criteria.getType() == SaSearchFldType.Type.EQ) {
            return "SELECT XHDOC FROM " + tabName + " WHERE JCRPATH " + " = '" + quote(jcrpath) + "'";
        } else if (criteria.getType() == SaSearchFldType.Type.LIKE) {
            return "SELECT XHDOC FROM " + tabName + " WHERE JCRPATH " + " like '" + quote(jcrpath) + "'";
        } else if (criteria.getType() == SaSearchFldType.Type.NE) {
            return "SELECT XHDOC FROM " + tabName + " WHERE JCRPATH " + " <> '" + quote(jcrpath) + "'";
        } else {
            throw new SQLException(criteria.getType() + " is not supported");
        }

    }

    /**
     * The XPath variant reads SYSROWID from the view named View_ followed by tabName, for example
     * View_DOC. It matches JCRPATH with like and excludes the one exact path given in xpathNot.
     */
    private String getJcrPathSysRowIDs(String jcrpath, String xpathNot) throws SQLException {

        final String viewPrefix = "View_";

        return "SELECT SYSROWID FROM " + viewPrefix + tabName + " WHERE JCRPATH " + " like '" + quote(jcrpath) + "'" + " AND JCRPATH != '" + quote(xpathNot) + '\'';
    }

    public List queryView(final SaJSRSearchCriteria criteria, int usertoken) throws RemoteException, SQLException {
        String jcrPath = null;
        try {
            if (criteria.isXpath()) {
                // Only the criteria's first value is used as the path.
                jcrPath = getJcrPathSysRowIDs((String) criteria.getFirstValue(), criteria.getXpathNot());
            } else 
                jcrPath = getJcrPathSysRowIDs((String) criteria.getFirstValue(), criteria);
            
            // Runs the built statement through the connector's HQL entry point with a null third
            // argument. Errors, including the unsupported-type SQLException, are rewrapped as a
            // new SQLException.
            return connector.executeHQLQuery(usertoken, jcrPath.trim(), null);
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }
}
