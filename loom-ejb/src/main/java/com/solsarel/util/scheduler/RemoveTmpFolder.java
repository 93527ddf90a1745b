package com.solsarel.util.scheduler;

import com.solsarel.base.entities.Folder;

import java.util.concurrent.ScheduledExecutorService;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Klasse zum Löschen von Ordner, in dem keine Prozeßinstanz abgelegt ist.
 * Bei jedem Lauf wird ein Tag gezählt und nach der Prozeßinstanz geschaut. Ist nach sieben Tagen
 * die Prozeßinstanz immer noch nicht vorhanden, wird der Ordner gelöscht und der Scheduler beendet.
 */
public class RemoveTmpFolder implements Runnable {
	/**
	 * Seven days in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604800000.
	 */
	private final static long MAX_TIME = 1000L * 60 * 60 * 24 * 7;
	
	private final static String PI_QUERY = 
		"select pi from " + ProcessInstance.class.getSimpleName() +
		" pi where pi.parentFolder = :folder";
	
	private final ScheduledExecutorService scheduledExecutor;
	private final EntityManager entityManager;
	private final Folder folder;
	private long t = 0;
	
	public RemoveTmpFolder(ScheduledExecutorService scheduledExecutor, EntityManager entityManager, Folder folder) {
		this.scheduledExecutor = scheduledExecutor;
		this.entityManager = entityManager;
		this.folder = folder;
	}
	
	@Override
	public void run() {
		// Each run counts as one day, whatever the real schedule is. So the folder is removed on
		// the seventh run, when t reaches MAX_TIME, if it still holds no process instance.
		t += 1000L * 60 * 60 * 24;
		if (t >= MAX_TIME) {
			if (entityManager.createQuery(PI_QUERY).setParameter("folder", this.folder).getResultList().isEmpty()) {
				entityManager.remove(this.folder);
			}
			// Shutting down the executor ends this recurring check. The executor should therefore
			// serve only this task.
			scheduledExecutor.shutdown();
		} else {
			try {
				Query piQuery = entityManager.createQuery(PI_QUERY);
				// getSingleResult throws NonUniqueResultException when several instances exist.
				// That is not caught and escapes run.
				piQuery.setParameter("folder", this.folder).getSingleResult();
				scheduledExecutor.shutdown();
			} catch (NoResultException exception) {
				// no process instance yet, check again on the next run
			}
		}
	}
	
	
}
