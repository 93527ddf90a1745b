/*
 * Runs JPQL queries for open task instances through an EntityManager supplied at construction.
 * Each finder binds one parameter and returns the unchecked result list.
 */
package org.jbpm.db;

import java.util.List;

import javax.persistence.EntityManager;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * task list queries. An actor id is the e-mail or the name of the assigned user, or the
 * name of the pooled identity.
 */
public class TaskMgmtSession {

	private final EntityManager entityManager;

	public TaskMgmtSession(EntityManager entityManagerGot) {
		entityManager = entityManagerGot;
	}

	@SuppressWarnings("unchecked")
	public List<TaskInstance> findTaskInstances(String actorId) {
		// The left join keeps tasks with no actor entity, so they can still match on ti.actorId.
		// One actorId string is compared against the id, the actor's email and the actor's name.
		return entityManager.createQuery("select ti from TaskInstance ti left join ti.actor a where ti.open = true "
				+ "and (ti.actorId = :actorId or a.email = :actorId or a.name = :actorId)")
				.setParameter("actorId", actorId).getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<TaskInstance> findPooledTaskInstances(String actorId) {
		// Returns only pooled tasks not yet taken, since a task with an actor is excluded.
		return entityManager.createQuery("select ti from TaskInstance ti where ti.open = true "
				+ "and ti.actor is null and ti.pooledActor.name = :actorId")
				.setParameter("actorId", actorId).getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<TaskInstance> findTaskInstancesByProcessInstance(ProcessInstance processInstance) {
		// Returns every open task of the given process instance, whoever is assigned.
		return entityManager.createQuery("select ti from TaskInstance ti where ti.open = true "
				+ "and ti.processInstance = :pi").setParameter("pi", processInstance).getResultList();
	}
}
