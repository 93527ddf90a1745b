/*
 * holds the task and swimlane definitions of a process definition as two name-keyed maps, each
 * mapped by the taskMgmtDefinition property of its items, plus an optional start task. addTask and
 * addSwimlane store an item under its current name and point it back at this definition, so both
 * sides of the relation agree before saving. createInstance builds the matching runtime
 * TaskMgmtInstance around this definition.
 */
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
import javax.persistence.MapKey;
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

	private Map<String, Swimlane> swimlanes = new HashMap<String, Swimlane>();

	private Map<String, Task> tasks = new HashMap<String, Task>();

	private Task startTask;

	public TaskMgmtDefinition() {
	}

	@Override
	public ModuleInstance createInstance() {
		return new TaskMgmtInstance(this);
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

	@OneToMany(mappedBy = "taskMgmtDefinition", cascade = CascadeType.ALL)
	@MapKey(name = "name")
	@XmlTransient
	public Map<String, Swimlane> getSwimlanes() {
		return swimlanes;
	}

	public void setSwimlanes(Map<String, Swimlane> swimlanes) {
		this.swimlanes = swimlanes;
	}

	@Transient
	@XmlTransient
	public Set<Swimlane> getSwimlaneSet() {
		// a fresh copy of the map's values, so changing the returned set leaves the map alone.
		return new HashSet<Swimlane>(swimlanes.values());
	}

	public Swimlane getSwimlane(String name) {
		return swimlanes.get(name);
	}

	public Swimlane addSwimlane(Swimlane swimlane) {
		// keyed by the name at this moment: a second swimlane with the same name replaces the
		// first, and a later rename does not move the key.
		swimlanes.put(swimlane.getName(), swimlane);
		swimlane.setTaskMgmtDefinition(this);
		return swimlane;
	}

	@OneToMany(mappedBy = "taskMgmtDefinition", cascade = CascadeType.ALL)
	@MapKey(name = "name")
	@XmlTransient
	public Map<String, Task> getTasks() {
		return tasks;
	}

	public void setTasks(Map<String, Task> tasks) {
		this.tasks = tasks;
	}

	public Task getTask(String name) {
		return tasks.get(name);
	}

	public Task addTask(Task task) {
		// same rule as addSwimlane: a task with an equal name overwrites the earlier one.
		tasks.put(task.getName(), task);
		task.setTaskMgmtDefinition(this);
		return task;
	}
}
