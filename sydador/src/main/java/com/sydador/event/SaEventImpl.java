/*
 * Holds one event reported by the doc host as a serializable value. The constructor captures all
 * seven values, and each getter returns its field as stored. Only the field-name array can be
 * replaced after construction, through setFieldNames.
 */
package com.sydador.event;

import com.sydador.intf.SaEvent;

import java.io.Serializable;
import java.util.Date;

public class SaEventImpl implements Serializable, SaEvent {

	private static final long	serialVersionUID	= -3067708991959595084L;

	private final String				sysRowId;

	private final String				hDoc;

	private final int						eventNumber;

	private final int						status;

	private final Date					timestamp;
	
	private final String				transactionId;
	
	/**
	 * Unlike the other fields this one is not final, so setFieldNames can swap in a different
	 * array after the event has been built.
	 */
	private String[] fieldnames;
	
	/**
	 * Constructor
	 * 
	 * @param sysrowid
	 * @param doc
	 * @param eventnumber
	 * @param eventStatus
	 * @param timeStamp
	 * @param transId
	 * @param fieldNames
	 */
	public SaEventImpl(final String sysrowid, final String doc, final int eventnumber, final int eventStatus,
			final Date timeStamp, final String transId, final String[] fieldNames) {
		super();
		this.sysRowId = sysrowid;
		this.hDoc = doc;
		this.eventNumber = eventnumber;
		this.status = eventStatus;
		// The Date reference is kept as passed, and getTimestamp hands back that same object.
		this.timestamp = timeStamp;
		this.transactionId = transId;
		this.fieldnames = fieldNames;
	}

	/**
	 * {@inheritDoc}
	 */
	public final int getEventNumber() {
		return this.eventNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getHDoc() {
		return this.hDoc;
	}

	/**
	 * {@inheritDoc}
	 */
	public final int getStatus() {
		return this.status;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getSysRowId() {
		return this.sysRowId;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Date getTimestamp() {
		return this.timestamp;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getTransactionId() {
		return transactionId;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller sees null if null was passed and
	 * sees the new array after setFieldNames.
	 */
	public final String[] getFieldNames() {
		return fieldnames;
	}
	
	public void setFieldNames(String[] names){
		this.fieldnames = names;
	}
}
