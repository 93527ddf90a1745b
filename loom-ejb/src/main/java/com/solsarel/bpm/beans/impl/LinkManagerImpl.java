/*
 * Stateless EJB, published as a SOAP web service, that returns the link records attached to a
 * task. It returns the link definitions whose task has a given id, and the link instances whose
 * task instance has a given id. Each method binds the id as a named parameter and runs a JPQL
 * query through QueryHelper. It returns the full result list, which is empty when nothing matches.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.LinkManager;
import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.bpm.links.LinkInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.util.query.QueryHelper;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@WebService(name = "LinkManager", targetNamespace = "http://www.vendor.example/LinkManager",
            portName = "LinkManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({ UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class LinkManagerImpl implements LinkManager {

    private Log                      logger = LogFactory.getLog(this.getClass());

    @PersistenceContext(unitName = "dooris-portal")
    private javax.persistence.EntityManager entityManager;

    @EJB
    private IdentityManager          identityManager;

    @Resource
    private javax.ejb.SessionContext sessionContext;

    @WebMethod
    public List<LinkDefinition> getUrlsByTaskID(Long lTaskIDGot) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskid", lTaskIDGot);
        // The path o.task.id compares against the related task's id, so the caller passes a task
        // id, not a task instance id.
        Query q = QueryHelper.createQuery(
                "SELECT o FROM " + LinkDefinition.class.getName()
                        + " o WHERE o.task.id = :taskid", params, this);
        return q.getResultList();

    }

    @WebMethod
    public List<LinkInstance> getUrlsByTaskInstanceID(Long lTaskInstanceIDGot) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ti", lTaskInstanceIDGot);
        // Same pattern as getUrlsByTaskID, but matched through the taskInstance relation, so it
        // returns per-instance link records.
        Query q = QueryHelper.createQuery(
                "SELECT o FROM " + LinkInstance.class.getName()
                        + " o WHERE o.taskInstance.id = :ti", params, this);
        return q.getResultList();
    }
}
