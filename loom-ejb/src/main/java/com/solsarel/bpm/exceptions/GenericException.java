package com.solsarel.bpm.exceptions;

import com.solsarel.base.LoomException;

public class GenericException extends LoomException {

	private static final long serialVersionUID = 9103795790897311573L;

	public GenericException() {
	}

	public GenericException(String strMessageGot) {
		super(strMessageGot);
	}

	/**
	 * Each parameter is given as "key=value" and added as an exception parameter.
	 */
	public GenericException(String strMessageGot, String... strParameters) {
		// A null varargs array makes the loop below throw NullPointerException.
		super(strMessageGot);

		for (String strKeyValue : strParameters) {
			// Each entry is split on the first "=" only, so "a=b=c" keeps "b=c" as the value, and an
			// entry without "=" throws ArrayIndexOutOfBoundsException.
			addParameter(strKeyValue.split("=", 2)[0], strKeyValue.split("=", 2)[1]);
		}
	}

	public GenericException(Throwable throwableGot) {
		super(throwableGot);
	}

}
