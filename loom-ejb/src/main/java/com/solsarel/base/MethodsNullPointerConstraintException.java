/*
 * Unchecked NullPointerException subtype, created with or without a message, so any handler
 * catching NullPointerException also catches it.
 */
package com.solsarel.base;

public class MethodsNullPointerConstraintException extends NullPointerException {

    private static final long serialVersionUID = -1383058425299112169L;

    public MethodsNullPointerConstraintException() {
        super();
    }

    public MethodsNullPointerConstraintException(String strMessageGot) {
        super(strMessageGot);
    }

}
