package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

@Stateless
public class TemporaryJBPMManagerImpl implements TemporaryJBPMManager {
	private Log logger = LogFactory.getLog(getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@EJB
	private IdentityManager identityManager;

    @Override
    @SuppressWarnings("unchecked")
	public ProcessDefinition findLatestProcessDefinition(String name, Client clientGot) {
        ProcessDefinition processDefinition = null;

        try {
            // Only published definitions are considered. With max results 1 and version
            // descending, this gives the highest published version, or null if none exists.
            Query query = entityManager.createQuery("select pd from org.jbpm.graph.def.ProcessDefinition as pd where pd.name = :name and pd.client = :clientGot and pd.published = true order by pd.version desc");
            query.setParameter("name", name);
            query.setParameter("clientGot", clientGot);
            query.setMaxResults(1);

            List resultList = query.getResultList();
            if (resultList.size() > 0) {
              processDefinition = (ProcessDefinition) resultList.get(0);
            }
        } catch (Exception e) {
        	logger.error(e);
            throw new JbpmException("couldn't find process definition '" + name + "'", e);
        }

        return processDefinition;
    }

    @Override
    public void deployProcessDefinition(ProcessDefinition processDefinition) {
        String processDefinitionName = processDefinition.getName();
        Client clientGot = processDefinition.getClient();

        if (processDefinitionName != null) {
            // create the version number of the process definition
            ProcessDefinition previousLatestVersion = null;
            // The list is sorted by version descending, so index 0 holds the current highest
            // version, whether or not it is published.
            List<ProcessDefinition> processDefinitions = findAllProcessDefinitionVersions(processDefinitionName,clientGot.getId());
            if (processDefinitions.size() > 0) {
                previousLatestVersion = processDefinitions.get(0);
            }
            if (previousLatestVersion != null) {
                // New versions are numbered one above the highest so far, e.g. 3 existing versions
                // give version 4; the first version is 1.
                processDefinition.setVersion(new Integer(previousLatestVersion.getVersion().intValue() + 1 ));
            } else {
                processDefinition.setVersion(new Integer(1));
            }

            entityManager.persist(processDefinition);

        } else {
            // A definition without a name cannot be versioned, so it is rejected before
            // persisting.
            throw new JbpmException("process definition does not have a name");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
	public List<ProcessDefinition> findAllProcessDefinitionVersions(String name, long clientId) {
        List<ProcessDefinition> processDefinitions = null;

        try {
            Query query = entityManager.createQuery("select pd from org.jbpm.graph.def.ProcessDefinition as pd where pd.name = :name and pd.client.id = :clientId order by pd.version desC");
            query.setParameter("name", name);
            query.setParameter("clientId", Long.valueOf(clientId));

            processDefinitions = query.getResultList();
        } catch (HibernateException e) {
        	logger.error(e);
            throw new JbpmException("couldn't find all versions of process definition '" + name + "'",  e);
        }

        return processDefinitions;
    }

    @Override
    public ProcessDefinition loadProcessDefinition(long processDefinitionId)
    {
        ProcessDefinition find = entityManager.find(ProcessDefinition.class, new Long(processDefinitionId));
        // Unlike getProcessDefinition, which returns null, this throws when the id is not found.
        if(find==null)
             throw new JbpmException("couldn't load process definition '"+processDefinitionId+"'");
        return find;
    }

    @Override
    public ProcessDefinition getProcessDefinition(long processDefinitionId)
    {
        return entityManager.find(ProcessDefinition.class, new Long(processDefinitionId));
    }

    @Override
    @SuppressWarnings("unchecked")
	public List<ProcessInstance> findProcessInstances(long processDefinitionId) {
        List<ProcessInstance> processInstances = null;

        try {
            Query query = entityManager.createQuery("select pi from org.jbpm.graph.exe.ProcessInstance as pi where pi.processDefinition.id = :processDefinitionId order by pi.start desc");
            query.setParameter("processDefinitionId", Long.valueOf(processDefinitionId));

            processInstances = query.getResultList();
        } catch (Exception e) {
        	logger.error(e);
            throw new JbpmException("couldn't load process instances for process definition '" + processDefinitionId + "'", e);
        }

        return processInstances;
    }

    @Override
    public ProcessDefinition findProcessDefinition(String name, int version) {
        ProcessDefinition processDefinition = null;

        try {
            // Versions are numbered per client, so only the caller's client is searched; getSingleResult
            // fails when no definition matches, which is then wrapped in a JbpmException.
            Query query = entityManager.createQuery("select pd from org.jbpm.graph.def.ProcessDefinition as pd where pd.name = :name and pd.version = :version and pd.client = :clientGot");
            query.setParameter("name", name);
            query.setParameter("version", Integer.valueOf(version));
            query.setParameter("clientGot", identityManager.getCurrentClient());

            processDefinition = (ProcessDefinition) query.getSingleResult();
        } catch (Exception e) {
        	logger.error(e);
            throw new JbpmException("couldn't get process definition with name '" + name + "' and version '" + version + "'", e);
        }

        return processDefinition;
    }

	@Override
	public ProcessInstance loadProcessInstance(long processInstanceId) {

        ProcessInstance find = entityManager.find(ProcessInstance.class, new Long(processInstanceId));
        // Unlike getProcessInstance, this throws instead of returning null.
        if(find==null)
             throw new JbpmException("couldn't load process instance '"+processInstanceId+"'");
        return find;

	}

	@Override
	public ProcessInstance getProcessInstance(long processInstanceId) {
		return entityManager.find(ProcessInstance.class, Long.valueOf(processInstanceId));
	}

	@Override
	public Token getToken(long tokenId) {
        return entityManager.find(Token.class, Long.valueOf(tokenId));
	}
}
