/*
 * Exposes the creation of a super client as a stateless bean method that simply delegates to
 * SystemManager. Calls this bean makes to other beans run under the "super" role.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.SuperClientManager;
import com.solsarel.base.beans.SystemManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;

import javax.annotation.Resource;
import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@WebService(name = "SuperClientManager", targetNamespace = "http://www.loom-gmbh.de/SuperClientManager", portName = "SuperClientManagerSOAP")
@Stateless
@RunAs("super")
@Interceptors( { UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class SuperClientManagerImpl implements SuperClientManager {
    @EJB
    private SystemManager systemManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @Resource
    private SessionContext sessionContext;

    @WebMethod(exclude = true)
    public Client createSuperClient() {
        // Returns whatever Client SystemManager creates, with no further changes.
        Client client = systemManager.createSuperClient();
        return client;
    }
}
