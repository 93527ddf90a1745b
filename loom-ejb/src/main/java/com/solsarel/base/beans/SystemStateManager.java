package com.solsarel.base.beans;

import com.solsarel.identity.entities.User;
import com.solsarel.profiling.entities.ExceptionLog;
import com.solsarel.profiling.entities.InvocationLog;

import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view tracking logged-on users and collecting invocation and exception logs until
 * persisteLogData stores them.
 */
@Local
public interface SystemStateManager {

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    List<User> getCurrentUsers();

    /**
     * @param user
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void logon(User user);

    /**
     * @param user
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void logOff(User user);

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void persisteLogData();

    /**
     * @param methodInvocationLog
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void addMethodInvocationLog(InvocationLog methodInvocationLog);

    /**
     * @param exceptionLog
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void addExceptionLog(ExceptionLog exceptionLog);
}
