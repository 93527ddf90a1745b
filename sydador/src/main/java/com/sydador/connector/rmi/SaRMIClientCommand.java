/*
 * Declares the remote command set a client calls against the Sydador system: logon and logoff,
 * reading documents and their metadata and versions, creating, saving, storing and deleting
 * documents, locking, ACLs, transactions, queries, backlinks, node lookups and workspaces. Apart
 * from the two logon overloads, every method takes an int token argument, usually first but last
 * in getSearchResultSet, insertBacklink and removeBackLink. Every method declares
 * SaSystemException, and many add SaAuthenticationException plus node, DDC, lock, ACL or content
 * exceptions, so callers must handle the declared set of each method separately.
 */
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
	 * The two logon overloads differ only in the password argument; both take a type code and a
	 * mandant string, return an int and can fail with SaAuthenticationException.
	 */
	public int logon(String username, int type, String mandant) throws SaSystemException, SaAuthenticationException;
	public int logon(String username, String password, int type, String mandant) throws SaSystemException, SaAuthenticationException;
	/**
	 * logoff takes the int token rather than a user name and reports its outcome as a boolean.
	 */
	public boolean logoff(int token) throws SaSystemException, SaAuthenticationException;
	public String[] loadDDCNames(int token) throws SaSystemException, SaAuthenticationException;
	public SaFieldDescription[] getFieldDescriptions (int token, String ddcName) throws SaSystemException, SaAuthenticationException;
	public List<String> getAllACLs(int token) throws SaSystemException, SaAuthenticationException;
	/**
	 * Reading is split over readDocumentFirst, which takes the hdoc string, a revision flag and an
	 * element index, and readDocumentNext, which takes an SaJNIDocHandle instead; both return an
	 * SaJNIReadBuffer, and closeDocument accepts the same handle type.
	 */
	public SaJNIReadBuffer readDocumentFirst(int token, String hdoc, boolean currentRevision, int element) throws SaSystemException, SaAuthenticationException, SaGetNodeException;
	/**
	 * Metadata is read by sysRowId and DDC name and comes back as an SaPropertyValue array for the
	 * requested field names.
	 */
	public SaPropertyValue[] readDocumentMetadata(int token, String sysRowId, String ddcName, String[] fields) throws SaSystemException, SaAuthenticationException;
	public SaJNIReadBuffer readDocumentNext(int token, SaJNIDocHandle handle) throws SaSystemException, SaAuthenticationException, SaSetNodeException, SaGetNodeException;
	public SaVersionData readVersionMetadata(int token, String versionID) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	public SaSaveInfo restoreVersion(int token, String versionID) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	public void closeDocument(int token, SaJNIDocHandle handle) throws SaSystemException, SaAuthenticationException, SaGetNodeException;
	public boolean deleteDocument(int token, int mode, String hDoc) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaDDCException;
	/**
	 * createDocument, saveDocument and storeDocument all return SaSaveInfo; createDocument names
	 * no existing document, while saveDocument addresses one by hexUID.
	 */
	public SaSaveInfo createDocument(int token, String dbName, List<SaPropertyValue> values) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	public SaSaveInfo saveDocument(int token, String hexUID, String dbName, List<SaPropertyValue> metadata) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaDDCException;
	/**
	 * storeDocument, writeDocument and clearContent take no document identifier, so the document
	 * they act on is not named in their arguments.
	 */
	public SaSaveInfo storeDocument(int token, boolean isNew, int commitMode, String versionComment, String dbName, String acls) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaSetNodeException, SaDDCException;
	/**
	 * The isLast flag marks the final buffer, so content for one filename can be passed over
	 * several calls.
	 */
	public void writeDocument(int token, String filename, byte[] buffer, boolean isLast) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaSetContentException;
	public void clearContent(int token) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaSetContentException;
	/**
	 * lockNode and unlockNode report their outcome as a boolean; lockNode also takes a lock type
	 * code and a disableExceptions flag, yet still declares lock, node and property exceptions.
	 */
	public boolean lockNode(int token, String sysRowId, String ddcName, int lockType, boolean disableExceptions) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException, SaPropertyException;
	public boolean unlockNode(int token, String sysRowId, String ddcName) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException;
	public SaLockInfo getLockInfo(int token, String sysRowId) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException;
	public SaJNIDocAccessData getNodeAccessData(int token, String hDoc) throws SaSystemException, SaAuthenticationException, SaGetNodeException;
	/**
	 * Both transaction methods declare only SaSystemException; finishTransaction takes a boolean
	 * commit flag.
	 */
	public void startTransaction(int token) throws SaSystemException;
	public void finishTransaction(int token, boolean commit) throws SaSystemException;
	/**
	 * executeHQLQuery returns a raw List and takes the query plus a list of string values, whereas
	 * getStringQueryResult takes only the query and returns rows of SaPropertyValue arrays.
	 */
	public List executeHQLQuery(int token, String query, List<String> values) throws SaSystemException;
	public List<SaPropertyValue[]> getStringQueryResult(int token, String hqlQuery) throws SaSystemException, SaAuthenticationException, SaDBException;
	public String[] getBackLinks(int token, String sysRowId, String ddcName) throws SaSystemException;
	public List<String> getVersionList(int token, String ddcName, String sysrowID) throws SaSystemException, SaAuthenticationException;

	/**
	 * search is deprecated; getSearchResultSet below also takes criteria, as SaJSRSearchCriteria,
	 * and returns raw Maps.
	 */
	@Deprecated
	public List<SaPropertyValue[]> search(int token, String ddcName, String[] ddcFields, List<SaSearchCriteria> criteria) throws SaSystemException, SaAuthenticationException, SaDDCException, SaSearchFieldException;

	public List<String> getPath(int token, String sysRowId, String ddcName) throws SaSystemException;
	public String getACLNames(int token, String hDoc) throws SaSystemException, SaGetNodeException, SaAuthenticationException, SaDDCException;
	public SaSaveInfo setACLName(int token, String ddcname, String hDoc, String acl, int commitMode, String versionComment) throws SaSystemException, SaAuthenticationException, SaDDCException, SaSetACLException, SaSetNodeException, SaGetNodeException;
	public List<String> getInvolvedUsers(int token, String hDoc) throws SaSystemException, SaAuthenticationException, SaDDCException, SaGetNodeException;
	
	/**
	 * Unlike most commands, this one and the two backlink methods below take the token as their
	 * last argument, so argument order must be checked when calling them.
	 */
	public List<Map> getSearchResultSet (List<String> defnames, List<SaJSRSearchCriteria> criteriaList, String ddcName, int token) throws SaSystemException;
	
	/**
	 * Both backlink methods return an int; only insertBacklink also declares
	 * SaAuthenticationException.
	 */
	public int insertBacklink(String sysRowId, String srcId, String ddcName, int token)throws SaSystemException, SaAuthenticationException;
	public int removeBackLink(String sysRowId, String srcId, String ddcName, int token) throws SaSystemException;

	/**
	 * The lookups from here on all take a DDC name and declare SaDDCException and
	 * SaAuthenticationException; node lookups address a node by sysRowId or by hDoc, workspace
	 * lookups by name or by DDC name alone.
	 */
	public String[] getChilds(int token, String sysRowId, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public List<String> getHDocForLinks(int token, String nodeHDoc, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public String getHDocForSysRowId(int token, String sysRowId, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public Map<String, SaPropertyValue> getLinkedPropertyResultSet (int token, String nodeHDoc,String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public Map<String, SaPropertyValue> getNodeResultSet (int token, String sysRowId,String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public String getWorkspaceHDoc (int token, String name, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public String[] getWorkspaceNames (int token, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	public List<Map<String, String>> getWorkspaces (int token, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
}
