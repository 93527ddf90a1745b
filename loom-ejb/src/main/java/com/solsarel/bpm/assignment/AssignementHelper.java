package com.solsarel.bpm.assignment;

import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.jbpm.taskmgmt.exe.Assignable;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Helper class for assignments. Check if persons are available or create
 * assignlog.
 */
public class AssignementHelper {

	/**
	 * Delegates with isPooledLog false, so any pooled actor already set on the assignable is
	 * written back into the log.
	 */
	public static final AssignmentLog createAssignmentLog(Assignable assignabelGot, User newActorGot,
			Identity newPooledActorGot, EntityManager entityManagerGot, IdentityManager identityManagerGot,
			Log loggerGot, User user) {
		return createAssignmentLog(assignabelGot, newActorGot, newPooledActorGot, false, entityManagerGot,
				identityManagerGot, loggerGot, user);
	}

	/**
	 * Creates a basic Assignmentlog with actor/poolactor according to
	 * NewActorGot and newPooledActorGot
	 * 
	 * @param assignabelGot
	 *            TaskInstance or SwimlaneInstance
	 * @param newActorGot
	 *            The new actor. Must have higher importance as newPooledActorGot
	 * @param newPooledActorGot
	 *            The new actor. Must have lower importance as newActorGot
	 * @param entityManagerGot
	 *            objects will be persisted with this entitymanager
	 * @param identityManagerGot
	 *            important for creating BasicEntity
	 * @param loggerGot
	 *            important for creating BasicEntity
	 * 
	 * @return AssignmentLog which should visualize the transfer
	 */
	public static final AssignmentLog createAssignmentLog(Assignable assignabelGot, User newActorGot,
			Identity newPooledActorGot, boolean isPooledLog, EntityManager entityManagerGot,
			IdentityManager identityManagerGot, Log loggerGot, User user) {
		// Stays null when nothing is to be logged. Only a non-null log is persisted and returned.
		AssignmentLog assignmentLog = null;

		// get old assignents
		User currentActor = assignabelGot.getActor();
		// The current actor and pool are read before the null check on assignabelGot below, so a
		// null assignable throws a NullPointerException here.
		Identity currentPooledActor = assignabelGot.getPooledActor();

		// needed variables
		String currentActorName = (currentActor == null) ? "-" : currentActor.getName();

		// check if anything changed
		if ((newActorGot != null || newPooledActorGot != null) && assignabelGot != null) {

			// --------------------------------------------------
			// Create new assignmentlog
			// --------------------------------------------------

			// check which metohd of naming should be used

			if (user == null) {
				// Without a user the entity is created through the identity manager. With a user,
				// that user's client and the user themselves are passed in.
				assignmentLog = EntityHelper.createBasicEntity(AssignmentLog.class, "", identityManagerGot, loggerGot);
			} else {
				assignmentLog = EntityHelper.createBasicEntity(AssignmentLog.class, "", user.getClient(), user,
						loggerGot);
			}

			// A task instance wins if the object is both. An assignable of any other kind gets
			// neither link.
			if (TaskInstance.class.isAssignableFrom(assignabelGot.getClass())) {
				assignmentLog.setTaskInstance((TaskInstance) assignabelGot);
			} else if (SwimlaneInstance.class.isAssignableFrom(assignabelGot.getClass())) {
				assignmentLog.setSwimlaneInstance((SwimlaneInstance) assignabelGot);
			}

			// --------------------------------------------------
			// Fill new assignmentlog
			// --------------------------------------------------

			// fill the ac
			if (newActorGot != null && newActorGot != currentActor) {
				// Actors are compared by reference, so an equal but separate User object still
				// counts as a change.
				assignmentLog.setName(newActorGot.getName());
				assignmentLog.setActor(newActorGot);
			}

			// fill the pooledactor
			if (newPooledActorGot != null && newPooledActorGot != currentPooledActor) {
				// set ac and pool!!!!
				if (currentActor != null) {
					// A pool change keeps the current actor and name, so this block overwrites any
					// new actor set just above when both are given.
					assignmentLog.setActor(currentActor);
				}
				assignmentLog.setName(currentActorName);
				assignmentLog.setPooledActor(newPooledActorGot);
			}

			// set old pooledactor if necessary
			if (!isPooledLog) {
				// in logging pool plays no role, we want to keep old and new
				// pool
				if (currentPooledActor != null) {
					// In a non-pooled log the old pool replaces any new pool set above, so only
					// the pool as it was before is recorded.
					assignmentLog.setPooledActor(currentPooledActor);
				}
			}
		} else {
			// This branch runs only when both new values are null. It logs the removal of the
			// current actor, or of the pool when isPooledLog is true.
			if (assignabelGot != null) {
				// -------------------------------------------------------------------
				// Create empty assignmenlog x was created, get old name and
				// create assignment
				// -------------------------------------------------------------------
				if ((isPooledLog && newPooledActorGot == null && currentPooledActor != null)
						|| (!isPooledLog && newActorGot == null && currentActor != null)) {

					// check if a user is logged in, if not use null.

					if (user == null) {
						// The name "-" marks a log with no new assignee.
						assignmentLog = EntityHelper.createBasicEntity(AssignmentLog.class, "-", identityManagerGot,
								loggerGot);
					} else {
						assignmentLog = EntityHelper.createBasicEntity(AssignmentLog.class, "-",
								user.getClient(), user, loggerGot);
					}

					// insert previous pooled actor if none was given
					if (currentPooledActor != null && newPooledActorGot == null && !isPooledLog) {
						// This check is always false here, since this branch needs isPooledLog
						// true or a current actor, and a non-pooled log with a pool but no actor
						// creates no log.
						assignmentLog.setPooledActor(currentPooledActor);
					}

					// insert previous actor if none was given
					if (isPooledLog && currentActor != null && newActorGot == null) {
						// A pooled log keeps the current actor so that clearing the pool does not
						// read as clearing the actor.
						assignmentLog.setName(currentActorName);
						assignmentLog.setActor(currentActor);
					}

					// set task
					if (TaskInstance.class.isAssignableFrom(assignabelGot.getClass())) {
						assignmentLog.setTaskInstance((TaskInstance) assignabelGot);
					} else if (SwimlaneInstance.class.isAssignableFrom(assignabelGot.getClass())) {
						assignmentLog.setSwimlaneInstance((SwimlaneInstance) assignabelGot);
					}

				}
			}
		}

		// persist assignment
		if (assignmentLog != null) {
			// Persisting happens within the caller's entity manager and transaction.
			entityManagerGot.persist(assignmentLog);
		}

		// Returns null when nothing changed, or when assignabelGot was null and neither new value
		// was set.
		return assignmentLog;
	}

	/**
	 * Checks if a user has a representative, also checks if the representative
	 * has a representative..... until no representative is availible
	 * 
	 * @param userGot
	 *            start assignment with this user
	 * @return true if an available representative was found, otherwise false
	 */
	public static final boolean checkForAvailableRepresentatives(Assignable assignabelGot,
			EntityManager entityManagerGot, IdentityManager identityManagerGot, User userGot, Log loggerGot,
			boolean checkForDefaultRepresentative) {
		// needed variables
		List<User> assignmentHistory = new ArrayList<User>(); // history
		// Representatives are looked up per process definition name, so one user can have
		// different representatives in different processes.
		String processDefinitionName = assignabelGot.getProcessInstance().getProcessDefinition().getName();// current
																											// process
		User representative = identityManagerGot.getRepresentativeForProcessDefinitionAndUser(userGot.getId(),
				processDefinitionName); // currentRepresentative
		// With checkForDefaultRepresentative, a default representative from the system
		// configuration counts as available when it has no current absence.
		User defaultRepresentative = null; // default
		boolean hasRepresentative = (representative != null);

		// The actor and the starting user are seeded into the history, so a chain that returns to
		// either of them stops instead of looping forever.
		assignmentHistory.add(assignabelGot.getActor()); // set actor as first
															// in history
		assignmentHistory.add(userGot);// add current user to make ensure he is
										// not ab absybt
		// -------------------------------------------------------------------
		// Check default
		// -------------------------------------------------------------------
		if (checkForDefaultRepresentative) {
			// The starting user's own default representative is tried before the chain is
			// followed.
			defaultRepresentative = userGot.getSystemConfiguration().getDefaultRepresentative();
			if (defaultRepresentative != null) {
				if (identityManagerGot.getCurrentAbsence(defaultRepresentative.getId()) == null) {
					return true;
				}
			}
		}

		// -------------------------------------------------------------------
		// Wer have a represenattive check if it has an absence and go on with
		// representatives loop
		// -------------------------------------------------------------------
		while (hasRepresentative) {
			// Each visited representative is recorded, and the loop ends when the next one is
			// already in the history.
			assignmentHistory.add(representative);// add representative to
													// history

			// the current representative does not have an absence we took it
			if (identityManagerGot.getCurrentAbsence(representative.getId()) == null) {
				// The first representative with no current absence ends the search.
				return true;
			}

			// additional check if default has not absence also take it
			if (checkForDefaultRepresentative) {
				// This uses the default representative from the absent representative's
				// configuration, which may differ from the starting user's default.
				defaultRepresentative = representative.getSystemConfiguration().getDefaultRepresentative();
				if (defaultRepresentative != null) {
					if (identityManagerGot.getCurrentAbsence(defaultRepresentative.getId()) == null) {
						return true;
					}
				}
			}

			// -------------------------------------------------------------------
			// We do not have a default assign as long as we have a
			// representative and we do not have seen that reperesentative
			// before.....
			// -------------------------------------------------------------------
			// check if we go on in the representative loop or if no new
			// representative is availible and there is nothing found
			hasRepresentative = ((representative = identityManagerGot.getRepresentativeForProcessDefinitionAndUser(
					representative.getId(), processDefinitionName)) != null && !assignmentHistory
					.contains(representative));
		}

		// This is always false here, because every true result returns from inside the loop.
		return hasRepresentative;
	}
}
