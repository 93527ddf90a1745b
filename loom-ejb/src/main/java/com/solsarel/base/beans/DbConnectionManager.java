package com.solsarel.base.beans;

import com.solsarel.base.entities.DbQuery;
import com.solsarel.base.entities.SelectOptionBean;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view managing stored database queries and running them by name.
 */
@Local
public interface DbConnectionManager {

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<DbQuery> getQueries();

    /**
     * @param name
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract DbQuery getQueryByName(String name);

    /**
     * @param queryName
     * @param parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<SelectOptionBean> getSelectOptionsByQuery(
        String queryName, String parameter);

    /**
     * @param queryName
     * @param parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> getResultSetAsWsEntity(String queryName,
        String parameter);

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<DbQuery> getAllQueries();

    /**
     * @param name
     * @param statement
     * @param clientId
     * @param dbConnectionId
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract DbQuery createQuery(String name, String statement,
        Long clientId, Long dbConnectionId);

    /**
     * @param id
     * @param name
     * @param statement
     * @param clientId
     * @param dbConnectionId
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract DbQuery updateQuery(long id, String name, String statement,
        Long clientId, Long dbConnectionId);

    /**
     * @param id
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void removeQuery(long id);

}
