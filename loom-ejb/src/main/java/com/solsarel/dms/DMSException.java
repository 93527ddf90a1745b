package com.solsarel.dms;

import com.solsarel.base.LoomException;

/**
 * Exception to be thrown by all DMS components.
 *  
 */
public class DMSException extends LoomException {

	/**
	 * Wraps lower-level failures, such as JNDI lookup errors, as unchecked DMS errors through the
	 * base exception.
	 */
	private static final long serialVersionUID = -6044873550815307303L;

	/**
	 * Create a new DMSException with the given message
	 * 
	 * @param strMessageGot
	 */
	public DMSException(String strMessageGot) {
		super(strMessageGot);
	}

	/**
	 * Create a new DMSException with the given cause
	 * 
	 * @param throwableGot
	 */
	public DMSException(Throwable throwableGot) {
		super(throwableGot);
	}
}
