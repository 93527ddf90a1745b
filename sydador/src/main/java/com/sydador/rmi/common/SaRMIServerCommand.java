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
	 * @param mandant Mandant for connection
	 * @return Session ID
	 * @throws RemoteException Exception
	 */
	public int logon(String userName, int sessionType, String mandant) throws RemoteException;
	/**
	 * This overload takes the password second and an int third, so a call with swapped arguments
	 * can still compile against the other logon.
	 */
	public int logon(String userName, String password, int type, String mandant) throws RemoteException;
	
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
	public SaJNIReadBuffer readDocumentFirst(int sessionID, String hdoc, boolean currentRevision, int element) throws RemoteException;
	
	public SaPropertyValue[] readDocumentMetadata(int sessionID,String sysRowID, String ddcName, String[] fieldList)	throws RemoteException;
	
	/**
	 * The handle comes from an earlier readDocumentFirst in the same session.
	 */
	public SaJNIReadBuffer readDocumentNext(int sessionID, SaJNIDocHandle docHandle)	throws RemoteException;
	
	public SaVersionData readVersionMetadata(int sessionID, String hdoc) throws RemoteException;
	
	public SaSaveInfo restoreVersion(int sessionID, String hdoc) throws RemoteException;
	
	/**
	 * Ends the read that readDocumentFirst began for this handle.
	 */
	public void closeDocument(int sessionID, SaJNIDocHandle docHandle)	throws RemoteException;
	
	public boolean deleteDocument(int sessionID, int flags, String hdoc)	throws RemoteException;
	
	
	/**
	 * Create document in DDC with values for node 
	 * @param sessionID Session ID
	 * @param DDCName Name of DDC for node creation
	 * @param values Property values
	 * @return SA save information
	 * @throws RemoteException Exception
	 */
	public SaSaveInfo createDocument(int sessionID, String DDCName, List<SaPropertyValue> values) throws RemoteException;
	
	public SaSaveInfo saveDocument(int sessionID, String hdoc, String ddcName, List<SaPropertyValue> values) throws RemoteException;

	/**
	 * Store document
	 * @param sessionID Session ID
	 * @param isNew Whether the document is new
	 * @param commitMode Commit mode
	 * @param versionComment Version comment
	 * @param ddcName Name of DDC
	 * @param acl ACL to set
	 * @return SA save information
	 * @throws RemoteException Exception
	 */
	public SaSaveInfo storeDocument(int sessionID, boolean isNew, int commitMode, String versionComment, String ddcName, String acl) throws RemoteException;
	

	/**
	 * Content may arrive over several calls; finish marks the last chunk.
	 */
	public void writeDocument(int sessionID, String fileName, byte[] content,
			boolean finish) throws RemoteException;

	public void clearContent(int sessionID) throws RemoteException;

	/**
	 * With disableExceptions set, failure is reported through the boolean result instead of a
	 * thrown exception.
	 */
	public boolean lockNode(int sessionID, String nodeid, String ddcName,
			int lockOption, boolean disableExceptions) throws RemoteException;
	
	public boolean unlockNode(int sessionID, String nodeid, String ddcName) throws RemoteException;
	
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
	public List executeHQLQuery(int sessionID, String sql, List<String> values) throws RemoteException;

	public List<SaPropertyValue[]> getStringQueryResult(int sessionID, String query) throws RemoteException;

	public String [] getBackLinks(int sessionID,	String sysRowID, String ddcName) throws RemoteException;
	
	/**
	 * Get a list of available versions for node
	 * @param sessionID Session ID
	 * @param ddcName Name of DDC
	 * @param sysRowId Node ID
	 * @return List of IDs
	 * @throws RemoteException Exception
	 */
	public List<String> getVersionList(int sessionID, String ddcName, String sysRowId) throws RemoteException;
	
	/**
	 * Search DDC for criteria 
	 * @param sessionID Session ID
	 * @param ddcName Name of DDC 
	 * @param criteria Search criteria
	 * @return List of Property value results
	 * @throws RemoteException Exception
	 */
	public List<SaPropertyValue[]> search(int sessionID, String ddcName, String[] fieldList, List<SaSearchCriteria> criteria) throws RemoteException;

	/**
	 * Get path for node 
	 * @param sessionID Session ID
	 * @param sysRowId Node ID
	 * @param ddcName Name of DDC
	 * @return List of paths to node
	 * @throws RemoteException Exception
	 */
	public List<String> getPath(int sessionID, String sysRowId, String ddcName) throws RemoteException;

	public String getACLNames(int sessionID, String hdoc) throws RemoteException;
	
	public SaSaveInfo setACLName(int sessionID, String ddcName, String hdoc, String aclName, int commitMode, String versionComment) throws RemoteException;

	public List<String> getInvolvedUsers(int sessionID, String hdoc) throws RemoteException;
	
	/**
	 * Unlike most methods here, this takes no session ID.
	 */
	public List<Map> getSearchResultSet(List<String> fieldNames,	List<SaJSRSearchCriteria> criteria, String ddcName, int sessionID) throws RemoteException;
	
	/**
	 * Takes no session ID, like removeBackLink below.
	 */
	public int insertBacklink(String hdocOfFrom, String hdocOfTo, String ddcName, int sessionID) throws RemoteException;
	
	public int  removeBackLink(String hdocOfFrom, String hdocOfTo, String ddcName, int sessionID) throws RemoteException;

	public String[] getChilds(int sessionID, String sysRowId, String ddcName) throws RemoteException;

	public List<String> getHDocForLinks(int sessionID, String HDOC, String ddcName) throws RemoteException;

	public String getHDocForSysRowId(int sessionID, String sysRowId, String ddcName) throws RemoteException;

	public Map<String, SaPropertyValue> getLinkedPropertyResultSet(int sessionID, String id, String ddcName) throws RemoteException;

	public Map<String, SaPropertyValue> getNodeResultSet(int sessionID, String nodeID, String ddcName) throws RemoteException;
	
	public String getWorkspaceHDoc(int sessionID, String folderLinkName, String workspacesDDC) throws RemoteException;

	public String[] getWorkspaceNames(int sessionID, String workspacesDDC) throws RemoteException;

	public List<Map<String, String>> getWorkspaces(int sessionID, String workspacesDDC) throws RemoteException;

}
