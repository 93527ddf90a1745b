/*
 * Stores one visited node of a jBPM process instance as a row of LOOM_NODEINSTANCE
 * (transactionally cached, XML-bound through its getters) and serves it to critical-path
 * scheduling, escalation and reporting. The critical-path dates, buffer and duration are filled in
 * through the CPMNode setters. getArrivingNodes and getLeavingNodes resolve neighbouring instances
 * through the process instance, so a critical-path pass can walk the graph of instances.
 * calculateTimesForThis derives estimatedEnd, remainingTime, inTime and elapsedTime through the
 * client's business calendar. refreshTimesNeeded decides when to rerun it, and getEscalationStatus
 * reads the inTime it leaves behind. Many transient getters read through processInstance, node or
 * taskInstances, so these must be set before those getters are called.
 */
package com.solsarel.bpm.entities;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.bpm.HasEscalationStatus;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMProcess;
import com.solsarel.graph.entities.BasicShape;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Formula;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

@Entity
@Table(name = "LOOM_NODEINSTANCE")
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class NodeInstance extends BasicEntityImpl implements CPMNode, ReportingDataContainer, HasEscalationStatus, BPMEntity {

	private static final long serialVersionUID = -8951672082782552033L;

	/**
	 * Three fixed Integer values (1, 0, -1) offered for the transient orStatus property.
	 */
	public static final Integer ORSTATUS_SET = new Integer(1);
	public static final Integer ORSTATUS_UNSET = new Integer(0);
	public static final Integer ORSTATUS_NOT_NECESSARY = new Integer(-1);

	private Long countDocuments;

	private ProcessInstance processInstance;

	private ProcessDefinition processDefinition;

	private Node node;
	private Loop loop;
	private BasicShape shape;
	private Transition defaultLeavingTransition;
	private Transition defaultArrivingTransition;
	private Double progressTime;
	private String progressTask;
	private Integer orStatus;

	/**
	 * Starts at 0 so incrementCountBlogEntries and isBlogged can unbox it on a fresh instance; the
	 * five-argument constructor overwrites it with whatever it is given.
	 */
	private Long countBlogEntries = 0L;

	/**
	 * Stays null until the first incrementLoopCount; see that method for the starting value.
	 */
	private Long loopCount;

	private boolean allowedToEscalate = false;

	private Calendar escalationTime;

	private Calendar subProcessStart;
	private Calendar subProcessEnd;

	/**
	 * Critical-path buffer, paired with pufferChangeTimeStamp, which the CPMNode setters record
	 * separately.
	 */
	private int puffer;
	private Calendar pufferChangeTimeStamp;
	private Calendar calFAZ;
	private Calendar calSEZ;
	private Calendar calFEZ;
	private Calendar calSAZ;

	private int numFAZ;
	private int numSEZ;
	private int numFEZ;
	private int numSAZ;

	/**
	 * Duration in business-calendar units; calculateTimesForThis adds it to a start date to get
	 * the estimated end, and a value of zero or less makes that method stop early.
	 */
	private int duration;
	private boolean critical;

	private Calendar realStart;
	private Calendar realEnd;
	private String textComment;
	private String description;

	/**
	 * Written by setEscalationStatus; getEscalationStatus returns a value derived from inTime
	 * instead of this field.
	 */
	private int escalationStatus;
	/**
	 * Filled by the SQL formula on getEscalationStatusCPM when the entity is loaded.
	 */
	private int escalationStatusCPM;
	private Calendar lastEscalationStatusUpdate;

	private Token token;

	/**
	 * Loaded eagerly from the TaskInstance side of the nodeInstance mapping; blog counters and
	 * assignee lists are computed over this set.
	 */
	private Set<TaskInstance> taskInstances;

	private String assignees;
	// performance-timings
	private Boolean desiredStart = false;
	private Calendar desiredStartTime;
	private Calendar estimatedEnd;
	private Integer remainingTime;
	private Integer elapsedTime;
	private Calendar timesUpdateTS;
	/**
	 * Set to true by calculateTimesForThis the first time it extends the estimated end past a late
	 * real start, so later runs keep the stored estimatedEnd instead of extending it again.
	 */
	private Boolean consideredOneHour = false;
	// reporting

	private Boolean inTime;
	private String nodeType;

	/****
	 * Constructor only for instantiating objects
	 */
	public NodeInstance() {
		super();
	}

	/**
	 * Fills only id, name, blog count, real start and stored escalation status; every relation,
	 * including processInstance and node, stays null, so the getters that read through them cannot
	 * be used on such an object.
	 */
	public NodeInstance(Long idGot, String strNameGot, Long countBlogEntries, Calendar realStart, int escalationStatus) {
		this();
		this.setId(idGot);
		this.setName(strNameGot);
		this.countBlogEntries = countBlogEntries;
		this.realStart = realStart;
		this.escalationStatus = escalationStatus;
	}

	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Label(de = "Prozessinstanz", en = "Processinstance")
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@ManyToOne
	@Label(de = "Knoten", en = "Node")
	public Node getNode() {
		return node;
	}

	public void setNode(Node nodeGot) {
		node = nodeGot;
	}

	@ManyToOne
	@Label(de = "Loop", en = "Loop")
	@XmlTransient
	public Loop getLoop() {
		return loop;
	}

	public void setLoop(Loop loop) {
		this.loop = loop;
	}

	/**
	 * True exactly when a Loop is attached.
	 */
	public boolean hasLoop() {
		if (this.getLoop() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Transient
	public String getModeller() {
		// Reads through the process definition, which itself is taken from processInstance, so a
		// null processInstance throws here before the null check is reached.
		if (this.getProcessDefinition() != null) {
			return this.getProcessDefinition().getModeller();
		}
		return null;
	}

	/**
	 * The value is discarded; the modeller always comes from the process definition.
	 */
	public void setModeller(String modeller) {
	}

	@Override
	@Label(de = "FAZ", en = "EBT")
	public Calendar getCalFAZ() {
		return calFAZ;
	}

	@Override
	@Label(de = "FEZ", en = "EFT")
	public Calendar getCalFEZ() {
		return calFEZ;
	}

	@Override
	@Label(de = "SAZ", en = "LBT")
	public Calendar getCalSAZ() {
		return calSAZ;
	}

	@Override
	@Label(de = "SEZ", en = "LFT")
	public Calendar getCalSEZ() {
		return calSEZ;
	}

	@Override
	@Label(de = "Kritisch", en = "Critical")
	public boolean isCritical() {
		return critical;
	}

	@Override
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	@Override
	public void setCalFAZ(Calendar fAZGot) {
		calFAZ = fAZGot;

	}

	@Override
	public void setCalSEZ(Calendar sEZGot) {
		calSEZ = sEZGot;

	}

	@Override
	@Label(de = "Zeitpuffer", en = "Puffer")
	public int getPuffer() {
		return puffer;
	}

	@Override
	public void setPuffer(int pufferGot) {
		puffer = pufferGot;

	}

	@Label(de = "Ende", en = "End", expression = "d.M.YYYY H:m")
	public Calendar getRealEnd() {
		return realEnd;
	}

	public void setRealEnd(Calendar realEnd) {
		this.realEnd = realEnd;
	}

	@Label(de = "Beginn", en = "Start", expression = "d.M.YYYY H:m")
	public Calendar getRealStart() {
		return realStart;
	}

	public void setRealStart(Calendar realStart) {
		this.realStart = realStart;
	}

	@Override
	public void setCalFEZ(Calendar fEZGot) {
		calFEZ = fEZGot;
	}

	@Override
	public void setCalSAZ(Calendar sAZGot) {
		calSAZ = sAZGot;

	}

	@Label(de = "Kommentar", en = "Comment")
	public String getTextComment() {
		return textComment;
	}

	public void setTextComment(String textComment) {
		this.textComment = textComment;
	}

	@OneToOne(fetch = FetchType.LAZY)
	@XmlTransient
	public BasicShape getShape() {
		return shape;
	}

	public void setShape(BasicShape shape) {
		this.shape = shape;
	}

	@Override
	public String toString() {
		// Lists the name and the four critical-path dates (earliest start, latest start, earliest
		// finish, latest finish in the Label annotations' English terms), each formatted by the
		// shared Formater.
		String toString = "Node: " + this.getName() + " ==========================\n";
		toString += "FAZ: " + Formater.getInstance().getDateString(this.getCalFAZ()) + "\n";
		toString += "SAZ: " + Formater.getInstance().getDateString(this.getCalSAZ()) + "\n";
		toString += "FEZ: " + Formater.getInstance().getDateString(this.getCalFEZ()) + "\n";
		toString += "SEZ: " + Formater.getInstance().getDateString(this.getCalSEZ()) + "\n";

		return toString;
	}

	@Override
	@Transient
	public Long getNumber() {
		// Returns the jBPM node's duration boxed as Long, or null when no node is attached; the
		// instance's own duration field is not consulted.
		Long duration = null;
		if (this.getNode() != null) {
			duration = new Long(this.getNode().getDuration());
		}
		return duration;
	}

	public Calendar getLastEscalationStatusUpdate() {
		return lastEscalationStatusUpdate;
	}

	public void setLastEscalationStatusUpdate(Calendar lastEscalationStatusUpdate) {
		this.lastEscalationStatusUpdate = lastEscalationStatusUpdate;
	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@ManyToOne
	public Transition getDefaultLeavingTransition() {
		// When the node has exactly one leaving transition, that transition is stored in the field
		// on every call, replacing any value set earlier; with zero or several leaving transitions
		// the stored value is returned unchanged.
		if (node != null && node.getLeavingTransitionsList() != null && node.getLeavingTransitionsList().size() == 1) {
			this.defaultLeavingTransition = node.getLeavingTransitionsList().get(0);
		}
		return defaultLeavingTransition;
	}

	public void setDefaultLeavingTransition(Transition defaultLeavingTransition) {
		this.defaultLeavingTransition = defaultLeavingTransition;
	}

	@Transient
	public String getProgressTask() {

		// Builds "done / all" from the task instances, e.g. three tasks with one still open gives
		// "2 / 3"; returns null when the set is null or empty, and the progressTask field is not
		// read.
		Set<TaskInstance> taskInstances = this.getTaskInstances();

		int allTasks = 0;
		if (taskInstances == null || taskInstances.size() == 0) {
			return null;
		} else {
			allTasks = taskInstances.size();
			int openTasks = 0;
			if (taskInstances == null || taskInstances.size() == 0) {
				openTasks = allTasks;
			} else {
				for (TaskInstance taskInstance : taskInstances) {
					if (taskInstance.isOpen()) {
						openTasks++;
					}
				}
			}
			return (allTasks - openTasks) + " / " + allTasks;
		}
	}

	public Calendar getEscalationTime() {
		return escalationTime;
	}

	public void setEscalationTime(Calendar escalationTime) {
		this.escalationTime = escalationTime;
	}

	public void setProgressTask(String progressTask) {
		this.progressTask = progressTask;
	}

	@Transient
	public Double getProgressTime() {
		return progressTime;
	}

	public void setProgressTime(Double progressTime) {
		this.progressTime = progressTime;
	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@ManyToOne
	public Transition getDefaultArrivingTransition() {
		return defaultArrivingTransition;
	}

	public void setDefaultArrivingTransition(Transition defaultArrivingTransition) {
		this.defaultArrivingTransition = defaultArrivingTransition;
	}

	@Transient
	public final Integer getOrStatus() {
		return orStatus;
	}

	public final void setOrStatus(Integer orStatus) {
		this.orStatus = orStatus;
	}

	@Label(de = "Beschreibung", en = "Description")
	@Column(length = 4000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@ManyToOne
	@Label(de = "Ende", en = "Token")
	@XmlIDREF
	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	@OneToMany(mappedBy = "nodeInstance", fetch = FetchType.EAGER)
	@Label(de = "Taskinstanzen", en = "Taskinstances")
	@XmlTransient
	public Set<TaskInstance> getTaskInstances() {
		return taskInstances;
	}

	public void setTaskInstances(Set<TaskInstance> taskInstances) {
		this.taskInstances = taskInstances;
	}

	@Label(de = "Anzahl Blogeinträge", en = "Count Blogentries")
	public Long getCountBlogEntries() {
		return countBlogEntries;
	}

	/**
	 * Bumps this node's count and then each attached task instance's count, so both levels stay in
	 * step; with no task set only this node's count changes.
	 */
	public void incrementCountBlogEntries() {
		countBlogEntries++;

		if (this.taskInstances != null) {
			for (TaskInstance taskInstance : this.getTaskInstances()) {
				taskInstance.incrementCountBlogEntries();
			}
		}
	}

	public void setCountBlogEntries(Long countBlogEntries) {
		this.countBlogEntries = countBlogEntries;
	}

	/**
	 * Always delegates to the process instance, so a null processInstance throws a
	 * NullPointerException; setCountDocuments discards its argument.
	 */
	@Transient
	public Long getCountDocuments() {
		return this.getProcessInstance().getCountDocuments();
	}

	public void setCountDocuments(Long countDocuments) {
	}

	public Long getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(Long loopCount) {
		this.loopCount = loopCount;
	}

	/**
	 * An unset count jumps straight to 2, not 1; a set count grows by one, e.g. 3 becomes 4.
	 */
	public void incrementLoopCount() {
		if (this.getLoopCount() == null) {
			this.setLoopCount(2L);
		} else {
			this.setLoopCount(this.getLoopCount() + 1L);
		}
	}

	@Override
	@Label(de = "Dauer", en = "Duration")
	public int getDuration() {
		return duration;
	}

	@Override
	public void setDuration(int dauerGot) {
		duration = dauerGot;
	}

	@Override
	public int getNumFAZ() {
		return numFAZ;
	}

	@Override
	public void setNumFAZ(int numFAZGot) {
		this.numFAZ = numFAZGot;
	}

	@Override
	public int getNumSEZ() {
		return numSEZ;
	}

	@Override
	public void setNumSEZ(int numSEZGot) {
		numSEZ = numSEZGot;
	}

	@Override
	public int getNumFEZ() {
		return numFEZ;
	}

	@Override
	public void setNumFEZ(int numFEZGot) {
		numFEZ = numFEZGot;
	}

	@Override
	public int getNumSAZ() {
		return numSAZ;
	}

	@Override
	public void setNumSAZ(int numSAZGot) {
		numSAZ = numSAZGot;
	}

	@Transient
	@Label(de = "Smartform", en = "Smartform")
	public boolean isSmartForm() {
		// Requires a process instance. Returns false only when the definition has no XML form and
		// either the instance key or the definition's JNDI context manager is null or empty.
		// Example: no XML form, key "A1" and an empty context manager gives false; any XML form
		// gives true.
		ProcessInstance pi = this.getProcessInstance();
		ProcessDefinition pd = pi.getProcessDefinition();
		if ((pd.getXmlForm() == null) && ((pi.getKey() == null) || ("".equalsIgnoreCase(pi.getKey())) || (pd.getJndiContextManager() == null) || ("".equalsIgnoreCase(pd.getJndiContextManager())))) {
			return false;
		} else {
			return true;
		}

	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Transient
	public ProcessDefinition getProcessDefinition() {
		// Always taken from the process instance; the value passed to setProcessDefinition is
		// stored but not returned here.
		return this.getProcessInstance().getProcessDefinition();
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	public boolean needsToUpdateEscalationStatis() {
		// The elapsed milliseconds since the last update are compared directly with the
		// "escalation-status-frequenz" property, so that property is read as milliseconds.
		// Example: last update 10:00:00.000 and a value of 60000 returns true from 10:01:00.001
		// on. A non-numeric property value makes Integer.valueOf throw NumberFormatException.
		Calendar now = Calendar.getInstance();

		if (this.getLastEscalationStatusUpdate() == null) {
			return true;
		} else if ((now.getTimeInMillis() - this.getLastEscalationStatusUpdate().getTimeInMillis()) > Integer.valueOf(DefaultConfiguration.getPropertyValue("escalation-status-frequenz")).intValue()) {
			return true;
		}
		return false;

	}

	// method for critical path

	@Override
	@Transient
	public List<CPMNode> getArrivingNodes() {
		List<CPMNode> nodes = new ArrayList<CPMNode>();
		if (this.getDefaultArrivingTransition() != null) {
			// A default arriving transition overrides the modelled graph: only the first instance
			// of that transition's source node is returned, and next() throws
			// NoSuchElementException if the source node has no instance in this process instance.
			NodeInstance nodeInstanceXOR = this.getProcessInstance().getNodeInstancesByNode(this.getDefaultArrivingTransition().getFrom()).iterator().next();
			nodes.add(nodeInstanceXOR);
		} else {
			// Without a default transition, each arriving jBPM node contributes its first
			// instance, and nodes with no instance yet are skipped by the hasNext check.
			for (CPMNode node : this.getNode().getArrivingNodes()) {
				Iterator iter = this.getProcessInstance().getNodeInstancesByNode((Node) node).iterator();
				if (iter.hasNext()) {
					NodeInstance ni = (NodeInstance) iter.next();
					nodes.add(ni);
				}
			}
		}
		return nodes;
	}

	@Override
	@Transient
	public List<CPMNode> getLeavingNodes() {
		List<CPMNode> nodes = new ArrayList<CPMNode>();
		if (this.getDefaultLeavingTransition() != null) {
			// Mirrors getArrivingNodes for the target side, but neither branch checks hasNext, so
			// each leaving node must already have at least one instance in this process instance
			// or next() throws NoSuchElementException.
			NodeInstance nodeInstanceXOR = this.getProcessInstance().getNodeInstancesByNode(this.getDefaultLeavingTransition().getTo()).iterator().next();
			nodes.add(nodeInstanceXOR);
		} else {
			for (CPMNode node : this.getNode().getLeavingNodes()) {
				NodeInstance nodeInstance = this.getProcessInstance().getNodeInstancesByNode((Node) node).iterator().next();
				nodes.add(nodeInstance);
			}
		}
		return nodes;
	}

	@Override
	@Transient
	public CPMProcess getProcess() {
		return this.getProcessInstance();
	}

	@Override
	@Transient
	public boolean isCompleted() {
		// A node counts as completed as soon as a real end is recorded, whatever its task
		// instances say.
		return this.getRealEnd() != null;
	}

	public Calendar getSubProcessEnd() {
		return subProcessEnd;
	}

	public void setSubProcessEnd(Calendar subProcessEnd) {
		this.subProcessEnd = subProcessEnd;
	}

	public Calendar getSubProcessStart() {
		return subProcessStart;
	}

	public void setSubProcessStart(Calendar subProcessStart) {
		this.subProcessStart = subProcessStart;
	}

	@Transient
	public boolean isBlogged() {

		// True when this node or its process instance has at least one blog entry; the
		// process-instance check is skipped when no process instance is attached.
		if (this.getCountBlogEntries() > 0) {
			return true;
		}

		if (this.getProcessInstance() != null) {
			if (this.getProcessInstance().getCountBlogEntries() > 0) {
				return true;
			}
		}
		return false;
	}

	@Deprecated
	public void setBlogged(boolean blogged) {
	}

	public void decrementCountBlogEntries() {
		// Counterpart of incrementCountBlogEntries; it iterates the task set without a null check,
		// so that set must be non-null here.
		countBlogEntries--;

		for (TaskInstance taskInstance : this.getTaskInstances()) {
			taskInstance.decrementCountBlogEntries();
		}
	}

	@Transient
	public String getSignavioShapeId() {
		// Read from the jBPM node; the setter below discards its argument.
		return this.getNode().getSignavioShapeId();
	}

	public void setSignavioShapeId(String shapeId) {
	}

	@Override
	public int compareTo(Object objCompare) {
		// Orders by earliest start, then by name when the dates are equal; if either side lacks
		// that date it falls back to comparing ids. A null or non-NodeInstance argument always
		// yields -1. Example: equal start dates with names "B" and "A" put "A" first.
		if (objCompare != null && objCompare instanceof NodeInstance) {
			NodeInstance niCompare = (NodeInstance) objCompare;
			if (niCompare.getCalFAZ() != null && this.getCalFAZ() != null) {
				if (this.getCalFAZ().compareTo(niCompare.getCalFAZ()) != 0) {
					return this.getCalFAZ().compareTo(niCompare.getCalFAZ());
				} else {
					return this.getName().compareTo(niCompare.getName());
				}
			} else {
				return this.getId().compareTo(niCompare.getId());
			}

		} else {
			return -1;
		}
	}

	public boolean isAllowedToEscalate() {
		return allowedToEscalate;
	}

	public void setAllowedToEscalate(boolean allowedToEscalate) {
		this.allowedToEscalate = allowedToEscalate;
	}

	@Override
	@Transient
	public int getEscalationStatus() {
		// Maps the inTime left by calculateTimesForThis: true gives 1, false gives 3, and null
		// (never computed, or a negative remaining time) gives 0.
		if (inTime != null) {
			if (inTime) {
				return 1;
			} else {
				return 3;
			}
		}
		return 0;
	}

	@Override
	public void setEscalationStatus(int escalationStatus) {
		this.escalationStatus = escalationStatus;
	}

	/**
	 * The SQL returns 3 when both the earliest and latest finish lie in the past, 2 when only the
	 * earliest finish is past, 1 when both lie ahead, and 0 otherwise, which covers null dates and
	 * a latest finish that is already past while the earliest finish lies ahead. Hibernate
	 * evaluates formula properties on load and does not write them back, so values passed to the
	 * setter are not persisted.
	 */
	@Formula("(SELECT CASE WHEN ni.calFEZ < CURRENT_TIMESTAMP() AND ni.calSEZ < CURRENT_TIMESTAMP() THEN 3 WHEN ni.calFEZ < CURRENT_TIMESTAMP() AND ni.calSEZ > CURRENT_TIMESTAMP() THEN 2 WHEN ni.calFEZ > CURRENT_TIMESTAMP() AND ni.calSEZ > CURRENT_TIMESTAMP() THEN 1 ELSE 0 END FROM LOOM_NODEINSTANCE ni WHERE ni.ID_ = ID_)")
	public int getEscalationStatusCPM() {
		return escalationStatusCPM;
	}

	public void setEscalationStatusCPM(int escalationStatusCPM) {
		this.escalationStatusCPM = escalationStatusCPM;
	}

	// Indizes der Prozessinstanz; sie sind @Transient, damit sie nicht mit in die DB gespeichert werden
	@Transient
	public String getSmartFormIndex1() {
		// Every SmartFormIndex getter from 1 to 20 follows this pattern: it reads from the process
		// instance, returns null when none is attached, and has a setter that discards its
		// argument.
		if (processInstance != null) {
			return processInstance.getSmartFormIndex1();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex1(String smartFormIndex1) {
	}

	@Transient
	public String getSmartFormIndex2() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex2();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex2(String smartFormIndex2) {
	}

	@Transient
	public String getSmartFormIndex3() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex3();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex3(String smartFormIndex3) {
	}

	@Transient
	public String getSmartFormIndex4() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex4();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex4(String smartFormIndex4) {
	}

	@Transient
	public String getSmartFormIndex5() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex5();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex5(String smartFormIndex5) {
	}

	@Transient
	public String getSmartFormIndex6() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex6();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex6(String smartFormIndex6) {
	}

	@Transient
	public String getSmartFormIndex7() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex7();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex7(String smartFormIndex7) {
	}

	@Transient
	public String getSmartFormIndex8() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex8();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex8(String smartFormIndex8) {
	}

	@Transient
	public String getSmartFormIndex9() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex9();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex9(String smartFormIndex9) {
	}

	@Transient
	public String getSmartFormIndex10() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex10();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex10(String smartFormIndex10) {
	}

	@Transient
	public String getSmartFormIndex11() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex11();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex11(String smartFormIndex11) {
	}

	@Transient
	public String getSmartFormIndex12() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex12();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex12(String smartFormIndex12) {
	}

	@Transient
	public String getSmartFormIndex13() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex13();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex13(String smartFormIndex13) {
	}

	@Transient
	public String getSmartFormIndex14() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex14();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex14(String smartFormIndex14) {
	}

	@Transient
	public String getSmartFormIndex15() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex15();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex15(String smartFormIndex15) {
	}

	@Transient
	public String getSmartFormIndex16() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex16();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex16(String smartFormIndex16) {
	}

	@Transient
	public String getSmartFormIndex17() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex17();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex17(String smartFormIndex17) {
	}

	@Transient
	public String getSmartFormIndex18() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex18();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex18(String smartFormIndex18) {
	}

	@Transient
	public String getSmartFormIndex19() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex19();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex19(String smartFormIndex19) {
	}

	@Transient
	public String getSmartFormIndex20() {
		if (processInstance != null) {
			return processInstance.getSmartFormIndex20();
		} else {
			return null;
		}
	}

	public void setSmartFormIndex20(String smartFormIndex20) {
	}

	@Column(name = "ARCHIVATION_TIME_")
	@Override
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}

	@Override
	public Calendar getPufferChangeTimeStamp() {
		return pufferChangeTimeStamp;
	}

	@Override
	public void setPufferChangeTimeStamp(Calendar pufferChangeTimeStamp) {
		this.pufferChangeTimeStamp = pufferChangeTimeStamp;
	}

	@Transient
	public String getAssignees() {
		// Collecting into a HashSet merges duplicates, e.g. the same actor on two tasks appears
		// once, and leaves the output order unspecified. Actors appear as "first last" when both
		// name parts are set, otherwise by their name; pooled actors appear only when they are
		// Groups, as "Group(name)". The task set is iterated without a null check.
		Set<String> assSet = new HashSet<String>();
		for (TaskInstance ti : taskInstances) {
			User actor = ti.getActor();
			if (actor != null) {
				if (actor.getNamefirst() != null && actor.getNamelast() != null) {
					assSet.add(actor.getNamefirst() + " " + actor.getNamelast());
				} else {
					assSet.add(actor.getName());
				}
			}
			Identity pooledActor = ti.getPooledActor();
			if (pooledActor instanceof Group) {
				assSet.add("Group(" + (pooledActor.getName()) + ")");
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String ass : assSet) {
			sb.append(ass);
			sb.append(",");
		}
		String res = sb.toString();
		// Removes the trailing comma from the joined list; an empty list stays "".
		if (res.length() > 0) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	public void setAssignees(String assignees) {
		this.assignees = assignees;
	}

	@Override
	public Boolean isDesiredStart() {
		return desiredStart;
	}

	@Override
	public void setDesiredStart(Boolean desiredStart) {
		// Null is stored as false so callers, and calculateTimesForThis, can unbox the value
		// directly.
		if (desiredStart == null) {
			this.desiredStart = false;
		} else {
			this.desiredStart = desiredStart;
		}
	}

	@Override
	public Calendar getDesiredStartTime() {
		return desiredStartTime;
	}

	@Override
	public void setDesiredStartTime(Calendar desiredStartTime) {
		this.desiredStartTime = desiredStartTime;
	}

	public Boolean getInTime() {
		return inTime;
	}

	public void setInTime(Boolean inTime) {
		this.inTime = inTime;
	}

	@Transient
	public String getNodeType() {
		// Maps the jBPM node's class name to a one-letter code, e.g. "TaskNode" to "K" and
		// "StartState" to "R"; an unmatched name keeps the fallback string. Requires a node, and
		// the nodeType field is not read.
		String res = "Keine Ahnung";
		if (this.node.getClassName().equals("TaskNode")) {
			res = "K";
		} else if (this.node.getClassName().equals("Decision")) {
			res = "D";
		} else if (this.node.getClassName().equals("EndState")) {
			res = "E";
		} else if (this.node.getClassName().equals("Fork")) {
			res = "F";
		} else if (this.node.getClassName().equals("Join")) {
			res = "J";
		} else if (this.node.getClassName().equals("MailNode")) {
			res = "M";
		} else if (this.node.getClassName().equals("StartState")) {
			res = "R";
		} else if (this.node.getClassName().equals("State")) {
			res = "S";
		} else if (this.node.getClassName().equals("ProcessState")) {
			res = "C";
		} else if (this.node.getClassName().equals("SuperState")) {
			res = "U";
		} else if (this.node.getClassName().equals("Node")) {
			res = "N";
		} else if (this.node.getClassName().equals("MilestoneNode")) {
			res = "L";
		} else if (this.node.getClassName().equals("HaltState")) {
			res = "H";
		}
		return res;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public Calendar getTimesUpdateTS() {
		return timesUpdateTS;
	}

	public void setTimesUpdateTS(Calendar timesUpdateTS) {
		this.timesUpdateTS = timesUpdateTS;
	}

	public Calendar getEstimatedEnd() {
		return estimatedEnd;
	}

	public void setEstimatedEnd(Calendar estimatedEnd) {
		this.estimatedEnd = estimatedEnd;
	}

	public Integer getRemainingTime() {
		return remainingTime;
	}

	public void setRemainingTime(Integer remainingTime) {
		this.remainingTime = remainingTime;
	}

	public Integer getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(Integer elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public Boolean getConsideredOneHour() {
		return consideredOneHour;
	}

	public void setConsideredOneHour(Boolean consideredOneHour) {
		// Null is normalised to false, just as in setDesiredStart.
		if (consideredOneHour == null) {
			this.consideredOneHour = false;
		} else {
			this.consideredOneHour = consideredOneHour;
		}
	}

	public boolean refreshTimesNeeded(String currentClientName) {
		// Returns false whenever the client's "enable-time-interceptor" flag does not parse as
		// true; Boolean.parseBoolean treats null or any text other than "true" (case ignored) as
		// false.
		if (!Boolean.parseBoolean(DefaultConfiguration.getPropertyValueByPath(new String[] { "enable-time-interceptor", currentClientName }))) {
			return false;
		} else {
			// A node that has never been calculated always needs a refresh.
			if (timesUpdateTS == null) {
				return true;
			} else {
				Calendar tmpCal = Calendar.getInstance();
				tmpCal.setTime(timesUpdateTS.getTime());
				// The refresh interval defaults to 2 minutes and keeps that default when the
				// "times-refresh-needed-minutes" property cannot be parsed. Example: last update
				// at 10:00 with interval 2 gives 10:02, so a call at 10:03 returns true and a call
				// at 10:01 returns false.
				Integer interval = 2;
				try {
					interval = Integer.parseInt(DefaultConfiguration.getPropertyValue("times-refresh-needed-minutes"));
				} catch (Exception e) {
				}
				tmpCal.add(Calendar.MINUTE, interval);
				if (tmpCal.before(Calendar.getInstance())) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	public void calculateTimesForThis() {
		// Requires the client to have a calendar profile and, in most branches, a process
		// instance. The current time is passed forward and then back by one unit through the
		// business calendar, and every comparison below uses this adjusted value.
		CalendarProfil cp = this.getClient().getCalendarProfil();
		Calendar now = Calendar.getInstance();
		now = BusinessCalendar.addDuration(now, 1, cp);
		now = BusinessCalendar.subtractDuration(now, 1, cp);

		Calendar ee = null;

		// A desired start takes priority: the end is desiredStartTime plus duration. Example: a
		// duration of 300 gives desiredStartTime + 300. If the real start came later and realStart
		// + 100 lies past that end, the end moves to realStart + 100 once, and consideredOneHour
		// makes later runs keep the stored estimatedEnd.
		if (desiredStart && desiredStartTime != null) {
			ee = BusinessCalendar.addDuration(desiredStartTime, duration, cp);
			if (realStart != null && realStart.after(desiredStartTime)) {
				Calendar oneHourLater = BusinessCalendar.addDuration(realStart, 100, cp);
				if (oneHourLater.after(ee)) {
					if (consideredOneHour != null && consideredOneHour) {
						ee = estimatedEnd;
					} else {
						ee = oneHourLater;
						consideredOneHour = true;
					}
				}
			}
			// If the node has not started and its desired start has already passed, the end is
			// pushed to at least now + 100 units.
			if (realStart == null && desiredStartTime.before(now)) {
				Calendar nowPlusOneHour = BusinessCalendar.addDuration(now, 100, cp);
				if (nowPlusOneHour.after(ee)) {
					ee = nowPlusOneHour;
				}
			}
		} else if (processInstance.getKeepBuffer() && calSEZ != null) {
			ee = calSEZ;
		} else if (processInstance.getScheduledStart() != null && processInstance.getScheduledStart().after(now)) {
			ee = BusinessCalendar.addDuration(processInstance.getScheduledStart(), duration, cp);
		} else if (duration <= 0) {
			timesUpdateTS = now;
			return;
		} else if (realStart != null) {
			ee = BusinessCalendar.addDuration(realStart, duration, cp);
		} else if (calFEZ != null) {
			ee = calFEZ;
		} else {
			ee = BusinessCalendar.addDuration(now, duration, cp);
		}

		// A null end can only come from a null latest finish or from a null estimatedEnd when
		// consideredOneHour is already set; it falls back to now, which makes remainingTime 0.
		if (ee == null) {
			ee = now;
		}

		this.estimatedEnd = ee;
		Integer rt = 0;
		// Remaining time is the business-calendar duration from now to the end, and 0 once the end
		// is not after now.
		if (ee.after(now)) {
			rt = BusinessCalendar.calculateDuration(now, ee, cp);
		} else {
			rt = 0;
		}
		this.setRemainingTime(rt);
		// Zero marks the node as not in time (escalation status 3), a positive value as in time
		// (status 1), and a negative result from calculateDuration clears inTime (status 0).
		if (rt.equals(0)) {
			this.setInTime(false);
		} else if (rt > 0) {
			this.setInTime(true);
		} else {
			this.setInTime(null);
		}
		int et = 0;
		// Elapsed time runs from the real start to the real end, or to now while the node is open;
		// it is 0 before the node has started.
		if (realStart != null) {
			if (realEnd == null) {
				et = BusinessCalendar.calculateDuration(realStart, now, cp);
			} else {
				et = BusinessCalendar.calculateDuration(realStart, realEnd, cp);
			}
		}
		this.elapsedTime = et;
		timesUpdateTS = now;

	}

	@Transient
	public Translation getProcessDefinitionTranslation() {
		// Reads through the process instance's definition and the node respectively; both setters
		// discard their argument.
		return this.getProcessDefinition().getTranslation();
	}

	public void setProcessDefinitionTranslation(Translation translations) {

	}

	@Transient
	public Translation getTranslation() {
		return this.getNode().getTranslation();
	}

	public void setTranslation(Translation translations) {

	}

	@Transient
	public boolean hasOpenAdhockTasks() {
		// True when at least one task instance is both ad hoc and open; a null task set gives
		// false.
		boolean res = false;
		if (this.getTaskInstances() != null) {
			for (TaskInstance one : getTaskInstances()) {
				if (one.isAdhoc() && one.isOpen()) {
					res = true;
				}
			}
		}
		return res;
	}
}
