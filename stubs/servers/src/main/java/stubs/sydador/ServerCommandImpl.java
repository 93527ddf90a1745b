/*
 * Imitates the sydador RMI server command interface over the in-memory data of a BrokerStore, so
 * its code shows nothing of how the real server behaves. Sessions, documents, versions, locks,
 * ACLs and open reads all live in that one shared store, and most methods resolve the session ID
 * through store.session inside a block synchronized on the store. Writing needs a fixed order per
 * session: createDocument or saveDocument sets the session's pending document, writeDocument
 * appends content chunks to it, and storeDocument turns it into a new version, mirrors the
 * document and raises a create or update event. Reading goes readDocumentFirst, then
 * readDocumentNext with the returned handle, then closeDocument, with each open read keyed by
 * version handle and file name in the session. Searches build parameterized SQL for store.query
 * and convert its rows with store.toProperties.
 */
package stubs.sydador;

import com.sydador.constants.SaConstants;
import com.sydador.intf.SaFieldDescription;
import com.sydador.intf.SaLockInfo;
import com.sydador.intf.SaPropertyValue;
import com.sydador.intf.SaSaveInfo;
import com.sydador.intf.SaSearchCriteria;
import com.sydador.intf.SaValue;
import com.sydador.intf.SaVersionData;
import com.sydador.jni.SaJNIDocAccessData;
import com.sydador.jni.SaJNIDocHandle;
import com.sydador.jni.SaJNIFieldDescription;
import com.sydador.jni.SaJNILockInfo;
import com.sydador.jni.SaJNIReadBuffer;
import com.sydador.jni.SaJNISaveInfo;
import com.sydador.jni.SaJNIValue;
import com.sydador.jni.SaJNIVersionData;
import com.sydador.rmi.SaPropertyValueImpl;
import com.sydador.rmi.SaVersionDataImpl;
import com.sydador.rmi.common.SaRMIServerCommand;
import com.sydador.rmi.serverexception.SaRMIAuthenticationException;
import com.sydador.rmi.serverexception.SaRMIDDCException;
import com.sydador.rmi.serverexception.SaRMIGetNodeException;
import com.sydador.rmi.serverexception.SaRMILockException;
import com.sydador.rmi.serverexception.SaRMISearchFieldException;
import com.sydador.rmi.serverexception.SaRMISetACLException;
import com.sydador.rmi.serverexception.SaRMISetContentException;
import com.sydador.rmi.serverexception.SaRMISetNodeException;
import com.sydador.util.SaJSRSearchCriteria;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sydador.BrokerStore.Doc;
import stubs.sydador.BrokerStore.Element;
import stubs.sydador.BrokerStore.Pending;
import stubs.sydador.BrokerStore.Session;
import stubs.sydador.BrokerStore.Version;

/**
 * Stand-in for the broker's "SaRMIServer" object (an outside server): sessions, documents with
 * versions and content, chunked reads, locks, ACLs and searches, over the data of a
 * {@link BrokerStore}. The arguments are taken as the sydador client sends them.
 */
public class ServerCommandImpl implements SaRMIServerCommand {

	private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+(\\w+)");

	private final BrokerStore store;

	public ServerCommandImpl(BrokerStore brokerStore) {
		this.store = brokerStore;
	}

	/**
	 * Logon without password, after the client's LDAP bind; the third argument is the mandant.
	 */
	public int logon(String userName, int sessionType, String mandant) throws RemoteException {
		return store.logon(userName, null, sessionType, mandant, false);
	}

	public int logon(String userName, String password, int type, String mandant) throws RemoteException {
		return store.logon(userName, password, type, mandant, true);
	}

	public boolean logoff(int sessionID) throws RemoteException {
		return store.logoff(sessionID);
	}

	public String[] loadDDCNames(int sessionID) throws RemoteException {
		synchronized (store) {
			store.session(sessionID);
			return store.ddcs.keySet().toArray(new String[0]);
		}
	}

	public SaFieldDescription[] getFieldDescriptions(int sessionID, String ddcName) throws RemoteException {
		store.session(sessionID);
		return store.fields(ddcName);
	}

	public List<String> getAllACLs(int sessionID) throws RemoteException {
		synchronized (store) {
			store.session(sessionID);
			return new ArrayList<String>(store.acls.keySet());
		}
	}

	private Doc readable(Session session, String id) throws RemoteException {
		Doc doc = store.doc(session, id);
		if ((store.rights(session, doc) & SaConstants.ACC_READ) == 0) {
			throw new SaRMIAuthenticationException("insufficient rights for reading " + id);
		}
		return doc;
	}

	/**
	 * Checks the right and that no other user holds a lock.
	 */
	private Doc changeable(Session session, String id, int right) throws RemoteException {
		Doc doc = store.doc(session, id);
		if ((store.rights(session, doc) & right) == 0) {
			throw new SaRMIAuthenticationException("insufficient rights on " + id);
		}
		if (doc.lockUser != null && !doc.lockUser.equals(session.user)) {
			throw new SaRMILockException("Node " + doc.sysRowId + " is locked by " + doc.lockUser);
		}
		return doc;
	}

	private static String readKey(String hdoc, String fileName) {
		return hdoc + "|" + fileName;
	}

	/**
	 * Opens element <code>element</code> (from 1) of the version hdoc, or of the document's
	 * current version; the buffer holds the first chunk, the handle the size and the offset
	 * after it.
	 */
	public SaJNIReadBuffer readDocumentFirst(int sessionID, String hdoc, boolean currentRevision, int element) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Doc doc = readable(session, hdoc);
			Version version = currentRevision ? doc.current() : BrokerStore.version(doc, hdoc);
			if (version == null) {
				version = doc.current();
			}
			if (element < 1 || element > version.elements.size()) {
				throw new SaRMIGetNodeException("Document " + hdoc + " has no content element " + element);
			}
			Element content = version.elements.get(element - 1);
			SaJNIDocHandle handle = new SaJNIDocHandle(store.newRead(), 0, 0, 0, 0, version.elements.size());
			handle.setUID(version.hdoc, doc.sysRowId);
			handle.setFileName(content.fileName);
			session.reads.put(readKey(version.hdoc, content.fileName), content.data);
			return chunk(handle, content.data, 0);
		}
	}

	private SaJNIReadBuffer chunk(SaJNIDocHandle handle, byte[] data, int offset) {
		int end = Math.min(data.length, offset + store.chunkSize);
		handle.setSizeAndOffset(data.length, end);
		return new SaJNIReadBuffer(handle, Arrays.copyOfRange(data, offset, end), handle.getFileName());
	}

	public SaJNIReadBuffer readDocumentNext(int sessionID, SaJNIDocHandle docHandle) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			byte[] data = session.reads.get(readKey(docHandle.getDocID(), docHandle.getFileName()));
			if (data == null || docHandle.isClosed()) {
				throw new SaRMIGetNodeException("No open read of " + docHandle.getDocID());
			}
			return chunk(docHandle, data, (int) docHandle.getOffset());
		}
	}

	public void closeDocument(int sessionID, SaJNIDocHandle docHandle) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			if (session.reads.remove(readKey(docHandle.getDocID(), docHandle.getFileName())) == null) {
				throw new SaRMIGetNodeException("No open read of " + docHandle.getDocID());
			}
		}
	}

	/**
	 * @param id sysRowId (current version) or handle of a version
	 * @param ddcName DDC of the document
	 * @param fieldList fields to read, all if null or empty
	 */
	public SaPropertyValue[] readDocumentMetadata(int sessionID, String id, String ddcName, String[] fieldList) throws RemoteException {
		synchronized (store) {
			Doc doc = readable(store.session(sessionID), id);
			Version version = BrokerStore.version(doc, id);
			return properties(doc, version == null ? doc.current() : version, fieldList);
		}
	}

	private SaPropertyValue[] properties(Doc doc, Version version, String[] fieldList) {
		if (fieldList == null || fieldList.length == 0) {
			return version.props.values().toArray(new SaPropertyValue[0]);
		}
		SaPropertyValue[] result = new SaPropertyValue[fieldList.length];
		for (int i = 0; i < fieldList.length; i++) {
			SaPropertyValue value = version.props.get(fieldList[i].toLowerCase());
			result[i] = value != null ? value : new SaPropertyValueImpl(doc.ddc, fieldList[i]);
		}
		return result;
	}

	public SaVersionData readVersionMetadata(int sessionID, String hdoc) throws RemoteException {
		synchronized (store) {
			Doc doc = readable(store.session(sessionID), hdoc);
			Version version = BrokerStore.version(doc, hdoc);
			if (version == null) {
				throw new SaRMIGetNodeException("No version " + hdoc);
			}
			return new SaVersionDataImpl(new SaJNIVersionData(version.user, version.hdoc, version.revision),
					version.props.values().toArray(new SaPropertyValue[0]));
		}
	}

	/**
	 * Stores the version hdoc again as the newest version; its revision number is the number of
	 * the restored version.
	 */
	public SaSaveInfo restoreVersion(int sessionID, String hdoc) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Doc doc = changeable(session, hdoc, SaConstants.ACC_WRITE);
			Version old = BrokerStore.version(doc, hdoc);
			if (old == null) {
				throw new SaRMIGetNodeException("No version " + hdoc);
			}
			Version version = new Version();
			version.hdoc = store.newId();
			version.user = session.user;
			version.revision = String.valueOf(doc.versions.indexOf(old));
			version.props.putAll(old.props);
			version.elements.addAll(old.elements);
			List<String> changed = changedFields(doc.current(), version);
			doc.versions.add(version);
			store.mirror(doc);
			store.raise(doc, SaConstants.EVENT_TYPE_UPDATE, changed);
			return new SaJNISaveInfo(version.hdoc, doc.sysRowId);
		}
	}

	/**
	 * @param flags 2 deletes the document with all versions, else only the version hdoc (the
	 *        document with its last version)
	 */
	public boolean deleteDocument(int sessionID, int flags, String hdoc) throws RemoteException {
		synchronized (store) {
			Doc doc = changeable(store.session(sessionID), hdoc, SaConstants.ACC_DELETE);
			Version version = BrokerStore.version(doc, hdoc);
			if (flags == 2 || version == null || doc.versions.size() == 1) {
				store.docs.remove(doc.sysRowId);
			} else {
				doc.versions.remove(version);
			}
			store.mirror(doc);
			store.raise(doc, SaConstants.EVENT_TYPE_DELETE, new ArrayList<String>());
			return true;
		}
	}

	/**
	 * @return the values with the DDC's field names, keyed by lower case name
	 */
	private Map<String, SaPropertyValue> checkedValues(String ddc, List<SaPropertyValue> values) throws RemoteException {
		SaJNIFieldDescription[] fields = store.fields(ddc);
		Map<String, SaPropertyValue> result = new LinkedHashMap<String, SaPropertyValue>();
		for (SaPropertyValue value : values == null ? new ArrayList<SaPropertyValue>() : values) {
			SaJNIFieldDescription field = null;
			for (SaJNIFieldDescription candidate : fields) {
				if (candidate.getName().equalsIgnoreCase(value.getName())) {
					field = candidate;
				}
			}
			if (field == null) {
				throw new SaRMIDDCException("Unknown field " + value.getName() + " in DDC " + ddc);
			}
			List<SaJNIValue> jniValues = new ArrayList<SaJNIValue>();
			for (SaValue single : value.getValues()) {
				jniValues.add((SaJNIValue) single);
			}
			result.put(field.getName().toLowerCase(),
					new SaPropertyValueImpl(store.ddcName(ddc), field.getName(), jniValues.toArray(new SaJNIValue[0])));
		}
		return result;
	}

	/**
	 * Begins a new document; it exists after storeDocument.
	 */
	public SaSaveInfo createDocument(int sessionID, String ddcName, List<SaPropertyValue> values) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			if (session.readonly) {
				throw new SaRMIAuthenticationException("User " + session.user + " may not create documents");
			}
			Pending pending = new Pending();
			pending.ddc = store.ddcName(ddcName);
			pending.props = checkedValues(ddcName, values);
			pending.hdoc = store.newId();
			pending.sysRowId = "SR" + store.newId();
			session.pending = pending;
			return new SaJNISaveInfo(pending.hdoc, pending.sysRowId);
		}
	}

	/**
	 * Begins a new version of the document hdoc with its current fields and content, the given
	 * values replacing fields.
	 */
	public SaSaveInfo saveDocument(int sessionID, String hdoc, String ddcName, List<SaPropertyValue> values) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Doc doc = changeable(session, hdoc, SaConstants.ACC_WRITE);
			Pending pending = new Pending();
			pending.doc = doc;
			pending.ddc = doc.ddc;
			pending.hdoc = doc.current().hdoc;
			pending.sysRowId = doc.sysRowId;
			pending.props.putAll(doc.current().props);
			pending.props.putAll(checkedValues(doc.ddc, values));
			pending.elements.addAll(doc.current().elements);
			session.pending = pending;
			return new SaJNISaveInfo(pending.hdoc, pending.sysRowId);
		}
	}

	private static List<String> changedFields(Version old, Version now) {
		List<String> changed = new ArrayList<String>();
		for (Map.Entry<String, SaPropertyValue> entry : now.props.entrySet()) {
			SaPropertyValue before = old.props.get(entry.getKey());
			if (before == null || !Arrays.equals(before.getStringValues(), entry.getValue().getStringValues())) {
				changed.add(entry.getValue().getName());
			}
		}
		return changed;
	}

	/**
	 * Stores the document begun by createDocument or saveDocument as a new version. The revision
	 * number of a version after the first is its index.
	 * 
	 * @param acl ACL to set, unchanged if null or empty
	 */
	public SaSaveInfo storeDocument(int sessionID, boolean isNew, int commitMode, String versionComment, String ddcName, String acl)
			throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Pending pending = session.pending;
			if (pending == null) {
				throw new SaRMISetNodeException("No document to store; call createDocument or saveDocument first");
			}
			if (acl != null && acl.length() > 0 && !store.acls.containsKey(acl)) {
				throw new SaRMISetNodeException("Unknown ACL " + acl);
			}
			finishElement(pending);
			Doc doc = pending.doc;
			if (doc == null) {
				doc = new Doc();
				doc.sysRowId = pending.sysRowId;
				doc.ddc = pending.ddc;
				doc.mandant = session.mandant;
			} else if (!store.docs.containsKey(doc.sysRowId)) {
				throw new SaRMIGetNodeException("Node was deleted: " + doc.sysRowId);
			}
			Version version = new Version();
			version.hdoc = doc.versions.isEmpty() ? pending.hdoc : store.newId();
			version.user = session.user;
			version.revision = doc.versions.isEmpty() ? "" : String.valueOf(doc.versions.size());
			version.comment = versionComment;
			version.props = pending.props;
			version.elements = pending.elements;
			List<String> changed = doc.versions.isEmpty() ? new ArrayList<String>() : changedFields(doc.current(), version);
			doc.versions.add(version);
			if (acl != null && acl.length() > 0) {
				doc.acl = acl;
			}
			store.docs.put(doc.sysRowId, doc);
			session.pending = null;
			store.mirror(doc);
			store.raise(doc, version.revision.length() == 0 ? SaConstants.EVENT_TYPE_CREATE : SaConstants.EVENT_TYPE_UPDATE, changed);
			return new SaJNISaveInfo(version.hdoc, doc.sysRowId);
		}
	}

	private static void finishElement(Pending pending) {
		if (pending.current != null) {
			pending.elements.add(new Element(pending.currentName, pending.current.toByteArray()));
			pending.current = null;
		}
	}

	/**
	 * Appends a chunk to the content element being written; the last chunk ends the element, the
	 * next write begins a further one.
	 */
	public void writeDocument(int sessionID, String fileName, byte[] content, boolean last) throws RemoteException {
		synchronized (store) {
			Pending pending = store.session(sessionID).pending;
			if (pending == null) {
				throw new SaRMISetContentException("No document to write; call createDocument or saveDocument first");
			}
			if (pending.current == null) {
				pending.current = new ByteArrayOutputStream();
				pending.currentName = fileName;
			}
			pending.current.write(content, 0, content.length);
			if (last) {
				finishElement(pending);
			}
		}
	}

	public void clearContent(int sessionID) throws RemoteException {
		synchronized (store) {
			Pending pending = store.session(sessionID).pending;
			if (pending == null) {
				throw new SaRMISetContentException("No document to clear; call createDocument or saveDocument first");
			}
			pending.elements.clear();
			pending.current = null;
		}
	}

	/**
	 * @param ddcName DDC of the node
	 * @param disableExceptions if set, a node locked by another user gives false instead of an
	 *        exception
	 */
	public boolean lockNode(int sessionID, String nodeid, String ddcName, int lockOption, boolean disableExceptions) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Doc doc = store.doc(session, nodeid);
			if (doc.lockUser != null && !doc.lockUser.equals(session.user)) {
				if (disableExceptions) {
					return false;
				}
				throw new SaRMILockException("Node " + nodeid + " is locked by " + doc.lockUser);
			}
			if ((store.rights(session, doc) & SaConstants.ACC_WRITE) == 0) {
				throw new SaRMILockException("No right to lock " + nodeid);
			}
			doc.lockUser = session.user;
			doc.lockType = lockOption;
			return true;
		}
	}

	/**
	 * Unlocking a node that is not locked succeeds; a lock of another user is kept.
	 */
	public boolean unlockNode(int sessionID, String nodeid, String ddcName) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Doc doc = store.doc(session, nodeid);
			if (doc.lockUser != null && !doc.lockUser.equals(session.user)) {
				throw new SaRMILockException("Node " + nodeid + " is locked by " + doc.lockUser);
			}
			doc.lockUser = null;
			return true;
		}
	}

	public SaLockInfo getLockInfo(int sessionId, String sysrowid) throws RemoteException {
		synchronized (store) {
			return new SaJNILockInfo(store.doc(store.session(sessionId), sysrowid).lockUser);
		}
	}

	public SaJNIDocAccessData getNodeAccessData(int sessionID, String nodeid) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			int rights = store.rights(session, store.doc(session, nodeid));
			return new SaJNIDocAccessData((rights & SaConstants.ACC_READ) != 0, (rights & SaConstants.ACC_WRITE) != 0,
					(rights & SaConstants.ACC_INDEX) != 0, (rights & SaConstants.ACC_DELETE) != 0);
		}
	}

	/**
	 * Keeps the state of all documents, to go back to it if the transaction is not committed.
	 */
	public void startTransaction(int sessionID) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			session.snapshot = new LinkedHashMap<String, Doc>();
			for (Doc doc : store.docs.values()) {
				session.snapshot.put(doc.sysRowId, doc.copy());
			}
		}
	}

	public void finishTransaction(int sessionID, boolean commit) throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			if (session.snapshot == null) {
				throw new SaRMISetNodeException("No transaction started");
			}
			if (!commit) {
				List<Doc> touched = new ArrayList<Doc>(store.docs.values());
				store.docs = session.snapshot;
				touched.addAll(store.docs.values());
				for (Doc doc : touched) {
					store.mirror(doc);
				}
			}
			session.snapshot = null;
		}
	}

	/**
	 * Runs the query in the session's mandant with the values as parameters.
	 * 
	 * @return the values of a one-column result, else one Object[] per row
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List executeHQLQuery(int sessionID, String sql, List<String> values) throws RemoteException {
		List result = new ArrayList();
		for (Map<String, Object> row : store.query(store.session(sessionID), sql, values)) {
			result.add(row.size() == 1 ? row.values().iterator().next() : row.values().toArray());
		}
		return result;
	}

	/**
	 * Runs the SQL in the session's mandant; one property value per column, named as the field of
	 * the DDC in the FROM clause.
	 */
	public List<SaPropertyValue[]> getStringQueryResult(int sessionID, String query) throws RemoteException {
		Session session = store.session(sessionID);
		Matcher from = FROM.matcher(query);
		String ddc = null;
		for (String name : from.find() ? store.ddcs.keySet() : new ArrayList<String>()) {
			ddc = name.equalsIgnoreCase(from.group(1)) ? name : ddc;
		}
		List<SaPropertyValue[]> result = new ArrayList<SaPropertyValue[]>();
		for (Map<String, Object> row : store.query(session, query, null)) {
			result.add(store.toProperties(ddc, row));
		}
		return result;
	}

	public String[] getBackLinks(int sessionID, String sysRowID, String ddcName) throws RemoteException {
		throw new RemoteException("Links are not kept by this stand-in");
	}

	/**
	 * @return handles of the document's versions, the oldest first
	 */
	public List<String> getVersionList(int sessionID, String ddcName, String sysRowId) throws RemoteException {
		synchronized (store) {
			List<String> result = new ArrayList<String>();
			for (Version version : readable(store.session(sessionID), sysRowId).versions) {
				result.add(version.hdoc);
			}
			return result;
		}
	}

	private String column(String ddc, String field) throws RemoteException {
		for (SaJNIFieldDescription candidate : store.fields(ddc)) {
			if (candidate.getName().equalsIgnoreCase(field)) {
				return candidate.getDbName();
			}
		}
		if ("SYSROWID".equalsIgnoreCase(field) || "HDOC".equalsIgnoreCase(field)) {
			return field.toUpperCase();
		}
		throw new SaRMISearchFieldException("Unknown field " + field + " in DDC " + ddc);
	}

	/**
	 * Documents of the DDC matching all criteria (equal, or between the first and last value).
	 */
	public List<SaPropertyValue[]> search(int sessionID, String ddcName, String[] fieldList, List<SaSearchCriteria> criteria)
			throws RemoteException {
		Session session = store.session(sessionID);
		String ddc = store.ddcName(ddcName);
		StringBuilder sql = new StringBuilder("SELECT SYSROWID, HDOC");
		for (String field : fieldList == null ? new String[0] : fieldList) {
			sql.append(", ").append(column(ddc, field));
		}
		sql.append(" FROM ").append(ddc).append(" WHERE 1=1");
		List<Object> parameters = new ArrayList<Object>();
		for (SaSearchCriteria criterion : criteria == null ? new ArrayList<SaSearchCriteria>() : criteria) {
			sql.append(" AND ").append(column(ddc, criterion.getName()));
			parameters.add(criterion.getFirstValue());
			if (criterion.isSingle()) {
				sql.append(" = ?");
			} else {
				sql.append(" BETWEEN ? AND ?");
				parameters.add(criterion.getLastValue());
			}
		}
		List<SaPropertyValue[]> result = new ArrayList<SaPropertyValue[]>();
		for (Map<String, Object> row : store.query(session, sql.toString(), parameters)) {
			result.add(store.toProperties(ddc, row));
		}
		return result;
	}

	public List<String> getPath(int sessionID, String sysRowId, String ddcName) throws RemoteException {
		throw new RemoteException("Paths are not kept by this stand-in");
	}

	public String getACLNames(int sessionID, String hdoc) throws RemoteException {
		synchronized (store) {
			return readable(store.session(sessionID), hdoc).acl;
		}
	}

	/**
	 * Sets the ACL of the document hdoc ("" for none); needs ACC_PERMISSIONS.
	 */
	public SaSaveInfo setACLName(int sessionID, String ddcName, String hdoc, String aclName, int commitMode, String versionComment)
			throws RemoteException {
		synchronized (store) {
			Session session = store.session(sessionID);
			Doc doc = store.doc(session, hdoc);
			if ((store.rights(session, doc) & SaConstants.ACC_PERMISSIONS) == 0) {
				throw new SaRMISetACLException("No right to set the ACL of " + hdoc);
			}
			if (aclName != null && aclName.length() > 0 && !store.acls.containsKey(aclName)) {
				throw new SaRMISetACLException("Unknown ACL " + aclName);
			}
			changeable(session, hdoc, SaConstants.ACC_PERMISSIONS);
			doc.acl = aclName == null ? "" : aclName;
			store.mirror(doc);
			List<String> changed = new ArrayList<String>();
			changed.add("SysAclList");
			store.raise(doc, SaConstants.EVENT_TYPE_UPDATE, changed);
			return new SaJNISaveInfo(doc.current().hdoc, doc.sysRowId);
		}
	}

	/**
	 * @return the configured users of the document's mandant who may read it
	 */
	public List<String> getInvolvedUsers(int sessionID, String hdoc) throws RemoteException {
		synchronized (store) {
			Doc doc = readable(store.session(sessionID), hdoc);
			List<String> result = new ArrayList<String>();
			for (Map.Entry<String, BrokerStore.User> user : store.users.entrySet()) {
				if (user.getValue().mandant.equals(doc.mandant)
						&& (store.rights(user.getKey(), user.getValue().readonly, doc) & SaConstants.ACC_READ) != 0) {
					result.add(user.getKey());
				}
			}
			return result;
		}
	}

	/**
	 * Search of the sydador query layer: the client sends its session token as the last argument.
	 * 
	 * @return per document the named fields (all if none are named), with SYSROWID and HDOC
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getSearchResultSet(List<String> fieldNames, List<SaJSRSearchCriteria> criteria, String ddcName, int sessionID)
			throws RemoteException {
		Session session = store.session(sessionID);
		String ddc = store.ddcName(ddcName);
		StringBuilder sql = new StringBuilder("SELECT *");
		sql.append(" FROM ").append(ddc).append(" WHERE 1=1");
		List<Object> parameters = new ArrayList<Object>();
		for (SaJSRSearchCriteria criterion : criteria == null ? new ArrayList<SaJSRSearchCriteria>() : criteria) {
			String column = column(ddc, criterion.getName());
			switch (criterion.getType()) {
			case ISNULL:
				sql.append(" AND ").append(column).append(" IS NULL");
				break;
			case ISNOTNULL:
				sql.append(" AND ").append(column).append(" IS NOT NULL");
				break;
			case BETWEEN:
				sql.append(" AND ").append(column).append(" BETWEEN ? AND ?");
				parameters.add(criterion.getFirstValue());
				parameters.add(criterion.getLastValue());
				break;
			case IN:
				sql.append(" AND ").append(column).append(" IN (").append("?, ".repeat(criterion.getValues().size()));
				sql.setLength(sql.length() - 2);
				sql.append(')');
				parameters.addAll(criterion.getValues());
				break;
			case EXISTS:
				throw new SaRMISearchFieldException("EXISTS is not supported by this stand-in");
			default:
				String[] operators = { "=", "<>", "<", ">", "<=", ">=", "LIKE" };
				sql.append(" AND ").append(column).append(' ').append(operators[criterion.getType().ordinal()]).append(" ?");
				parameters.add(criterion.getFirstValue());
			}
		}
		List<Map> result = new ArrayList<Map>();
		for (Map<String, Object> row : store.query(session, sql.toString(), parameters)) {
			Map<String, Object> selected = new HashMap<String, Object>();
			for (SaPropertyValue value : store.toProperties(ddc, row)) {
				if (fieldNames == null || fieldNames.isEmpty() || fieldNames.contains(value.getName())
						|| "SYSROWID".equals(value.getName()) || "HDOC".equals(value.getName())) {
					selected.put(value.getName(), row.get(value.getName().toUpperCase()));
				}
			}
			result.add(selected);
		}
		return result;
	}

	public int insertBacklink(String hdocOfFrom, String hdocOfTo, String ddcName, int sessionID) throws RemoteException {
		throw new RemoteException("Links are not kept by this stand-in");
	}

	public int removeBackLink(String hdocOfFrom, String hdocOfTo, String ddcName, int sessionID) throws RemoteException {
		throw new RemoteException("Links are not kept by this stand-in");
	}

	public String[] getChilds(int sessionID, String sysRowId, String ddcName) throws RemoteException {
		throw new RemoteException("Links are not kept by this stand-in");
	}

	public List<String> getHDocForLinks(int sessionID, String hdoc, String ddcName) throws RemoteException {
		throw new RemoteException("Links are not kept by this stand-in");
	}

	public String getHDocForSysRowId(int sessionID, String sysRowId, String ddcName) throws RemoteException {
		synchronized (store) {
			return readable(store.session(sessionID), sysRowId).current().hdoc;
		}
	}

	public Map<String, SaPropertyValue> getLinkedPropertyResultSet(int sessionID, String id, String ddcName) throws RemoteException {
		return getNodeResultSet(sessionID, id, ddcName);
	}

	/**
	 * @return the fields of the document's current version by lower case name, with "$hdoc" and
	 *         "syspages" (the number of content elements)
	 */
	public Map<String, SaPropertyValue> getNodeResultSet(int sessionID, String id, String ddcName) throws RemoteException {
		synchronized (store) {
			Doc doc = readable(store.session(sessionID), id);
			Map<String, SaPropertyValue> result = new LinkedHashMap<String, SaPropertyValue>(doc.current().props);
			result.put(SaConstants.FIELD_HDOC.toLowerCase(), new SaPropertyValueImpl(doc.ddc, SaConstants.FIELD_HDOC,
					new SaJNIValue[] { new SaJNIValue(doc.current().hdoc, SaConstants.FT_STRING) }));
			result.put(SaConstants.SYSPAGES.toLowerCase(), new SaPropertyValueImpl(doc.ddc, SaConstants.SYSPAGES,
					new SaJNIValue[] { new SaJNIValue(doc.current().elements.size(), SaConstants.FT_INTEGER) }));
			return result;
		}
	}

	public String getWorkspaceHDoc(int sessionID, String folderLinkName, String workspacesDDC) throws RemoteException {
		throw new RemoteException("Workspaces are not kept by this stand-in");
	}

	public String[] getWorkspaceNames(int sessionID, String workspacesDDC) throws RemoteException {
		throw new RemoteException("Workspaces are not kept by this stand-in");
	}

	public List<Map<String, String>> getWorkspaces(int sessionID, String workspacesDDC) throws RemoteException {
		throw new RemoteException("Workspaces are not kept by this stand-in");
	}
}
