package com.solsarel.base.beans;

import javax.ejb.Local;

/**
 * Calls the named method of a bean found through JNDI by its interface with the given argument
 * array; any exception propagates to the caller.
 */
@Local
public interface JNDITransactionManager {

    /**
     * @param interfaceGot
     * @param strMethodNameGot
     * @param parametersGot
     * @return Object
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Object performJNDICall(Class<?> interfaceGot,
        String strMethodNameGot, Object[] parametersGot) throws Exception;

}
