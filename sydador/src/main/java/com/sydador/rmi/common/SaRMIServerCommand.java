package com.sydador.rmi.common;

import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaLockInfo;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.intf.SaSearchCriteria;
import com.sydador.intf.SaVersionData;
import com.sydador.jni.SaJNIDocAccessData;
import com.sydador.jni.SaJNIDocHandle;
import com.sydador.jni.SaJNIReadBuffer;
import com.sydador.util.SaJSRSearchCriteria;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * <b>RMIServerCommand</b>
 * <br>
 *
 */
public interface SaRMIServerCommand extends Remote {

	/**
	 * Login with user name and password
	 * @param userName User name for connection
	 * @param sessionType Session type for connection
	 * @param password Password for connection
	 * @return Session ID
	 * @throws RemoteException Exception
	 */
	public int logon(String userName, int sessionType, String password) throws RemoteException;
	/**
	 * This overload takes the password second and an int third, so a call with swapped arguments
	 * can still compile against the other logon.
	 */
	public int logon(String userName, String password, int theCloseEventSet, String clientAddress) throws RemoteException;
	
	/**
	 * Logoff for session with session ID
	 * @param sessionID ID of session
	 * @return True if logoff sucessful, else false
	 * @throws RemoteException Exception 
	 */
	public boolean logoff(int sessionID) throws RemoteException;

	
	public String [] loadDDCNames(int sessionID) throws RemoteException;
	
	public SaFieldDescription[] getFieldDescriptions(int sessionID, String ddcName) throws RemoteException;
	
	public List<String> getAllACLs(int sessionID) throws RemoteException;
	
	/**
	 * The returned buffer carries the first chunk; readDocumentNext continues from the handle, and
	 * closeDocument ends the read.
	 */
	public SaJNIReadBuffer readDocumentFirst(int sessionID, String sysRowId, boolean toMax, int id) throws RemoteException;
	
	public SaPropertyValue[] readDocumentMetadata(int sessionID,String sysRowID, String versionDate, String[] fieldList)	throws RemoteException;
	
	/**
	 * The handle comes from an earlier readDocumentFirst in the same session.
	 */
	public SaJNIReadBuffer readDocumentNext(int sessionID, SaJNIDocHandle docHandle)	throws RemoteException;
	
	public SaVersionData readVersionMetadata(int sessionID, String sysRowId) throws RemoteException;
	
	public SaSaveInfo restoreVersion(int sessionID, String sysRowId) throws RemoteException;
	
	/**
	 * Ends the read that readDocumentFirst began for this handle.
	 */
	public void closeDocument(int sessionID, SaJNIDocHandle docHandle)	throws RemoteException;
	
	public boolean deleteDocument(int sessionID, int flags, String contentID)	throws RemoteException;
	
	
	/**
	 * Create document in DDC with values for node 
	 * @param sessionID Session ID
	 * @param DDCName Name of DDC for node creation
	 * @param values Property values
	 * @return SA save information
	 * @throws RemoteException Exception
	 */
	public SaSaveInfo createDocument(int sessionID, String DDCName, List<SaPropertyValue> values) throws RemoteException;
	
	public SaSaveInfo saveDocument(int sessionID, String sysRowId, String docPos, List<SaPropertyValue> values) throws RemoteException;

	/**
	 * Store document
	 * @param sessionID Session ID
	 * @param fireAllEvents Fire all events
	 * @param setFlags Flags
	 * @param virtualID Virtual ID
	 * @param message Event message
	 * @param fileName Name of file
	 * @return SA save information
	 * @throws RemoteException Exception
	 */
	public SaSaveInfo storeDocument(int sessionID, boolean fireAllEvents, int setFlags, String virtualID, String message, String fileName) throws RemoteException;
	

	/**
	 * Content may arrive over several calls; finish marks the last chunk.
	 */
	public void writeDocument(int sessionID, String HDOC, byte[] content,
			boolean finish) throws RemoteException;

	public void clearContent(int sessionID) throws RemoteException;

	/**
	 * With disableExceptions set, failure is reported through the boolean result instead of a
	 * thrown exception.
	 */
	public boolean lockNode(int sessionID, String nodeid, String userName,
			int lockOption, boolean disableExceptions) throws RemoteException;
	
	public boolean unlockNode(int sessionID, String nodeid, String userName) throws RemoteException;
	
	public SaLockInfo getLockInfo(int sessionId, String sysrowid)
			throws RemoteException;


	public SaJNIDocAccessData getNodeAccessData(int sessionID, String nodeid) throws RemoteException; 
	
	/**
	 * Pairs with finishTransaction on the same session, where commit chooses between keeping and
	 * discarding the changes.
	 */
	public void startTransaction(int sessionID) throws RemoteException; 
	
	public void finishTransaction(int sessionID, boolean commit) throws RemoteException;

	/**
	 * Returns a raw List, so element types are not checked at compile time.
	 */
	public List executeHQLQuery(int sessionID, String sql, List<String> ddcs) throws RemoteException;

	public List<SaPropertyValue[]> getStringQueryResult(int sessionID, String query) throws RemoteException;

	public String [] getBackLinks(int sessionID,	String sysRowID, String linkName) throws RemoteException;
	
	/**
	 * Get a list of available versions for node
	 * @param sessionID Session ID
	 * @param sysRowId Node ID
	 * @param linkName Link name
	 * @return List of IDs
	 * @throws RemoteException Exception
	 */
	public List<String> getVersionList(int sessionID, String sysRowId, String linkName) throws RemoteException;
	
	/**
	 * Search DDC for criteria 
	 * @param sessionID Session ID
	 * @param query Query for search 
	 * @param criteria Search criteria
	 * @return List of Property value results
	 * @throws RemoteException Exception
	 */
	public List<SaPropertyValue[]> search(int sessionID, String query, String[] build, List<SaSearchCriteria> criteria) throws RemoteException;

	/**
	 * Get path for node 
	 * @param sessionID Session ID
	 * @param sysRowId Node ID
	 * @param folderName Name of folder
	 * @return List of paths to node
	 * @throws RemoteException Exception
	 */
	public List<String> getPath(int sessionID, String sysRowId, String folderName) throws RemoteException;

	public String getACLNames(int sessionID, String sysRowID) throws RemoteException;
	
	public SaSaveInfo setACLName(int sessionID, String sysRowID, String aclName, String persistId, int flags, String option) throws RemoteException;

	public List<String> getInvolvedUsers(int sessionID, String sysRowID) throws RemoteException;
	
	/**
	 * Unlike most methods here, this takes no session ID.
	 */
	public List<Map> getSearchResultSet(List<String> arrayList,	List<SaJSRSearchCriteria> list, String DDC, int blocksiZE) throws RemoteException;
	
	/**
	 * Takes no session ID, like removeBackLink below.
	 */
	public int insertBacklink(String sysRowID, String newBLDDC, String newBLCDDC, int flags) throws RemoteException;
	
	public int  removeBackLink(String hdocOfFrom, String hdocOfTo, String linkType, int backLink) throws RemoteException;

	public String[] getChilds(int sessionID, String HDOC, String linkType) throws RemoteException;

	public List<String> getHDocForLinks(int sessionID, String HDOC, String linkText) throws RemoteException;

	public String getHDocForSysRowId(int sessionID, String DDC, String sysrowId) throws RemoteException;

	public Map<String, SaPropertyValue> getLinkedPropertyResultSet(int sessionID, String link, String specialFields) throws RemoteException;

	public Map<String, SaPropertyValue> getNodeResultSet(int sessionID, String nodeID, String specialFields) throws RemoteException;
	
	public String getWorkspaceHDoc(int sessionID, String folderLinkName, String workspacesDDC) throws RemoteException;

	public String[] getWorkspaceNames(int sessionID, String workspacesDDC) throws RemoteException;

	public List<Map<String, String>> getWorkspaces(int sessionID, String folderLinkName) throws RemoteException;

}
