package com.solsarel.base.beans;

import com.solsarel.base.LoomException;

import javax.ejb.Local;

/**
 * Local EJB view for licence limits; the check methods throw LoomException on failure.
 */
@Local
public interface LicenceManager {

    /**
     * Checks if a new user can be created according to the licence
     *
     * @throws LoomException
     *             Parameter
     * @return Result
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    boolean checkLicenceForNewUser() throws LoomException;

    /**
     * Checks if a new process definition can be created according to the
     * licence.
     *
     * @throws LoomException
     *             Parameter
     * @return Result
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    boolean checkLicenceForNewProcessDefinition() throws LoomException;

    /**
     * @return long
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract long getMaxUserCount();

    /**
     * @return long
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract long getMaxProcessDefinitionCount();

    /**
     * @return long
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract long getMaxServerCount();

    /**
     * @param processdefinitionname
     * @return boolean
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract boolean isAllowedToPublish(String processdefinitionname);

}
