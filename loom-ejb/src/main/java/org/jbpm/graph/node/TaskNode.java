package org.jbpm.graph.node;

import com.solsarel.base.LoomSerializableImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * makes a task instance for each of its tasks when entered and waits until they are
 * done: by default the token leaves when the last signalling task instance ends.
 */
@Entity
@DiscriminatorValue("K")
public class TaskNode extends Node {

	private static final long serialVersionUID = 1L;

	/** the token leaves when the last task instance ends (default) */
	public static final int SIGNAL_LAST = 0;
	/** the token leaves when the first task instance ends */
	public static final int SIGNAL_FIRST = 1;
	/** task instances never signal the token */
	public static final int SIGNAL_NEVER = 2;

	private Set<Task> tasks = new HashSet<Task>();

	private int signal = SIGNAL_LAST;

	private boolean createTasks = true;

	private boolean endTasks;

	public TaskNode() {
	}

	public TaskNode(String name) {
		super(name);
	}

	@OneToMany(mappedBy = "taskNode", cascade = CascadeType.ALL)
	@XmlTransient
	public Set<Task> getTasks() {
		return tasks;
	}

	public void setTasks(Set<Task> tasks) {
		this.tasks = tasks;
	}

	@Transient
	@XmlTransient
	public Map<String, Task> getTasksMap() {
		Map<String, Task> map = new HashMap<String, Task>();
		for (Task task : tasks) {
			map.put(task.getName(), task);
		}
		return map;
	}

	public Task getTask(String taskName) {
		return getTasksMap().get(taskName);
	}

	public void addTask(Task task) {
		tasks.add(task);
		task.setTaskNode(this);
		task.setProcessDefinition(getProcessDefinition());
	}

	@Column(name = "SIGNAL_")
	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	@Column(name = "CREATETASKS_")
	public boolean isCreateTasks() {
		return createTasks;
	}

	public void setCreateTasks(boolean createTasks) {
		this.createTasks = createTasks;
	}

	@Column(name = "ENDTASKS_")
	public boolean isEndTasks() {
		return endTasks;
	}

	public void setEndTasks(boolean endTasks) {
		this.endTasks = endTasks;
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		TaskMgmtInstance taskMgmtInstance = executionContext.getTaskMgmtInstance();
		int created = 0;
		if (createTasks) {
			for (Task task : new ArrayList<Task>(tasks)) {
				executionContext.setTask(task);
				taskMgmtInstance.createTaskInstance(task, executionContext);
				created++;
			}
			executionContext.setTask(null);
		}
		if (created == 0 && signal != SIGNAL_NEVER) {
			leave(executionContext);
		}
	}

	/**
	 * refuses to leave while a blocking task instance is open; with endTasks the open task
	 * instances of the token end.
	 */
	@Override
	public void leave(ExecutionContext executionContext, Transition transition) {
		Token token = executionContext.getToken();
		for (TaskInstance taskInstance : getOpenTaskInstances(token, executionContext)) {
			if (taskInstance.isBlocking()) {
				throw new JbpmException("task node '" + getName() + "' can't be left: task instance '"
						+ taskInstance.getName() + "' is blocking");
			}
			if (endTasks) {
				taskInstance.setSignalling(false);
				taskInstance.end(executionContext.getJbpmContext());
			}
		}
		super.leave(executionContext, transition);
	}

	/**
	 * true if ending the given task instance completes this node for its token.
	 */
	public boolean completionTriggersSignal(TaskInstance taskInstance, ExecutionContext executionContext) {
		if (signal == SIGNAL_NEVER) {
			return false;
		}
		if (signal == SIGNAL_FIRST) {
			return true;
		}
		for (TaskInstance other : getOpenTaskInstances(taskInstance.getToken(), executionContext)) {
			if (!sameEntity(other, taskInstance) && other.isSignalling()) {
				return false;
			}
		}
		return true;
	}

	/** one object, or the same row (entities loaded in another way, proxies) */
	private static boolean sameEntity(LoomSerializableImpl one, LoomSerializableImpl other) {
		return one == other || one != null && other != null && one.getId() != null && one.getId().equals(other.getId());
	}

	private List<TaskInstance> getOpenTaskInstances(Token token, ExecutionContext executionContext) {
		List<TaskInstance> open = new ArrayList<TaskInstance>();
		TaskMgmtInstance taskMgmtInstance = executionContext.getTaskMgmtInstance();
		if (taskMgmtInstance != null) {
			for (TaskInstance taskInstance : taskMgmtInstance.getTaskInstances()) {
				if (taskInstance.isOpen() && sameEntity(taskInstance.getToken(), token) && taskInstance.getTask() != null
						&& equals(taskInstance.getTask().getTaskNode())) {
					open.add(taskInstance);
				}
			}
		}
		return open;
	}
}
