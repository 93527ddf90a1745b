/*
 * Declares the operations of a document-repository connector: configuration and server control,
 * event listeners, session logon and logoff, and reading, creating, updating, versioning, locking,
 * searching and deleting documents and managing their ACLs. Callers identify records by DDC name
 * together with record ids, HDOC strings, regids or version ids. Field values go in as Properties
 * and content goes in as arrays of input streams. Results come back as save info, arrays of
 * property values or version data. Every method except removeListener and removeEvent declares
 * both SaSystemException and SaAuthenticationException, so failures surface as typed checked
 * exceptions.
 */
package com.sydador.connector;

import com.sydador.exception.SaAuthenticationException;
import com.sydador.exception.SaDBException;
import com.sydador.exception.SaDDCException;
import com.sydador.exception.SaLockException;
import com.sydador.exception.SaSetACLException;
import com.sydador.exception.SaSystemException;
import com.sydador.intf.SaDocAccessData;
import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventListener;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaLockInfo;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.intf.SaSearchCriteria;
import com.sydador.intf.SaVersionData;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public interface SaClassicConnector 
{
	
    public Properties getConfiguration(String section) throws SaSystemException, 
    SaAuthenticationException;

    public void stopServer() throws SaSystemException, SaAuthenticationException;
    
    public void addListener(SaEventListener listener)
    throws SaAuthenticationException, SaSystemException;
    
    public void removeListener(SaEventListener listener)
    throws SaSystemException;
    
    public String[] getDefinitions()
        throws SaSystemException, SaAuthenticationException;
    
	public SaFieldDescription[] getDBDefinition(String ddcname) 
	throws SaSystemException,SaAuthenticationException;
	
	/**
	 * Takes the credentials plus a numeric client type and a client identifier string, and returns
	 * an int.
	 */
	public int logon(String username, String password, int clientType, String client)
	throws SaAuthenticationException,SaSystemException;
	
	public boolean logoff() throws SaAuthenticationException, SaSystemException;
	
	/**
	 * currentRevision and elementNumber choose which revision and which content element of the
	 * HDOC-identified document is streamed.
	 */
	public InputStream readDocument(String docHdoc,boolean currentRevision,int elementNumber) throws 
	SaSystemException, SaAuthenticationException;
	
	/**
	 * Reads only the named fields of one record in the given DDC and returns one property value
	 * per result.
	 */
	public SaPropertyValue[] readDocumentMetadata (String ddcName, String recordid, String[] fieldnames) throws
	SaSystemException, SaAuthenticationException, SaDDCException;
    
	/**
	 * The stream array lets one save carry several content elements. The version comment is stored
	 * with the resulting save.
	 */
	public SaSaveInfo createDocument(String ddcName, Properties fieldsObj, InputStream[] stream,
	String versionComment) throws SaSystemException, SaAuthenticationException, SaDDCException;

	public SaSaveInfo updateDocument(String ddcName, String documentHDOC, Properties fieldsObj, InputStream[] stream,
	String versionComment) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	/**
	 * Same as the four-argument create, with an extra acl string to apply to the new document.
	 */
	public SaSaveInfo createDocument(String ddcName, Properties fieldsObj, InputStream[] stream,
	String versionComment, String acl) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	public SaSaveInfo updateDocument(String ddcName, String documentHDOC, Properties fieldsObj, InputStream[] stream,
	String versionComment, String acl) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	/**
	 * Reports the outcome as a boolean and declares SaLockException for lock-specific failures.
	 * unlockDocument takes the same record id and DDC name pair.
	 */
	public boolean lockDocument(String recordid,String ddcName)
	throws SaSystemException, SaAuthenticationException, SaLockException;
	
	public boolean unlockDocument(String recordid,String ddcName)
	throws SaSystemException, SaAuthenticationException, SaLockException;

	public SaSaveInfo restoreVersion(String versionID) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	/**
	 * Criteria-based search over named fields of one DDC, marked deprecated. The SQL overload
	 * below declares SaDBException instead of SaDDCException. Both return one array of property
	 * values per row.
	 */
	@Deprecated
	public List<SaPropertyValue[]> search(String ddcName, String[] fieldNames, List<SaSearchCriteria> criteriaList) 
	throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	public List<SaPropertyValue[]> search(String sql) 
	throws SaSystemException, SaAuthenticationException, SaDBException;
	
	/**
	 * deleteType is an int selector passed with the record id; no DDC name is needed.
	 */
	public void deleteDocument(String recordid, int deleteType) throws SaSystemException,SaAuthenticationException, SaDDCException;
	
	/**
	 * The returned version ids are the keys taken by readVersionDocument, readVersionMetadata,
	 * readVersionDocumentFilename and restoreVersion.
	 */
	public List<String> getVersionIDs(String ddcName, String regid) throws SaSystemException, SaAuthenticationException;
	
	public InputStream readVersionDocument(String versionid,int elementNumber) throws SaSystemException,SaAuthenticationException;
	
	public SaVersionData readVersionMetadata (String versionid) throws SaSystemException,
	SaAuthenticationException, SaDDCException; 
	
	
	public boolean removeEvent (SaEvent event) throws SaSystemException;
	
	
	/**
	 * Uses the same revision and element selection as readDocument, but returns the element's file
	 * name instead of its content.
	 */
	public String readDocumentFilename(String docHdoc, boolean currentRevision, int elementNumber) throws SaSystemException, SaAuthenticationException, SaDDCException;

	public String readVersionDocumentFilename (String versionid, int elementNumber) throws SaSystemException,SaAuthenticationException, SaDDCException;
	
	public String getACLNames(String regId) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	/**
	 * Changing the ACL returns SaSaveInfo and takes a version comment, like the create and update
	 * methods, and adds SaSetACLException.
	 */
	public SaSaveInfo setACLName(String ddcname, String documentHDOC, String aclName, String versionComment) throws SaSystemException, SaAuthenticationException, 
    SaDDCException, SaSetACLException;
	
	public List<String> getInvolvedUsers(String documentHDOC) throws SaSystemException, SaAuthenticationException, SaDDCException;
	
	public List<String> getAllACLs() throws SaSystemException,SaAuthenticationException;
	
	public SaDocAccessData getDocumentAccessData(String regid) throws SaSystemException, SaAuthenticationException;
	
	/**
	 * Declares SaLockException, as lockDocument and unlockDocument do.
	 */
	public SaLockInfo getLockInfo(String regid) throws SaSystemException,SaAuthenticationException,SaLockException;
}
