/*
 * Local EJB contract with one operation, createSuperClient, which returns a Client.
 */
package com.solsarel.base.beans;

import com.solsarel.identity.entities.Client;

import javax.ejb.Local;

@Local
public interface SuperClientManager {

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Client createSuperClient();

}
