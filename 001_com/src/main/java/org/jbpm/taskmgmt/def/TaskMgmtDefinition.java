package org.jbpm.taskmgmt.def;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.module.exe.ModuleInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * the swimlanes and tasks of a process definition.
 */
@Entity
@DiscriminatorValue("T")
public class TaskMgmtDefinition extends ModuleDefinition {

	private static final long serialVersionUID = 1L;

	private Set<Swimlane> swimlaneSet = new HashSet<Swimlane>();

	private Set<Task> taskSet = new HashSet<Task>();

	private Task startTask;

	public TaskMgmtDefinition() {
	}

	@Override
	public ModuleInstance createInstance() {
		return new TaskMgmtInstance(this);
	}

	@OneToMany(mappedBy = "taskMgmtDefinition", cascade = CascadeType.ALL)
	@XmlTransient
	public Set<Swimlane> getSwimlaneSet() {
		return swimlaneSet;
	}

	public void setSwimlaneSet(Set<Swimlane> swimlaneSet) {
		this.swimlaneSet = swimlaneSet;
	}

	@OneToMany(mappedBy = "taskMgmtDefinition", cascade = CascadeType.ALL)
	@XmlTransient
	public Set<Task> getTaskSet() {
		return taskSet;
	}

	public void setTaskSet(Set<Task> taskSet) {
		this.taskSet = taskSet;
	}

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "STARTTASK_")
	@XmlTransient
	public Task getStartTask() {
		return startTask;
	}

	public void setStartTask(Task startTask) {
		this.startTask = startTask;
	}

	@Transient
	@XmlTransient
	public Map<String, Swimlane> getSwimlanes() {
		Map<String, Swimlane> swimlanes = new HashMap<String, Swimlane>();
		for (Swimlane swimlane : swimlaneSet) {
			swimlanes.put(swimlane.getName(), swimlane);
		}
		return swimlanes;
	}

	public Swimlane getSwimlane(String name) {
		for (Swimlane swimlane : swimlaneSet) {
			if (name != null && name.equals(swimlane.getName())) {
				return swimlane;
			}
		}
		return null;
	}

	public Swimlane addSwimlane(Swimlane swimlane) {
		swimlaneSet.add(swimlane);
		swimlane.setTaskMgmtDefinition(this);
		return swimlane;
	}

	@Transient
	@XmlTransient
	public Map<String, Task> getTasks() {
		Map<String, Task> tasks = new HashMap<String, Task>();
		for (Task task : taskSet) {
			tasks.put(task.getName(), task);
		}
		return tasks;
	}

	public Task getTask(String name) {
		return getTasks().get(name);
	}

	public Task addTask(Task task) {
		taskSet.add(task);
		task.setTaskMgmtDefinition(this);
		return task;
	}
}
