package com.sydador.rmi;

import com.sydador.intf.SaEventFilter;
import com.sydador.intf.SaFilterValue;

/**
 * Event filter sent to the server: the events of one type (SaConstants.EVENT_TYPE_*) on one DDC
 * whose fields match the filter values. The server's number for the filter is kept after
 * setEventFilter, so that removeEventFilter names the same filter.
 */
public class SaRMIEventFilter implements SaEventFilter {

	private static final long serialVersionUID = -6539106255470786155L;

	/**
	 * The array is kept as given, so later changes to it change what the filter sends.
	 */
	private final SaFilterValue[] filters;
	private final String dbName;
	private final int type;
	/**
	 * -1 until the server has numbered this filter.
	 */
	private int filterNumber = -1;
	/**
	 * The login token and the mandant stay 0 until they are set.
	 */
	private int loginToken = 0;
	private int mandant = 0;

	public SaRMIEventFilter(SaFilterValue[] filterValues, String ddcName, int eventType) {
		this.filters = filterValues;
		this.dbName = ddcName;
		this.type = eventType;
	}

	/**
	 * @return the event number this filter selects
	 */
	public int getNumber() {
		// This gives the same value as getType.
		return type;
	}

	public String getDbName() {
		return dbName;
	}

	public SaFilterValue[] getFilters() {
		return filters;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the number the server gave this filter, -1 before setEventFilter
	 */
	public int getFilterNumber() {
		return filterNumber;
	}

	public void setFilterNumber(int number) {
		this.filterNumber = number;
	}

	public void setLoginToken(int token) {
		this.loginToken = token;
	}

	public int getLoginToken() {
		return loginToken;
	}

	public void setMandant(int value) {
		this.mandant = value;
	}

	public int getMandant() {
		return mandant;
	}
}
