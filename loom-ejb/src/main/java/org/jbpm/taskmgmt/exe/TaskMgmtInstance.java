/*
 * keeps the runtime task side of one process instance: its task instances, and its swimlane
 * instances keyed by swimlane name. createTaskInstance builds each task instance through the
 * shared static factory, binds it to the token, process and node instance, and copies variables in
 * through the shared controller handler. It then assigns the instance from its swimlane's
 * instance, which getInitializedSwimlaneInstance makes and assigns once per swimlane name, or
 * otherwise through performAssignment. The reminder methods find the reminders of one task
 * instance by id and class name, then remove them or point them at its current actor.
 */
package org.jbpm.taskmgmt.exe;

import com.solsarel.bpm.entities.Reminder;
import com.solsarel.bpm.taskmgmt.LoomTaskControllerHandler;
import com.solsarel.bpm.taskmgmt.LoomTaskInstanceFactoryImpl;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.instantiation.Delegation;
import org.jbpm.module.exe.ModuleInstance;
import org.jbpm.taskmgmt.TaskInstanceFactory;
import org.jbpm.taskmgmt.def.AssignmentHandler;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskControllerHandler;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;

/**
 * the task instances and swimlane instances of a process instance.
 */
@Entity
@DiscriminatorValue("T")
public class TaskMgmtInstance extends ModuleInstance {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(TaskMgmtInstance.class);

	/**
	 * one factory for every instance of this class; it receives the execution context with the
	 * task already set.
	 */
	private static final TaskInstanceFactory taskInstanceFactory = new LoomTaskInstanceFactoryImpl();

	/** moves variables into new task instances and back when they end */
	public static final TaskControllerHandler taskControllerHandler = new LoomTaskControllerHandler();

	private TaskMgmtDefinition taskMgmtDefinition;

	private Set<TaskInstance> taskInstances = new HashSet<TaskInstance>();

	private Map<String, SwimlaneInstance> swimlaneInstances = new HashMap<String, SwimlaneInstance>();

	public TaskMgmtInstance() {
	}

	public TaskMgmtInstance(TaskMgmtDefinition taskMgmtDefinitionGot) {
		taskMgmtDefinition = taskMgmtDefinitionGot;
	}

	@ManyToOne
	@JoinColumn(name = "TASKMGMTDEFINITION_")
	@XmlTransient
	public TaskMgmtDefinition getTaskMgmtDefinition() {
		return taskMgmtDefinition;
	}

	public void setTaskMgmtDefinition(TaskMgmtDefinition taskMgmtDefinition) {
		this.taskMgmtDefinition = taskMgmtDefinition;
	}

	@OneToMany(mappedBy = "taskMgmtInstance", cascade = CascadeType.ALL)
	@XmlTransient
	public Set<TaskInstance> getTaskInstances() {
		return taskInstances;
	}

	public void setTaskInstances(Set<TaskInstance> taskInstances) {
		this.taskInstances = taskInstances;
	}

	@Transient
	@XmlTransient
	public List<TaskInstance> getUnfinishedTasks() {
		List<TaskInstance> unfinished = new ArrayList<TaskInstance>();
		for (TaskInstance taskInstance : taskInstances) {
			// unfinished means no end date, which includes suspended instances; a cancelled
			// instance has an end date and is left out.
			if (taskInstance.getEnd() == null) {
				unfinished.add(taskInstance);
			}
		}
		return unfinished;
	}

	@OneToMany(mappedBy = "taskMgmtInstance", cascade = CascadeType.ALL)
	@MapKey(name = "name")
	@XmlTransient
	public Map<String, SwimlaneInstance> getSwimlaneInstances() {
		return swimlaneInstances;
	}

	public void setSwimlaneInstances(Map<String, SwimlaneInstance> swimlaneInstances) {
		this.swimlaneInstances = swimlaneInstances;
	}

	public SwimlaneInstance getSwimlaneInstance(String swimlaneName) {
		return swimlaneInstances.get(swimlaneName);
	}

	public SwimlaneInstance addSwimlaneInstance(SwimlaneInstance swimlaneInstance) {
		// an equal name replaces the earlier swimlane instance in the map.
		swimlaneInstances.put(swimlaneInstance.getName(), swimlaneInstance);
		swimlaneInstance.setTaskMgmtInstance(this);
		return swimlaneInstance;
	}

	/**
	 * makes the task instance through LoomTaskInstanceFactoryImpl, links it to token,
	 * process and swimlane, assigns it and fires task-create (and task-assign).
	 */
	public TaskInstance createTaskInstance(Task task, ExecutionContext executionContext) {
		// the task goes into the context before the factory runs, so the factory can read it.
		executionContext.setTask(task);
		TaskInstance taskInstance = taskInstanceFactory.createTaskInstance(executionContext);
		// a null from the factory stops creation here, before anything is added to this instance.
		if (taskInstance == null) {
			throw new JbpmException("task instance factory returned null for task " + task.getName());
		}
		ProcessInstance processInstance = getProcessInstance();
		taskInstance.setTask(task);
		taskInstance.setToken(executionContext.getToken());
		taskInstance.setProcessInstance(processInstance);
		// process and definition stay null when this module has no process instance.
		taskInstance.setProcessDefinition(processInstance != null ? processInstance.getProcessDefinition() : null);
		taskInstance.setPriority(task.getPriority());
		taskInstance.setAdhoc(task.isAdhoc());
		// priority and adhoc flag are copied from the task at creation; later changes to the task
		// leave existing instances alone.
		taskInstance.setOpen(true);
		taskInstance.setTaskMgmtInstance(this);
		taskInstances.add(taskInstance);
		// added to the node instance's own list only when it has one; a null list is not replaced.
		if (executionContext.getNodeInstance() != null && executionContext.getNodeInstance().getTaskInstances() != null) {
			executionContext.getNodeInstance().getTaskInstances().add(taskInstance);
		}
		// the context points at the new instance before variables are set up and task-create
		// fires, so both work on it.
		executionContext.setTaskInstance(taskInstance);
		if (executionContext.getContextInstance() != null) {
			taskControllerHandler.initializeTaskVariables(taskInstance, executionContext.getContextInstance(),
					executionContext.getToken());
		}
		task.fireEvent(Event.EVENTTYPE_TASK_CREATE, executionContext);

		JbpmContext jbpmContext = executionContext.getJbpmContext();
		User user = jbpmContext != null ? jbpmContext.getUser() : null;
		Swimlane swimlane = task.getSwimlane();
		// a swimlane wins over the task's own delegation and expressions: the task takes the
		// swimlane instance's actor and pooled actor, which later tasks of the same swimlane
		// share.
		if (swimlane != null) {
			SwimlaneInstance swimlaneInstance = getInitializedSwimlaneInstance(executionContext, swimlane);
			taskInstance.setSwimlaneInstance(swimlaneInstance);
			taskInstance.setActor(swimlaneInstance.getActor());
			taskInstance.setPooledActor(swimlaneInstance.getPooledActor());
		} else if (task.getAssignmentDelegation() != null || task.getActorIdExpression() != null
				|| task.getPooledActorsExpression() != null) {
			performAssignment(task.getAssignmentDelegation(), task.getActorIdExpression(),
					task.getPooledActorsExpression(), taskInstance, executionContext, user);
		}
		// task-assign fires after task-create, and only if an actor or a pooled actor was set; an
		// unassigned instance fires no assign event.
		if (taskInstance.getActor() != null || taskInstance.getPooledActor() != null) {
			task.fireEvent(Event.EVENTTYPE_TASK_ASSIGN, executionContext);
		}
		return taskInstance;
	}

	/**
	 * the swimlane's instance, made and assigned on first use.
	 */
	public SwimlaneInstance getInitializedSwimlaneInstance(ExecutionContext executionContext, Swimlane swimlane) {
		SwimlaneInstance swimlaneInstance = getSwimlaneInstance(swimlane.getName());
		// made at most once per swimlane name; later calls return the stored instance with its
		// earlier assignment.
		if (swimlaneInstance == null) {
			ProcessInstance processInstance = getProcessInstance();
			swimlaneInstance = new SwimlaneInstance(swimlane, processInstance);
			swimlaneInstance.setClient(processInstance != null ? processInstance.getClient() : null);
			swimlaneInstance.setCreationTimeStamp(Calendar.getInstance());
			addSwimlaneInstance(swimlaneInstance);
			JbpmContext jbpmContext = executionContext.getJbpmContext();
			performAssignment(swimlane.getAssignmentDelegation(), swimlane.getActorIdExpression(),
					swimlane.getPooledActorsExpression(), swimlaneInstance, executionContext,
					jbpmContext != null ? jbpmContext.getUser() : null);
		}
		return swimlaneInstance;
	}

	/**
	 * assigns by the delegation's AssignmentHandler; without one the expressions name the
	 * actor (e-mail or name of a user) and the pooled actor (name of an identity).
	 */
	public void performAssignment(Delegation assignmentDelegation, String actorIdExpression,
			String pooledActorsExpression, Assignable assignable, ExecutionContext executionContext, User user) {
		// a delegation with a class name takes precedence, and the expressions are not read at all
		// in that case.
		if (assignmentDelegation != null && assignmentDelegation.getClassName() != null) {
			try {
				AssignmentHandler assignmentHandler = (AssignmentHandler) assignmentDelegation.instantiate();
				assignmentHandler.assign(assignable, executionContext);
			} catch (JbpmException e) {
				throw e;
			} catch (Exception e) {
				throw new JbpmException("assignment of " + assignable.getName() + " failed: " + e.getMessage(), e);
			}
			return;
		}
		EntityManager entityManager = executionContext.getJbpmContext() != null
				? executionContext.getJbpmContext().getEntityManager() : null;
		// without a context or an entity manager the expressions cannot be resolved, and the
		// assignable is left as it was.
		if (entityManager == null) {
			return;
		}
		if (actorIdExpression != null && actorIdExpression.trim().length() > 0) {
			// the trimmed expression is matched against both e-mail and name; if several users
			// match, the first in the result list becomes the actor.
			List<?> users = entityManager.createQuery("select u from User u where u.email = :actor or u.name = :actor")
					.setParameter("actor", actorIdExpression.trim()).getResultList();
			if (!users.isEmpty()) {
				assignable.setActor((User) users.get(0));
			} else {
				// an unknown actor is only logged; the assignable keeps any actor it had.
				logger.warn("no user '" + actorIdExpression + "' for " + assignable.getName());
			}
		}
		if (pooledActorsExpression != null && pooledActorsExpression.trim().length() > 0) {
			// the pooled actor is matched by identity name only; no match leaves it unchanged
			// without a log entry.
			List<?> identities = entityManager.createQuery("select i from Identity i where i.name = :pool")
					.setParameter("pool", pooledActorsExpression.trim()).getResultList();
			if (!identities.isEmpty()) {
				assignable.setPooledActor((Identity) identities.get(0));
			}
		}
	}

	// ---- reminders of task instances ----

	@SuppressWarnings("unchecked")
	private List<Reminder> getReminders(TaskInstance taskInstance, EntityManager entityManager) {
		// without an id there is nothing to match, so no query is run.
		if (taskInstance.getId() == null) {
			return new ArrayList<Reminder>();
		}
		// both the full and the simple class name are accepted, that is
		// org.jbpm.taskmgmt.exe.TaskInstance or TaskInstance.
		return entityManager.createQuery("select r from Reminder r where r.instanceId = :id "
				+ "and (r.instanceClassName = :className or r.instanceClassName = :simpleName)")
				.setParameter("id", taskInstance.getId()).setParameter("className", TaskInstance.class.getName())
				.setParameter("simpleName", TaskInstance.class.getSimpleName()).getResultList();
	}

	public void removeAllReminders(TaskInstance taskInstance, EntityManager entityManager) {
		for (Reminder reminder : getReminders(taskInstance, entityManager)) {
			// each reminder is removed through the entity manager; the task instance itself is not
			// touched.
			entityManager.remove(reminder);
		}
	}

	/**
	 * the reminders of the task instance go to its actor, or to nobody while it is only
	 * pooled.
	 */
	public void updateReminders(TaskInstance taskInstance, EntityManager entityManager) {
		for (Reminder reminder : getReminders(taskInstance, entityManager)) {
			// recipient and its e-mail both follow the current actor and become null when there is
			// none.
			reminder.setRecipient(taskInstance.getActor());
			reminder.setRecipientEmail(taskInstance.getActor() != null ? taskInstance.getActor().getEmail() : null);
		}
	}

	public void updateRemindersOnlyActor(TaskInstance taskInstance, EntityManager entityManager) {
		// only when an actor is set; an instance with no actor keeps its reminders as they are.
		if (taskInstance.getActor() != null) {
			updateReminders(taskInstance, entityManager);
		}
	}

	public void updateRemindersOnlyPooledActor(TaskInstance taskInstance, EntityManager entityManager) {
		// the reverse case: with no actor, every reminder's recipient and e-mail are cleared.
		if (taskInstance.getActor() == null) {
			updateReminders(taskInstance, entityManager);
		}
	}
}
