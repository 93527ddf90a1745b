/*
 * Declares the remote operations for stopping the server, registering event connections and event
 * filters, reading settings, DDC names, field descriptions and ACLs per mandant, running SQL
 * queries and updates, listing locks, reading dynamic properties and managing stored events.
 * Because it extends Remote, every method declares RemoteException, which callers must handle for
 * transport failures. Unlike SaRMIServerCommand, no method here takes a session ID; DDC, field and
 * ACL lookups take a mandant string instead.
 */
package com.sydador.rmi.common;

import com.sydador.intf.SaEvent;
import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaFieldDescription;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * <b>SYDADOR</b> <br>
 * 
 */
public interface SaRMISystemCommand extends Remote {

	public abstract void stopServer() throws RemoteException;

	/**
	 * An event connection is identified by an IP and port pair, and removeEventConnection takes
	 * the same pair.
	 */
	public abstract void startEventConnection(String ip, int port) throws RemoteException;

	public abstract void removeEventConnection(String ip, int port) throws RemoteException;

	public abstract int setEventFilter(SaEventFilter eventFilter) throws RemoteException;

	public abstract boolean removeEventFilter(SaEventFilter eventFilter) throws RemoteException;

	public abstract void removeAllEventFilters()throws RemoteException;

	public abstract Properties loadSettings(String section) throws RemoteException;;

	public abstract String[] loadDDCNames(String mandant) throws RemoteException;

	/**
	 * Although it has no modifiers, this method is still public and abstract, as every interface
	 * method is.
	 */
	SaFieldDescription[] getFieldDescriptions(String ddcName,String mandant) throws RemoteException;

	public abstract Map<String, String> getHibernateEntitymap() throws RemoteException;;

	public abstract List<Map> executeQuery(String sql, List<String> aliases) throws RemoteException;;

	public abstract List<String> getLocks(String context) throws RemoteException;;
	
	/**
	 * Overload of getLocks that adds a sort argument.
	 */
	public abstract List<String> getLocks(String context, String sort) throws RemoteException;;

	public abstract List<String> getDynamicNameProperty(String ddcName,String propertyName)throws RemoteException;

	public abstract String getDynamicPropertyAsXML(String ddcName, String propertyName)throws RemoteException;

	/**
	 * Overload that adds a systemServiceToLoad argument.
	 */
	public abstract String getDynamicPropertyAsXML(String ddcName, String propertyName, String systemServiceToLoad)throws RemoteException;

	public abstract List<String> getDynamicPropertyTypeProperty(String  ddcName, String propertyName)throws RemoteException;;
	
	public abstract boolean removeEvent(SaEvent saEvent) throws RemoteException;

	public abstract Vector<SaEvent> getAllEvents() throws RemoteException;

	public abstract SaEvent getEvents(String id) throws RemoteException;
	
	public abstract int executeUpdateSQL(String sql, List<Object> theParameters) throws RemoteException;

	public abstract List<String> getAllACLs(String mandant) throws RemoteException;;

}
