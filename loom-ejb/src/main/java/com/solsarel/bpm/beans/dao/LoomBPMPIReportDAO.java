package com.solsarel.bpm.beans.dao;

import java.util.List;

import javax.annotation.security.PermitAll;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Data access of the process instance report (LoomBPMPIReportingManager).
 */
@Stateless
@SecurityDomain("loom")
@PermitAll
public class LoomBPMPIReportDAO {

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * Returns null when no row has that id. A null id makes EntityManager.find throw
	 * IllegalArgumentException.
	 */
	public <T> T findEntityById(Class<T> clazz, Long id) {
		return entityManager.find(clazz, id);
	}

	/**
	 * The task instances of one node instance of a process instance, in creation order.
	 */
	@SuppressWarnings("unchecked")
	public List<TaskInstance> getTaskInstanceListNode(Long processInstanceId, Long nodeInstanceId) {
		// A null id never equals anything in JPQL, so a null argument gives an empty list rather
		// than the rows whose column is unset.
		return entityManager
				.createQuery("select ti from TaskInstance ti where ti.processInstance.id = :processInstanceId"
						+ " and ti.nodeInstance.id = :nodeInstanceId order by ti.id")
				.setParameter("processInstanceId", processInstanceId)
				.setParameter("nodeInstanceId", nodeInstanceId).getResultList();
	}
}
