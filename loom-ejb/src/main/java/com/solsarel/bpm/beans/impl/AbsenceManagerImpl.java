/*
 * Finds every absence that is in force now and flagged to take over existing instances. For each
 * such absence, one after another, it passes every open task instance of the absent user to
 * TaskManager.assigneActor with that user.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.AbsenceManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.entities.Absence;

import java.util.Calendar;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Hands the open tasks of users who are absent now over to their representatives, for the
 * absences that take over existing instances.
 */
@Stateless
@SecurityDomain("loom")
public class AbsenceManagerImpl implements AbsenceManager {

	private Log logger = LogFactory.getLog(this.getClass());

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@EJB
	private TaskManager taskManager;

	@Override
	@SuppressWarnings("unchecked")
	public void handleActualAbsences() {
		// Taken once so that both bounds of the query compare against the same instant.
		Calendar now = Calendar.getInstance();
		// A null absentTo means open-ended, so an absence that began yesterday with no end matches
		// on every later run. Both bounds are inclusive.
		List<Absence> absences = entityManager
				.createQuery("select a from Absence a where a.takeOverExistingInstances = true"
						+ " and a.absentFrom <= :now and (a.absentTo is null or a.absentTo >= :now)")
				.setParameter("now", now).getResultList();
		// A user with two matching absences has their tasks handled once per absence.
		for (Absence absence : absences) {
			List<TaskInstance> taskInstances = taskManager.findOpenTaskInstancesOfUser(absence.getAbsentUser().getId());
			logger.info("Absence " + absence.getId() + ": handing over " + taskInstances.size() + " open tasks of "
					+ absence.getAbsentUser().getName());
			// This stateless bean runs in the container's default transaction, so a runtime
			// failure on one task rolls back the hand-overs already made in this transaction.
			for (TaskInstance taskInstance : taskInstances) {
				// the actor is absent, so assigneActor assigns the representative
				taskManager.assigneActor(taskInstance, absence.getAbsentUser(), false);
			}
		}
	}
}
