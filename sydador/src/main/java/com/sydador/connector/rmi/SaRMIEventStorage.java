package com.sydador.connector.rmi;

import com.sydador.intf.SaEventListener;

import java.util.Vector;

/**
 * Singleton class holding the list of event listeners.
 * 
 */
public final class SaRMIEventStorage {
	// = Member

	private Vector<SaEventListener> mEventListenerList = null;
	/**
	 * Lazily created and shared. The listener list starts as null until setEventListenerList is
	 * called.
	 */
	private static SaRMIEventStorage instance = null;

	// = Constructor

	private SaRMIEventStorage() {

	}

	// = Singleton-Method

	/**
	 * Returns the single instance of the event storage, creating it if needed.
	 */
	public static synchronized SaRMIEventStorage getInstance() {
		if ( instance == null ) {
			instance = new SaRMIEventStorage();
		}
		return instance;
	}

	/**
	 * @return Returns the eventListenerList.
	 */
	public Vector<SaEventListener> getEventListenerList() {
		// Returns the stored vector itself, which may be null.
		return mEventListenerList;
	}

	/**
	 * @param eventListenerList
	 *            The eventListenerList to set.
	 */
	public void setEventListenerList( Vector<SaEventListener> eventListenerList ) {
		mEventListenerList = eventListenerList;
	}

}
