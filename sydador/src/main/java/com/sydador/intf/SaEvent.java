package com.sydador.intf;

import java.util.Date;

/**
 * This interface represents an event as known from the doc host.
 */
public interface SaEvent {

	/**
	 * Method to retrieve the Document-Number the event is related to.
	 * 
	 * @return String representing the handle of the document related to this event
	 */
	String getHDoc();

	/**
	 * Method to retrieve the unique system row id of the resource related to this event.
	 * 
	 * @return String the System-Row-Id of the affected item
	 */
	String getSysRowId();

	/**
	 * Method to return the event-number.
	 * 
	 * @return value representing the doc events
	 */
	int getEventNumber();

	/**
	 * Method to determine the sub event or event status.
	 * 
	 * @return int value of the substatus or sub event
	 */
	int getStatus();

	/**
	 * Method to determine the time when the event occured.
	 * 
	 * @return event timestamp
	 */
	Date getTimestamp();

	
	/**
	 * Returns the transaction id exactly as passed to the implementing object; SaEventImpl stores
	 * it without checking for null.
	 */
	String getTransactionId();
	
	/**
	 * Get String-Array with fieldnames of the document that were changed
	 * @return String[] with fieldnames
	 */
	String[] getFieldNames();
}
