package com.sydador.connector.rmi;

import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaDBException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaGetNodeException;
import com.sydador.exception.SaLockException;
import com.sydador.exception.SaPropertyException;
import com.sydador.exception.SaSearchFieldException;
import com.sydador.exception.SaSetACLException;
import com.sydador.exception.SaSetContentException;
import com.sydador.exception.SaSetNodeException;
import com.sydador.exception.SaSystemException;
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

import java.util.List;
import java.util.Map;

/**
 * Commands a client can execute on the Sydador system.
 */
public interface SaRMIClientCommand
{
	/**
	 * Returns the session handle that the other handle-taking methods expect; the handle is issued
	 * by the server and is not derived on the client side.
	 */
	public int logon(String userid, int flags, String password) throws SaSystemException, SaAuthenticationException;
	/**
	 * Same as the three-argument logon, but also passes a domain with the user id.
	 */
	public int logon(String userid, String domain, int flags, String password) throws SaSystemException, SaAuthenticationException;
	/**
	 * Ends the session for this handle; the handle should not be reused afterwards.
	 */
	public boolean logoff(int handle) throws SaSystemException, SaAuthenticationException;
	public String[] loadDDCNames(int handle) throws SaSystemException, SaAuthenticationException;
	public SaFieldDescription[] getFieldDescriptions (int handle, String ddcName) throws SaSystemException, SaAuthenticationException;
	public List<String> getAllACLs(int handle) throws SaSystemException, SaAuthenticationException;
	/**
	 * Opens a document read; the returned buffer is the first chunk, and readDocumentNext carries
	 * on with the document handle that belongs to that read.
	 */
	public SaJNIReadBuffer readDocumentFirst(int handle, String ddcName, boolean firstNode, int mode) throws SaSystemException, SaAuthenticationException, SaGetNodeException;
	public SaPropertyValue[] readDocumentMetadata(int handle, String ddcName, String sysRowId, String[] fieldList) throws SaSystemException, SaAuthenticationException;
	/**
	 * Continues a read begun by readDocumentFirst; closeDocument should be called with the same
	 * document handle once the read is done.
	 */
	public SaJNIReadBuffer readDocumentNext(int handle, SaJNIDocHandle docHandle) throws SaSystemException, SaAuthenticationException, SaSetNodeException, SaGetNodeException;
	public SaVersionData readVersionMetadata(int handle, String sysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	public SaSaveInfo restoreVersion(int handle, String sysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	/**
	 * Releases the document handle that was opened by readDocumentFirst.
	 */
	public void closeDocument(int handle, SaJNIDocHandle docHandle) throws SaSystemException, SaAuthenticationException, SaGetNodeException;
	/**
	 * The document handle here is a plain int, unlike the SaJNIDocHandle taken by the read
	 * methods.
	 */
	public boolean deleteDocument(int handle, int docHandle, String ddcName) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaDDCException;
	public SaSaveInfo createDocument(int handle, String ddcName, List<SaPropertyValue> lProperties) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	public SaSaveInfo saveDocument(int handle, String ddcName, String sysRowId, List<SaPropertyValue> lProperties) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaDDCException;
	public SaSaveInfo storeDocument(int handle, boolean saveProperties, int storeMode, String ddcName, String workspacesysRowId, String baseSysRowId) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaSetNodeException, SaDDCException;
	/**
	 * Streams content in chunks; first is true only on the opening chunk of each property, so the
	 * server knows to start the content afresh rather than append.
	 */
	public void writeDocument(int handle, String propertyName, byte[] buffer, boolean first) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaSetContentException;
	public void clearContent(int handle) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaSetContentException;
	public boolean lockNode(int handle, String ddcName, String sysRowId, int lockLevel, boolean flag) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException, SaPropertyException;
	public boolean unlockNode(int handle, String ddcName, String sysRowId) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException;
	public SaLockInfo getLockInfo(int handle, String sysRowId) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException;
	public SaJNIDocAccessData getNodeAccessData(int handle, String sysRowId) throws SaSystemException, SaAuthenticationException, SaGetNodeException;
	/**
	 * Starts a transaction for this session; finishTransaction with the same handle ends it.
	 */
	public void startTransaction(int handle) throws SaSystemException;
	/**
	 * commit true keeps the changes made since startTransaction; false rolls them back.
	 */
	public void finishTransaction(int handle, boolean commit) throws SaSystemException;
	/**
	 * Returns a raw List because the element type depends on the query.
	 */
	public List executeHQLQuery(int handle, String hqlString, List<String> parameterNames) throws SaSystemException;
	public List<SaPropertyValue[]> getStringQueryResult(int handle, String query) throws SaSystemException, SaAuthenticationException, SaDBException;
	public String[] getBackLinks(int handle, String poolGuid, String sysRowId) throws SaSystemException;
	public List<String> getVersionList(int handle, String ddcName, String sysRowId) throws SaSystemException, SaAuthenticationException;

	/**
	 * Kept for existing callers; getSearchResultSet is the other search entry point in this
	 * interface.
	 */
	@Deprecated
	public List<SaPropertyValue[]> search(int handle, String ddcName, String[] fieldList, List<SaSearchCriteria> lCriteria) throws SaSystemException, SaAuthenticationException, SaDDCException, SaSearchFieldException;

	public List<String> getPath(int handle, String poolGuid, String sysRowId) throws SaSystemException;
	public String getACLNames(int handle, String sysrowId) throws SaSystemException, SaGetNodeException, SaAuthenticationException, SaDDCException;
	public SaSaveInfo setACLName(int handle, String folderDDCName, String folderSysrowId, String aclName, int aclType, String nodeSysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException, SaSetACLException, SaSetNodeException, SaGetNodeException;
	public List<String> getInvolvedUsers(int handle, String aclName) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	
	/**
	 * Unlike most methods here, takes no session handle; maxResultSize caps how many rows come
	 * back.
	 */
	public List<Map> getSearchResultSet (List<String> fieldNames, List<SaJSRSearchCriteria> result, String initString, int maxResultSize) throws SaSystemException;
	
	/**
	 * Takes no session handle; the meaning of the int update flag and of the return value is
	 * defined by the server.
	 */
	public int insertBacklink(String sourceId, String targetId, String aclName, int update)throws SaSystemException, SaAuthenticationException;
	/**
	 * Counterpart of insertBacklink, with the same arguments.
	 */
	public int removeBackLink(String sourceId, String targetId, String aclName, int update) throws SaSystemException;

	public String[] getChilds(int handle, String ddcName, String sysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public List<String> getHDocForLinks(int handle, String link1, String link2) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public String getHDocForSysRowId(int handle, String ddcName, String sysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public Map<String, SaPropertyValue> getLinkedPropertyResultSet (int handle, String poolName,String sysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public Map<String, SaPropertyValue> getNodeResultSet (int handle, String poolName,String sysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public String getWorkspaceHDoc (int handle, String wsDDC, String wsSysRowId) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public String[] getWorkspaceNames (int handle, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public List<Map<String, String>> getWorkspaces (int handle, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
}
