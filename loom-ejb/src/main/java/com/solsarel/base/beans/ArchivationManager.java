package com.solsarel.base.beans;

import javax.ejb.Local;

/**
 * Local EJB view for archiving; the jboss tags mark principals removed from access.
 */
@Local
public interface ArchivationManager {
    /**
     * @param sizeOfProcessInstancesMaps
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void archiveEndedProcessInstances(
        Long sizeOfProcessInstancesMaps);

    /**
     * @param startDateFrom
     * @param startDateTo
     * @param processName
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void archiveProcessInstancesByStartDate(
        String startDateFrom, String startDateTo, String processName);

    /**
     * Returns true if the currently logged on user has the permission to
     * archive data. Does not check, whether the data can be archived.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract boolean isUserAllowedToArchive();

    /**
     * @param fullClassName
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void archiveInstances(String fullClassName);

    /**
     * @param fullClassName
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void unArchiveInstances(String fullClassName);
}
