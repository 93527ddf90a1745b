package com.solsarel.base.beans;

import com.solsarel.util.webservice.WSEntity;

import java.util.List;

import javax.ejb.Local;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Manager interface for searches.
 *
 */
@Local
public interface SearchManager {

    /**
     * Finds all process instances where all variable values include the search
     * String. Returns the process instances which are wrapped as WSEntity
     * objects.
     *
     * @param searchValue
     *            Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    List<WSEntity> searchForProcessInstanceVariables(String searchValue);

    /**
     * Searches all variables and returns the process instances where the search
     * value is found in the variables names of the process instance.
     *
     * @param searchValue
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<ProcessInstance>
        searchForProcessInstanceVariablesSimple(String searchValue);

    /**
     * Finds all process instances where at least one variable value includes
     * the search String.
     *
     * @param includeArchived
     *            <code>true</code> if archived
     * @param searchValue
     *            The search parameter.
     * @param sortFields
     *            The list of fields the found process instances are sorted
     *            by.
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    List<ProcessInstance>
        searchForProcessInstanceVariablesHandleArchive(boolean includeArchived,
            String searchValue, List<String> sortFields);

    /**
     * Performs a query and returns process instances. A regular expression is
     * created out of given WSEntitiey's variables for constraining results by
     * their values.
     *
     * @param includeArchived
     * @param name
     * @param wsEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    List<ProcessInstance> searchForProcessVariables(Boolean includeArchived,
        String name, WSEntity wsEntity);

    /**
     * Fulltext-searches a String. Is restricted to given class. Performs the
     * query as regular expression as AND query. The given String is split on
     * whitespaces. Every token must be included in the results.
     *
     * @param searchValue
     * @param className
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> searchByClassName(String searchValue,
        String className);

    /**
     * @param searchValue
     * @param className
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> searchByClassNames(String searchValue,
        String[] className);

    /**
     * Saves a search bookmark.<br>
     * Returns the id of the saved search.
     *
     * @param searchValue
     *            Parmeter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    long saveSearch(String searchValue);

    /**
     * Gets the saved search with the given id and returns the corresponding
     * entities of the query.
     *
     * @param savedSearchId
     *            Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    List<WSEntity> executeSavedSearch(long savedSearchId);

    /**
     * Removes a saved search/bookmark.
     *
     * @param savedSearchId
     *            Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void deleteSavedSearch(long savedSearchId);

}
