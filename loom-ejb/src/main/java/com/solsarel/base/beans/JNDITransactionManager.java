package com.solsarel.base.beans;

import javax.ejb.Local;

/**
 * Calls a bean found through JNDI by alias with the given argument array; any exception propagates
 * to the caller.
 */
@Local
public interface JNDITransactionManager {

    /**
     * @param jndiGot
     * @param aliasGot
     * @param objectGot
     * @return Object
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Object performJNDICall(Class<?> jndiGot,
        String aliasGot, Object[] objectGot) throws Exception;

}
