package com.solsarel.base.beans;

import javax.ejb.Local;

/**
 * Local EJB view for archiving; the jboss tags mark principals removed from access.
 */
@Local
public interface ArchivationManager {
    /**
     * @param processDefinitionID
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void archiveEndedProcessInstances(
        Long processDefinitionID);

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
     * @param csvIds
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void archiveInstances(String csvIds);

    /**
     * @param csvIds
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void unArchiveInstances(String csvIds);
}
