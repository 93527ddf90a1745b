/*
 * A persistent task definition inside a process definition. It hangs off a task node or a start
 * state and may belong to a swimlane. It carries assignment data (actor and pooled-actor
 * expressions or a delegation), a condition and a due date kept as plain strings, a priority,
 * blocking and signalling flags, link definitions, and document and blog-entry counters. getParent
 * places the task in the graph element hierarchy and prefers the task node over the process
 * definition.
 */
package org.jbpm.taskmgmt.def;

import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.i18n.Translatable;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.instantiation.Delegation;

/**
 * a task of a task node (or the start task): each time its node is entered a task
 * instance is made for it.
 */
@Entity
@Table(name = "LOOM_TASK")
public class Task extends GraphElement implements Translatable {

	private static final long serialVersionUID = 1L;

	/**
	 * Priorities run from 1, the highest, to 5, the lowest; a new task starts at PRIORITY_NORMAL
	 * (3).
	 */
	public static final int PRIORITY_HIGHEST = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_NORMAL = 3;
	public static final int PRIORITY_LOW = 4;
	public static final int PRIORITY_LOWEST = 5;

	/**
	 * The event types a task accepts, returned by getSupportedEventTypes: create, assign, start
	 * and end.
	 */
	public static final String[] supportedEventTypes = new String[] { Event.EVENTTYPE_TASK_CREATE,
			Event.EVENTTYPE_TASK_ASSIGN, Event.EVENTTYPE_TASK_START, Event.EVENTTYPE_TASK_END };

	/**
	 * Task maps its own PROCESSDEFINITION_ column for this field and overrides the GraphElement
	 * accessors; BpmnReader sets it directly on each task it creates.
	 */
	private ProcessDefinition processDefinition;

	private TaskNode taskNode;

	private StartState startState;

	private TaskMgmtDefinition taskMgmtDefinition;

	private Swimlane swimlane;

	/**
	 * Cascade ALL stores and deletes the delegation together with the task.
	 */
	private Delegation assignmentDelegation;

	private String actorIdExpression;

	private String pooledActorsExpression;

	private String condition;

	private String dueDate;

	private int priority = PRIORITY_NORMAL;

	/**
	 * A new task is non-blocking and signalling until set otherwise.
	 */
	private boolean blocking;

	private boolean signalling = true;

	// the property is named isAdhoc in queries
	@Access(AccessType.FIELD)
	@Column(name = "ISADHOC_")
	private boolean isAdhoc;

	/**
	 * Inverse side of LinkDefinition.task; cascade ALL stores and deletes the links with the task.
	 */
	private Set<LinkDefinition> links = new HashSet<LinkDefinition>();

	/**
	 * A Long, so the value stays null and the column empty until a count is set.
	 */
	private Long countBlogEntries;

	private Long countDocuments;

	public Task() {
	}

	public Task(String name) {
		super(name);
	}

	@Override
	@ManyToOne
	@JoinColumn(name = "PROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	@Override
	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	@Override
	@Transient
	public String[] getSupportedEventTypes() {
		return supportedEventTypes;
	}

	/**
	 * the task node, or for the start task the process definition.
	 */
	@Override
	@Transient
	@XmlTransient
	public GraphElement getParent() {
		// With no task node, as for a start task, the parent is the process definition, which is
		// itself null until setProcessDefinition has been called.
		if (taskNode != null) {
			return taskNode;
		}
		return processDefinition;
	}

	@ManyToOne
	@JoinColumn(name = "TASKNODE_")
	@XmlTransient
	public TaskNode getTaskNode() {
		return taskNode;
	}

	public void setTaskNode(TaskNode taskNode) {
		this.taskNode = taskNode;
	}

	/**
	 * getParent does not consult this field, so the parent of a start-state task is the process
	 * definition.
	 */
	@ManyToOne
	@JoinColumn(name = "STARTSTATE_")
	@XmlTransient
	public StartState getStartState() {
		return startState;
	}

	public void setStartState(StartState startState) {
		this.startState = startState;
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

	/**
	 * Owning side of Swimlane.tasks, set by Swimlane.addTask.
	 */
	@ManyToOne
	@JoinColumn(name = "SWIMLANE_")
	@XmlTransient
	public Swimlane getSwimlane() {
		return swimlane;
	}

	public void setSwimlane(Swimlane swimlane) {
		this.swimlane = swimlane;
	}

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "ASSIGNMENTDELEGATION_")
	@XmlTransient
	public Delegation getAssignmentDelegation() {
		return assignmentDelegation;
	}

	public void setAssignmentDelegation(Delegation assignmentDelegation) {
		this.assignmentDelegation = assignmentDelegation;
	}

	@Column(name = "ACTORIDEXPRESSION_")
	public String getActorIdExpression() {
		return actorIdExpression;
	}

	public void setActorIdExpression(String actorIdExpression) {
		this.actorIdExpression = actorIdExpression;
	}

	@Column(name = "POOLEDACTORSEXPRESSION_")
	public String getPooledActorsExpression() {
		return pooledActorsExpression;
	}

	public void setPooledActorsExpression(String pooledActorsExpression) {
		this.pooledActorsExpression = pooledActorsExpression;
	}

	@Column(name = "CONDITION_")
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Column(name = "DUEDATE_")
	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	@Column(name = "PRIORITY_")
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Column(name = "ISBLOCKING_")
	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	@Column(name = "ISSIGNALLING_")
	public boolean isSignalling() {
		return signalling;
	}

	public void setSignalling(boolean signalling) {
		this.signalling = signalling;
	}

	/**
	 * The getter is Transient because the field itself is mapped through field access. The
	 * accessor pair is named adhoc, while the field keeps the name isAdhoc.
	 */
	@Transient
	public boolean isAdhoc() {
		return isAdhoc;
	}

	public void setAdhoc(boolean adhoc) {
		isAdhoc = adhoc;
	}

	@OneToMany(mappedBy = "task", cascade = CascadeType.ALL)
	@XmlTransient
	public Set<LinkDefinition> getLinks() {
		return links;
	}

	public void setLinks(Set<LinkDefinition> links) {
		this.links = links;
	}

	/** the bean getter of linkDefinitions (the links): BasicEntityImpl.clone reads each property it sets */
	@Transient
	@XmlTransient
	public Set<LinkDefinition> getLinkDefinitions() {
		// Returns the same set object as getLinks, not a copy, and is Transient so that the
		// collection is mapped only once.
		return getLinks();
	}

	public void setLinkDefinitions(Set<LinkDefinition> linkDefinitions) {
		setLinks(linkDefinitions);
	}

	@Column(name = "COUNTBLOGENTRIES_")
	public Long getCountBlogEntries() {
		return countBlogEntries;
	}

	public void setCountBlogEntries(Long countBlogEntries) {
		this.countBlogEntries = countBlogEntries;
	}

	@Column(name = "COUNTDOCUMENTS_")
	public Long getCountDocuments() {
		return countDocuments;
	}

	public void setCountDocuments(Long countDocuments) {
		this.countDocuments = countDocuments;
	}
}
