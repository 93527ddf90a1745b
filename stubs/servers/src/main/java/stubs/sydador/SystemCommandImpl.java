/*
 * Serves each call from the shared BrokerStore, locking on the store object wherever it reads the
 * store's maps directly. stopServer runs the broker's stop on a new thread, so the remote call can
 * return before the objects are unexported.
 */
package stubs.sydador;

import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaFieldDescription;
import com.sydador.rmi.common.SaRMISystemCommand;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the broker's "SaRMISystem" object (an outside server): settings, DDCs, SQL, event
 * connections, filters and events, locks and ACL names, over the data of a {@link BrokerStore}.
 */
public class SystemCommandImpl implements SaRMISystemCommand {

	private final BrokerStore store;
	private final SydadorBroker broker;

	public SystemCommandImpl(BrokerStore brokerStore, SydadorBroker sydadorBroker) {
		this.store = brokerStore;
		this.broker = sydadorBroker;
	}

	public void stopServer() throws RemoteException {
		new Thread(broker::stop).start();
	}

	/**
	 * The client names its host by the COMPUTERNAME variable, which is unset outside Windows; the
	 * caller's address is taken then.
	 */
	private static String host(String ip) throws RemoteException {
		if (ip != null && ip.length() > 0) {
			return ip;
		}
		try {
			return RemoteServer.getClientHost();
		} catch (ServerNotActiveException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void startEventConnection(String ip, int port) throws RemoteException {
		String connection = host(ip) + ":" + port;
		if (!store.replyConnections.contains(connection)) {
			store.replyConnections.add(connection);
		}
	}

	public void removeEventConnection(String ip, int port) throws RemoteException {
		store.replyConnections.remove(host(ip) + ":" + port);
	}

	public int setEventFilter(SaEventFilter eventFilter) {
		return store.addFilter(eventFilter);
	}

	public boolean removeEventFilter(SaEventFilter eventFilter) {
		return store.removeFilter(eventFilter);
	}

	public void removeAllEventFilters() {
		synchronized (store) {
			store.filters.clear();
		}
	}

	public Properties loadSettings(String section) {
		return store.settings(section);
	}

	public String[] loadDDCNames(String mandant) {
		synchronized (store) {
			return store.ddcs.keySet().toArray(new String[0]);
		}
	}

	public SaFieldDescription[] getFieldDescriptions(String ddcName, String mandant) throws RemoteException {
		return store.fields(ddcName);
	}

	/**
	 * @return DDC name -> name of its table
	 */
	public Map<String, String> getHibernateEntitymap() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		synchronized (store) {
			for (String ddc : store.ddcs.keySet()) {
				result.put(ddc, ddc.toUpperCase());
			}
		}
		return result;
	}

	/**
	 * Runs the SQL over all mandants; each row holds the columns named in aliases (all columns if
	 * none are named).
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> executeQuery(String sql, List<String> aliases) throws RemoteException {
		List<Map> result = new ArrayList<Map>();
		// Alias matching ignores case, and each kept value is stored under the alias as given, so
		// alias "Name" over column NAME gives the key "Name".
		for (Map<String, Object> row : store.query(null, sql, null)) {
			if (aliases == null || aliases.isEmpty()) {
				result.add(new HashMap<String, Object>(row));
				continue;
			}
			Map<String, Object> selected = new HashMap<String, Object>();
			for (String alias : aliases) {
				for (Map.Entry<String, Object> column : row.entrySet()) {
					if (column.getKey().equalsIgnoreCase(alias)) {
						selected.put(alias, column.getValue());
					}
				}
			}
			result.add(selected);
		}
		return result;
	}

	public int executeUpdateSQL(String sql, List<Object> theParameters) throws RemoteException {
		return store.update(sql, theParameters);
	}

	/**
	 * @return sysRowIds of the locked documents of the DDC named by context (all DDCs if null)
	 */
	public List<String> getLocks(String context) {
		List<String> result = new ArrayList<String>();
		synchronized (store) {
			for (BrokerStore.Doc doc : store.docs.values()) {
				if (doc.lockUser != null && (context == null || doc.ddc.equalsIgnoreCase(context))) {
					result.add(doc.sysRowId);
				}
			}
		}
		return result;
	}

	/**
	 * @param sort "desc" for descending order, else ascending
	 */
	public List<String> getLocks(String context, String sort) {
		List<String> result = getLocks(context);
		Collections.sort(result);
		if ("desc".equalsIgnoreCase(sort)) {
			Collections.reverse(result);
		}
		return result;
	}

	public List<String> getDynamicNameProperty(String ddcName, String propertyName) throws RemoteException {
		throw new RemoteException("Dynamic properties are not kept by this stand-in");
	}

	public String getDynamicPropertyAsXML(String ddcName, String propertyName) throws RemoteException {
		throw new RemoteException("Dynamic properties are not kept by this stand-in");
	}

	public String getDynamicPropertyAsXML(String ddcName, String propertyName, String systemServiceToLoad) throws RemoteException {
		throw new RemoteException("Dynamic properties are not kept by this stand-in");
	}

	public List<String> getDynamicPropertyTypeProperty(String ddcName, String propertyName) throws RemoteException {
		throw new RemoteException("Dynamic properties are not kept by this stand-in");
	}

	public boolean removeEvent(SaEvent saEvent) {
		return store.events.remove(saEvent.getTransactionId()) != null;
	}

	public Vector<SaEvent> getAllEvents() {
		return store.allEvents();
	}

	public SaEvent getEvents(String id) {
		return store.events.get(id);
	}

	public List<String> getAllACLs(String mandant) {
		synchronized (store) {
			return new ArrayList<String>(store.acls.keySet());
		}
	}
}
