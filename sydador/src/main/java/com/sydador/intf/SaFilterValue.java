package com.sydador.intf;

/**
 * One condition of an event filter: a field, the value it must have and the
 * EVENT_FILTER_FLAG_* bits (OR, NOT, TRIM, NOCASE) of SaConstants.
 */
public interface SaFilterValue {

	String getFieldName();

	String getFilterValue();

	/**
	 * The flags are bits: combine them with | and test each one with &.
	 */
	int getFlags();
}
