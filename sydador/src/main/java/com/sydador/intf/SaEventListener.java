package com.sydador.intf;

/**
 * Receives the events of the server. A listener without a filter receives all events.
 */
public interface SaEventListener {

	/**
	 * @return the filter selecting the events for this listener, or null for all events
	 */
	SaEventFilter getEventFilter();

	/**
	 * Called for every event this listener receives.
	 * 
	 * @param event the event
	 */
	void fireEvent(SaEvent event);
}
