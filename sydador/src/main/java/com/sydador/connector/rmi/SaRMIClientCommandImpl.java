/*
 * Forwards document, lock, ACL, version, workspace, search and transaction requests to a remote
 * SaRMIServerCommand stub found in an RMI registry, and turns the exceptions those remote calls
 * raise into the Sa* exception types callers expect. A constructor resolves the stub once; after
 * that each method makes a single call on it and passes its arguments through unchanged, except
 * writeDocument, which replaces a null filename. Where a method catches ServerException, it
 * matches the server-side exception in the cause against SaRMI* types and rethrows the matching
 * Sa* exception; anything unmatched, and any other RemoteException, becomes SaSystemException. The
 * int returned by logon and the token arguments of the other methods are forwarded as given, and
 * no session state is kept here.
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
import com.sydador.rmi.common.SaRMIServerCommand;
import com.sydador.rmi.serverexception.SaRMIAuthenticationException;
import com.sydador.rmi.serverexception.SaRMIDDCException;
import com.sydador.rmi.serverexception.SaRMIGetNodeException;
import com.sydador.rmi.serverexception.SaRMIHibernateExeption;
import com.sydador.rmi.serverexception.SaRMILockException;
import com.sydador.rmi.serverexception.SaRMIPropertyException;
import com.sydador.rmi.serverexception.SaRMISQLException;
import com.sydador.rmi.serverexception.SaRMISearchFieldException;
import com.sydador.rmi.serverexception.SaRMISetACLException;
import com.sydador.rmi.serverexception.SaRMISetContentException;
import com.sydador.rmi.serverexception.SaRMISetNodeException;
import com.sydador.util.SaJSRSearchCriteria;
import com.sydador.util.SaServerConfig;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Every method delegates to the one stub and keeps nothing between calls, so a caller can issue
 * calls with different tokens through the same instance.
 */
public class SaRMIClientCommandImpl implements SaRMIClientCommand  {
			
	private static final Logger LOGGER = Logger.getLogger(SaRMIClientCommandImpl.class);
	/**
	 * Assigned only in the constructors, from the registry lookup; a failed lookup throws out of
	 * the constructor, so no instance is returned without the assignment having run.
	 */
	private SaRMIServerCommand appl = null;
	
	/**
	 * Reads the registry location from SaServerConfig instead of taking it as arguments.
	 */
	public SaRMIClientCommandImpl() throws RemoteException, NotBoundException {
		LOGGER.debug("Start SaRMIApplication object.");
		String servername = SaServerConfig.getInstance().getValue("brokerhost");
		// Integer.parseInt throws an unchecked NumberFormatException when the "port" setting is
		// not a plain decimal integer, for example "10 99" or an empty string; the constructor
		// does not declare it, and it reaches the caller directly.
		int serverport = Integer.parseInt(SaServerConfig.getInstance().getValue("port"));
		// getRegistry only builds a local reference to the registry and does not connect, so an
		// unreachable host first shows up as a RemoteException from lookup on the next line.
		Registry registry = LocateRegistry.getRegistry(servername,serverport);		
		// The binding name "SaRMIServer" must match the name the server registered; if no such
		// binding exists, lookup throws NotBoundException, which the constructor passes on.
		appl = (SaRMIServerCommand)registry.lookup("SaRMIServer");
		LOGGER.debug("SaRMIApplication object created.");
	}

	/**
	 * Same lookup as the no-argument constructor, but the caller supplies host and port, so
	 * SaServerConfig is not consulted at all.
	 */
	public SaRMIClientCommandImpl(String host, int port) throws RemoteException, NotBoundException {
		LOGGER.debug("Start SaRMIApplication object.");
		Registry registry = LocateRegistry.getRegistry(host,port);		
		appl = (SaRMIServerCommand)registry.lookup("SaRMIServer");
		LOGGER.debug("SaRMIApplication object created.");
	}

	/**
	 * The socket factory is used for the connection to the registry; the stub returned by lookup
	 * talks to the server through whatever socket factory the server exported it with.
	 */
	public SaRMIClientCommandImpl(String host, int port, RMIClientSocketFactory socketFactory) throws RemoteException, NotBoundException {
		LOGGER.debug("Start SaRMIApplication object.");
		Registry registry = LocateRegistry.getRegistry(host,port,socketFactory);		
		appl = (SaRMIServerCommand)registry.lookup("SaRMIServer");
		LOGGER.debug("SaRMIApplication object created.");
	}
	
	/**
	 * Maps authentication and get-node failures to their own types and everything else to
	 * SaSystemException. The ServerException clause must come before the RemoteException clause
	 * because ServerException extends RemoteException; in the reverse order the compiler rejects
	 * the second clause as unreachable.
	 */
	public void closeDocument(int token,SaJNIDocHandle handle) throws SaSystemException,SaAuthenticationException, SaGetNodeException {
		try {
			LOGGER.debug("Close document started.");
			appl.closeDocument(token, handle);
			LOGGER.debug("Close document finished.");
		}
		catch (ServerException e) {
			// RMI delivers a RemoteException raised while the server runs the call wrapped in
			// ServerException, and getCause returns that inner exception. If the cause is null,
			// every instanceof test is false and the fallback branch runs.
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				// The fallback wraps the ServerException itself, not its cause. Its getMessage
				// includes the nested exception's message, and the original server exception stays
				// reachable one level deeper through getCause.
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
		}
	}

	/**
	 * Adds a DDC mapping to the closeDocument pattern. The first matching instanceof test wins, so
	 * if one SaRMI type extends another, the order of the tests decides which Sa* exception the
	 * caller sees.
	 */
	public boolean deleteDocument(int token, int mode, String hDoc) throws SaSystemException, SaAuthenticationException, SaGetNodeException, SaDDCException {
		LOGGER.debug("Delete document started.");
		// The false initial value never reaches the caller: every catch branch throws, so the
		// return runs only after the remote call has assigned result.
		boolean result = false;
		try {
			result = appl.deleteDocument(token, mode, hDoc);
		}
		catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
		}
		// Logged only on success; on failure control leaves through a throw inside a catch block
		// and skips this line.
		LOGGER.debug("Delete document finished.");
		return result;
	}

	/**
	 * Returns the server's boolean unchanged; only authentication failures get their own type
	 * here, and every other server error becomes SaSystemException.
	 */
	public boolean logoff(int token) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.logoff(token);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
			
		}
	}

	/**
	 * Overload without a password; username, type and mandant go to the server as they are, and
	 * its int result is returned unchanged.
	 */
	public int logon(String username, int type, String mandant) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.logon(username,type,mandant);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
			
		}
	}

	/**
	 * Same mapping as the overload without a password; the password string is forwarded exactly as
	 * given, and no check or transformation happens on this side.
	 */
	public int logon(String username, String password, int type, String mandant) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.logon(username,password,type,mandant);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
			
		}
	}
	
	/**
	 * The list returned by the server is passed straight to the caller; authentication errors are
	 * distinguished, and all others collapse into SaSystemException.
	 */
	public List<String> getAllACLs(int token) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.getAllACLs(token);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
			
		}
	}

	/**
	 * ddcName is forwarded unchecked. Any server-side error other than an authentication failure,
	 * whatever its type, surfaces as SaSystemException.
	 */
	public SaFieldDescription[] getFieldDescriptions(int token, String ddcName) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.getFieldDescriptions(token, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
			
		}
	}

	/**
	 * Only the token is sent; the array comes back from the server exactly as returned.
	 */
	public String[] loadDDCNames(int token) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.loadDDCNames(token);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage(),e);
			
		}
	}
	
	/**
	 * currentRevision and element are forwarded as given. A RemoteException that is not a
	 * ServerException, such as a failed connection, becomes SaSystemException carrying only the
	 * message text.
	 */
	public SaJNIReadBuffer readDocumentFirst(int token, String hdoc, boolean currentRevision, int element) throws SaSystemException,SaAuthenticationException, SaGetNodeException {
		try {
			return appl.readDocumentFirst(token, hdoc, currentRevision, element);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Takes the handle instead of an hdoc string. Set-node failures get their own type here, in
	 * addition to authentication and get-node.
	 */
	public SaJNIReadBuffer readDocumentNext(int token, SaJNIDocHandle handle) throws SaSystemException,SaAuthenticationException, SaSetNodeException, SaGetNodeException {
		try {
			return appl.readDocumentNext(token, handle);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISetNodeException) {
				throw new SaSetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Looks up metadata by versionID; authentication is tested first, then get-node, then DDC,
	 * with SaSystemException for anything else.
	 */
	public SaVersionData readVersionMetadata(int token, String versionID) throws SaSystemException,SaAuthenticationException, SaDDCException, SaGetNodeException {
		try {
			return appl.readVersionMetadata(token, versionID);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * The values list is sent as given. Tests run in the order authentication, DDC, get-node; this
	 * differs from saveDocument, which tests get-node before DDC.
	 */
	public SaSaveInfo createDocument(int token, String dbName, List<SaPropertyValue> values) throws SaSystemException,SaAuthenticationException, SaDDCException, SaGetNodeException {
		try {
			return appl.createDocument(token, dbName, values);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * hexUID, dbName and metadata are forwarded unchanged, and the server's SaSaveInfo is
	 * returned. The mapping covers authentication, get-node and DDC.
	 */
	public SaSaveInfo saveDocument(int token, String hexUID, String dbName, List<SaPropertyValue> metadata) throws SaSystemException,SaAuthenticationException, SaGetNodeException, SaDDCException {
		try {
			return appl.saveDocument(token, hexUID, dbName, metadata);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * All six arguments are forwarded in the same order. This has the widest mapping of the save
	 * operations: authentication, DDC, get-node and set-node each keep their own type.
	 */
	public SaSaveInfo storeDocument(int token, boolean isNew, int commitMode, String versionComment, String dbName, String acls) throws SaSystemException,SaAuthenticationException, SaGetNodeException, SaSetNodeException, SaDDCException {
		try {
			return appl.storeDocument(token, isNew, commitMode, versionComment, dbName, acls);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISetNodeException) {
				throw new SaSetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Same exception mapping as readVersionMetadata; the only input besides the token is the
	 * versionID string.
	 */
	public SaSaveInfo restoreVersion(int token, String versionID) throws SaSystemException,SaAuthenticationException, SaDDCException, SaGetNodeException {
		try {
			return appl.restoreVersion(token, versionID);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * buffer and isLast go to the server unchanged; set-content failures are distinguished
	 * alongside authentication and get-node.
	 */
	public void writeDocument(int token, String filename, byte[] buffer, boolean isLast) throws SaSystemException,SaAuthenticationException, SaGetNodeException, SaSetContentException {
		try {
			// A null filename is replaced by an empty string before the remote call, so
			// writeDocument(t, null, buf, true) sends "" to the server. A null buffer is not
			// replaced and is sent as null.
			if (filename == null) {filename="";}
			appl.writeDocument(token, filename, buffer, isLast);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISetContentException) {
				throw new SaSetContentException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Uses the same three mapped types as writeDocument; nothing is returned, and success is
	 * signalled only by the absence of an exception.
	 */
	public void clearContent(int token) throws SaSystemException,SaAuthenticationException, SaGetNodeException, SaSetContentException {
		try {
			appl.clearContent(token);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISetContentException) {
				throw new SaSetContentException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
		
	}

	/**
	 * Maps authentication, get-node and lock failures.
	 */
	public SaLockInfo getLockInfo(int token, String sysRowId) throws SaSystemException, SaAuthenticationException, SaLockException, SaGetNodeException {
		try {
			return appl.getLockInfo(token, sysRowId);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			// Written as a plain if, but both earlier branches throw, so control reaches this test
			// only when neither matched; the effect is the same as an else-if chain.
			if (ex instanceof SaRMILockException) {
				throw new SaLockException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * lockType and disableExceptions are forwarded untouched, so any meaning they carry is applied
	 * on the server. Property failures are mapped here, in addition to authentication, lock and
	 * get-node.
	 */
	public boolean lockNode(int token, String sysRowId, String ddcName, int lockType, boolean disableExceptions) throws SaSystemException,SaAuthenticationException, SaLockException, SaGetNodeException, SaPropertyException {
		try {
			return appl.lockNode(token, sysRowId, ddcName, lockType, disableExceptions);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMILockException) {
				throw new SaLockException(ex.getMessage(),ex);
			}
			// Reached only when neither earlier test matched, because those branches throw; the
			// same holds for the property test after it.
			if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			if (ex instanceof SaRMIPropertyException) {
				throw new SaPropertyException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Same chain as lockNode without the property case; the server's boolean is returned
	 * unchanged.
	 */
	public boolean unlockNode(int token, String sysRowId, String ddcName) throws SaSystemException,SaAuthenticationException, SaLockException, SaGetNodeException {
		try {
			return appl.unlockNode(token, sysRowId, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMILockException) {
				throw new SaLockException(ex.getMessage(),ex);
			}
			if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Only authentication and get-node get their own types; the access data object comes back as
	 * the server returned it.
	 */
	public SaJNIDocAccessData getNodeAccessData(int token, String hDoc) throws SaSystemException,SaAuthenticationException, SaGetNodeException {
		try {
			return appl.getNodeAccessData(token, hDoc);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Only RemoteException is caught, and that includes ServerException, so every server-side
	 * failure here, whatever its cause, becomes SaSystemException with just the message. The
	 * commit flag is passed through.
	 */
	public void finishTransaction(int token, boolean commit) throws SaSystemException {
		try {
			appl.finishTransaction(token, commit);
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
		}
	}

	/**
	 * Nothing on this side records that a transaction was started, so pairing this call with
	 * finishTransaction is left to the caller and the server.
	 */
	public void startTransaction(int token) throws SaSystemException {
		try {
			appl.startTransaction(token);
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
		}
	}

	/**
	 * Both catch clauses produce the same SaSystemException from the message, so server-side and
	 * transport failures cannot be told apart by type. The returned List is raw and
	 * unparameterised.
	 */
	public List executeHQLQuery(int token, String query, List<String> values) throws SaSystemException {
		try {
			return appl.executeHQLQuery(token, query, values); 
		} catch (ServerException e) {
			throw new SaSystemException(e.getMessage());
		}
		catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
		}
	}

	/**
	 * Catches only RemoteException, so server errors of every kind arrive as SaSystemException.
	 */
	public String[] getBackLinks(int token, String sysRowId, String ddcName) throws SaSystemException {
		try {
			return appl.getBackLinks(token, sysRowId, ddcName);
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
		}
	}

	/**
	 * SQL and Hibernate failures reported by the server both map to SaDBException. Unmatched
	 * server errors become SaSystemException holding only the ServerException message.
	 */
	public List<SaPropertyValue[]> getStringQueryResult(int token, String hqlQuery) throws SaSystemException,SaAuthenticationException, SaDBException {
		try {
			return appl.getStringQueryResult(token, hqlQuery);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISQLException) {
				throw new SaDBException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIHibernateExeption) {
				throw new SaDBException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage());
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
		}
	}

	/**
	 * @deprecated use getStringQueryResult instead of search
	 * @see #getStringQueryResult
	 */
	@Deprecated
	public List<SaPropertyValue[]> search(int token, String ddcName, String[] ddcFields, List<SaSearchCriteria> criteria) throws SaSystemException,SaAuthenticationException, SaDDCException, SaSearchFieldException {
		// Maps authentication, DDC and search-field failures. ddcFields and criteria are forwarded
		// as given.
		try {
			return appl.search(token, ddcName, ddcFields, criteria);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISearchFieldException) {
				throw new SaSearchFieldException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Like getBackLinks, it distinguishes no server exception types; every failure is
	 * SaSystemException.
	 */
	public List<String> getPath(int token, String sysRowId, String ddcName) throws SaSystemException {
		try {
			return appl.getPath(token, sysRowId, ddcName);
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Returns a single String from the server; the mapping covers authentication, DDC and
	 * get-node.
	 */
	public String getACLNames(int token, String hDoc) throws SaSystemException,SaAuthenticationException, SaDDCException, SaGetNodeException {
		try {
			return appl.getACLNames(token, hDoc);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Same mapping and tests in the same order as getACLNames, returning the server's list
	 * unchanged.
	 */
	public List<String> getInvolvedUsers(int token, String hDoc) throws SaSystemException,SaAuthenticationException, SaDDCException, SaGetNodeException {
		try {
			return appl.getInvolvedUsers(token, hDoc);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Maps five types, tested in the order authentication, DDC, set-ACL, set-node, get-node, with
	 * SaSystemException for any other cause.
	 */
	public SaSaveInfo setACLName(int token, String ddcname, String hDoc, String acl, int commitMode, String versionComment) throws SaSystemException,SaAuthenticationException, SaDDCException, SaGetNodeException, SaSetNodeException, SaSetACLException {
		try {
			return appl.setACLName(token, ddcname, hDoc, acl, commitMode, versionComment);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISetACLException) {
				throw new SaSetACLException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMISetNodeException) {
				throw new SaSetNodeException(ex.getMessage(),ex);
			} 
			else if (ex instanceof SaRMIGetNodeException) {
				throw new SaGetNodeException(ex.getMessage(),ex);
			} 
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Takes the token as the last argument, unlike most methods here, and maps every failure to
	 * SaSystemException.
	 */
	public List<Map> getSearchResultSet(List<String> defnames, List<SaJSRSearchCriteria> criteriaList, String ddcName, int token) throws SaSystemException {
		try {
			return appl.getSearchResultSet(defnames, criteriaList, ddcName, token);
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
		}
	}
	
	/**
	 * The fields array selects what the server reads. Only authentication errors are
	 * distinguished.
	 */
	public SaPropertyValue[] readDocumentMetadata(int token, String sysRowId, String ddcName, String[] fields) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.readDocumentMetadata(token, sysRowId, ddcName, fields);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Argument order puts the token last. sysRowId, srcId and ddcName are all Strings, so swapping
	 * two of them still compiles and is only caught by the server, if at all.
	 */
	public int insertBacklink(String sysRowId, String srcId, String ddcName, int token) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.insertBacklink(sysRowId, srcId, ddcName, token);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Shares insertBacklink's argument order but catches only RemoteException, so an
	 * authentication failure here arrives as SaSystemException.
	 */
	public int removeBackLink(String sysRowId, String srcId, String ddcName, int token) throws SaSystemException {
		try {
			return appl.removeBackLink(sysRowId, srcId, ddcName, token);
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * The parameter order is ddcName before sysrowID, the reverse of getChilds and the methods
	 * after it; both are Strings, so the compiler does not detect a swapped call.
	 */
	public List<String> getVersionList(int token, String ddcName, String sysrowID) throws SaSystemException,SaAuthenticationException {
		try {
			return appl.getVersionList(token, ddcName, sysrowID);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * sysRowId comes before ddcName here. Authentication and DDC failures have their own types.
	 */
	public String[] getChilds(int token, String sysRowId, String ddcName) throws SaSystemException,SaAuthenticationException, SaDDCException {
		try {
			return appl.getChilds(token, sysRowId, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}
	
	/**
	 * Looks up by nodeHDoc rather than sysRowId, with the same authentication and DDC mapping as
	 * getChilds.
	 */
	public List<String> getHDocForLinks(int token, String nodeHDoc, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getHDocForLinks(token, nodeHDoc, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Returns one String for the given sysRowId, and forwards both arguments unchanged.
	 */
	public String getHDocForSysRowId(int token, String sysRowId, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getHDocForSysRowId(token, sysRowId, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}
	
	/**
	 * Returns the map the server builds, keyed by String.
	 */
	public Map<String, SaPropertyValue> getLinkedPropertyResultSet(int token, String nodeHDoc, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getLinkedPropertyResultSet(token, nodeHDoc, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}
	
	/**
	 * Same shape as getLinkedPropertyResultSet but keyed by sysRowId rather than nodeHDoc.
	 */
	public Map<String, SaPropertyValue> getNodeResultSet(int token, String sysRowId, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getNodeResultSet(token, sysRowId, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Resolves by the name argument; authentication and DDC errors keep their own types.
	 */
	public String getWorkspaceHDoc(int token, String name, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getWorkspaceHDoc(token, name, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Returns the server's array unchanged, with the same two mapped types as the other workspace
	 * calls.
	 */
	public String[] getWorkspaceNames(int token, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getWorkspaceNames(token, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}

	/**
	 * Each element is a String-to-String map as built by the server, and the list is returned
	 * without further processing.
	 */
	public List<Map<String, String>> getWorkspaces(int token, String ddcName) throws SaSystemException, SaAuthenticationException, SaDDCException {
		try {
			return appl.getWorkspaces(token, ddcName);
		} catch (ServerException e) {
			Throwable ex = e.getCause();
			if (ex instanceof SaRMIAuthenticationException) {
				throw new SaAuthenticationException(ex.getMessage(),ex);
			}
			else if (ex instanceof SaRMIDDCException) {
				throw new SaDDCException(ex.getMessage(),ex);
			}	
			else {
				throw new SaSystemException(e.getMessage(),e);
			}
		} catch (RemoteException e) {
			throw new SaSystemException(e.getMessage());
			
		}
	}
}
