/*
 * A persisted process definition that owns its nodes (an ordered list), its module definitions
 * such as task management and files, and its named actions; each add method also sets the
 * back-reference to this definition. Static parse methods hand jPDL XML, process archives and BPMN
 * models to their readers. As a CPMProcess it exposes all nodes, the start node and the end nodes.
 * clone() builds a copy in three stages: cloneWithoutNodes copies the properties and swimlanes,
 * clone(Map) copies the bare nodes and records copy to original, and clone() then rebuilds
 * transitions and tasks between the copied nodes. The remaining fields are persisted settings with
 * plain accessors.
 */
package org.jbpm.graph.def;

import com.solsarel.bpm.BPMEntity;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMProcess;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.Translatable;
import com.solsarel.i18n.entities.Translation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.graph.def.matrix.ProcessDefinitionApproachibilityMatrix;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.instantiation.Delegation;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.jpdl.xml.BpmnReader;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;

/**
 * a deployed process: its nodes and transitions, swimlanes and tasks, files, forms and
 * the settings of the portal (identity expressions, escalation, critical path).
 */
@Entity
@Table(name = "LOOM_PROCESSDEFINITION")
@XmlRootElement
public class ProcessDefinition extends GraphElement implements NodeCollection, BPMEntity, Translatable, CPMProcess {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned as is by getSupportedEventTypes, so each call gets this same array.
	 */
	public static final String[] supportedEventTypes = new String[] { Event.EVENTTYPE_PROCESS_START,
			Event.EVENTTYPE_PROCESS_END, Event.EVENTTYPE_NODE_ENTER, Event.EVENTTYPE_NODE_LEAVE,
			Event.EVENTTYPE_TASK_CREATE, Event.EVENTTYPE_TASK_ASSIGN, Event.EVENTTYPE_TASK_START,
			Event.EVENTTYPE_TASK_END, Event.EVENTTYPE_TRANSITION, Event.EVENTTYPE_SUBPROCESS_CREATED,
			Event.EVENTTYPE_SUBPROCESS_END };

	private Integer version = Integer.valueOf(-1);

	private List<Node> nodes = new ArrayList<Node>();

	private List<ModuleDefinition> definitions = new ArrayList<ModuleDefinition>();

	private List<Action> actions = new ArrayList<Action>();

	/**
	 * transient keeps the list out of serialization, so after deserialization it is null, which
	 * getTempBeansToPersist allows for.
	 */
	private transient List<Object> tempBeansToPersist = new ArrayList<Object>();

	private String deployerExpression;
	private String ownerExpression;
	private String starterExpression;
	private String modeller;
	private String modelerProcessId;
	private String signavioId;
	private String comment;
	private String graphXML;
	private byte[] image;
	private String imageName;
	private Document<?> xmlForm;
	private Boolean htmlForm;
	private boolean smartForm;
	private String smartFormHandler;
	private String jndiContextManager;
	private String escalationHandler;
	private CalendarProfil calendarProfil;
	private boolean published;
	private boolean repositoryManaged;
	private boolean keepBuffer;
	private boolean countCritical;
	private boolean loop;
	private int duration;
	private int escalationStatus;
	private Calendar lastEscalationStatusUpdate;
	private Long countOfCriticalProcessInstances;
	private Long countOfRatherCriticalProcessInstances;
	private Long countOfUnCriticalProcessInstances;
	private ProcessDefinitionApproachibilityMatrix approachibilityMatrix;

	public ProcessDefinition() {
	}

	public ProcessDefinition(String name) {
		super(name);
	}

	/**
	 * a new process definition with the start state, task management and file modules.
	 */
	public static ProcessDefinition createNewProcessDefinition() {
		ProcessDefinition processDefinition = new ProcessDefinition();
		// Only the task management module is added here; getStartState and getFileDefinition
		// return null until a start state node and a file module are added.
		processDefinition.addDefinition(new TaskMgmtDefinition());
		return processDefinition;
	}

	// ---- parsing ----

	/**
	 * reads a jPDL processdefinition.xml.
	 */
	public static ProcessDefinition parseXmlInputStream(InputStream inputStream) {
		return new JpdlXmlReader(inputStream).readProcessDefinition();
	}

	public static ProcessDefinition parseXmlString(String xml) {
		return new JpdlXmlReader(new java.io.StringReader(xml)).readProcessDefinition();
	}

	/**
	 * reads a process archive (.par zip: processdefinition.xml, gpd.xml, images, forms).
	 */
	public static ProcessDefinition parseParZipInputStream(InputStream inputStream) {
		// The archive's IOException is wrapped, with its cause, in the unchecked JbpmException.
		try {
			return new JpdlProcessArchive(inputStream).parseProcessDefinition();
		} catch (IOException e) {
			throw new JbpmException("couldn't read process archive: " + e.getMessage(), e);
		}
	}

	/**
	 * reads the processes of a BPMN 2.0 model.
	 */
	public static List<ProcessDefinition> parseBPMNXMLInputStream(InputStream inputStream) {
		return BpmnReader.readProcessDefinitions(inputStream);
	}

	/**
	 * reads the processes of all BPMN 2.0 models (*.bpmn, *.xml) of a zip.
	 */
	public static List<ProcessDefinition> parseBPMNZIPInputStream(InputStream inputStream) {
		return BpmnReader.readZip(inputStream);
	}

	// ---- graph ----

	@Override
	@Transient
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return this;
	}

	/**
	 * Ignores the argument, so getProcessDefinition keeps returning this whatever a caller sets.
	 */
	@Override
	public void setProcessDefinition(ProcessDefinition processDefinition) {
		// a process definition belongs to itself
	}

	@Override
	@Transient
	@XmlTransient
	public GraphElement getParent() {
		// null marks the definition as the top of the element tree.
		return null;
	}

	@Override
	@Transient
	public String[] getSupportedEventTypes() {
		return supportedEventTypes;
	}

	@Override
	@OneToMany(mappedBy = "processDefinition", cascade = CascadeType.ALL)
	@OrderColumn(name = "NODECOLLECTIONINDEX_")
	@XmlTransient
	public List<Node> getNodes() {
		return nodes;
	}

	public void setNodes(List<Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	@Transient
	@XmlTransient
	public Map<String, Node> getNodesMap() {
		// A new map on each call; nodes with equal names collapse to the last one in list order,
		// while getNode returns the first.
		Map<String, Node> map = new HashMap<String, Node>();
		if (nodes != null) {
			for (Node node : nodes) {
				map.put(node.getName(), node);
			}
		}
		return map;
	}

	@Override
	public Node getNode(String name) {
		// A null name or node list gives null rather than an error.
		if (nodes != null && name != null) {
			for (Node node : nodes) {
				if (name.equals(node.getName())) {
					return node;
				}
			}
		}
		return null;
	}

	@Override
	public Node addNode(Node node) {
		// Duplicates are not checked, so a node added twice is listed twice; the back-reference is
		// needed because, with mappedBy, the node side holds the join column, so a node only in
		// this list would not be linked when stored.
		if (node == null) {
			throw new IllegalArgumentException("can't add a null node to a process definition");
		}
		nodes.add(node);
		node.setProcessDefinition(this);
		return node;
	}

	public Node removeNode(Node node) {
		// The back-reference is cleared only when the node was in the list; a node not found gives
		// null, and cascade ALL without orphan removal does not delete the removed node's row.
		if (node != null && nodes.remove(node)) {
			node.setProcessDefinition(null);
			return node;
		}
		return null;
	}

	/**
	 * the first start state.
	 */
	@Transient
	@XmlTransient
	public Node getStartState() {
		// The first StartState in list order; null when there is none.
		if (nodes != null) {
			for (Node node : nodes) {
				if (node instanceof StartState) {
					return node;
				}
			}
		}
		return null;
	}

	// ---- modules ----

	@OneToMany(mappedBy = "processDefinition", cascade = CascadeType.ALL)
	@XmlTransient
	public List<ModuleDefinition> getDefinitions() {
		return definitions;
	}

	public void setDefinitions(List<ModuleDefinition> definitions) {
		this.definitions = definitions;
	}

	public ModuleDefinition addDefinition(ModuleDefinition moduleDefinition) {
		// At most one module per class is kept: an existing one of the same class, or of a
		// subclass since getDefinition matches by isInstance, is taken out of the list before the
		// new one is added.
		ModuleDefinition existing = getDefinition(moduleDefinition.getClass());
		if (existing != null) {
			definitions.remove(existing);
		}
		definitions.add(moduleDefinition);
		moduleDefinition.setProcessDefinition(this);
		return moduleDefinition;
	}

	public ModuleDefinition getDefinition(Class<?> clazz) {
		if (definitions != null) {
			for (ModuleDefinition definition : definitions) {
				// isInstance matches subclasses too, so asking for a base class returns the first
				// module extending it.
				if (clazz.isInstance(definition)) {
					return definition;
				}
			}
		}
		return null;
	}

	@Transient
	@XmlTransient
	public TaskMgmtDefinition getTaskMgmtDefinition() {
		return (TaskMgmtDefinition) getDefinition(TaskMgmtDefinition.class);
	}

	@Transient
	@XmlTransient
	public FileDefinition getFileDefinition() {
		return (FileDefinition) getDefinition(FileDefinition.class);
	}

	// ---- named actions ----

	@OneToMany(mappedBy = "processDefinition", cascade = CascadeType.ALL)
	@XmlTransient
	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public Action addAction(Action action) {
		// Names are not checked: a second action with an existing name is added, and getAction
		// still returns the first.
		actions.add(action);
		action.setProcessDefinition(this);
		return action;
	}

	public Action getAction(String name) {
		// A null name never matches, so it gives null.
		for (Action action : actions) {
			if (name != null && name.equals(action.getName())) {
				return action;
			}
		}
		return null;
	}

	/**
	 * beans made while reading the archive that are persisted with the definition.
	 */
	@Transient
	@XmlTransient
	public List<Object> getTempBeansToPersist() {
		// Recreated on demand because the transient field is null after deserialization.
		if (tempBeansToPersist == null) {
			tempBeansToPersist = new ArrayList<Object>();
		}
		return tempBeansToPersist;
	}

	// ---- CPMProcess ----

	@Override
	@Transient
	@XmlTransient
	public List<CPMNode> getAllNodes() {
		// A new list, so adding to or removing from it leaves the definition's nodes unchanged.
		return new ArrayList<CPMNode>(nodes);
	}

	@Override
	@Transient
	@XmlTransient
	public List<CPMNode> getEndNodes() {
		List<CPMNode> endNodes = new ArrayList<CPMNode>();
		for (Node node : nodes) {
			// Every EndState node, in list order; an empty list when there is none.
			if (node instanceof EndState) {
				endNodes.add(node);
			}
		}
		return endNodes;
	}

	@Override
	@Transient
	@XmlTransient
	public CPMNode getStartNode() {
		return getStartState();
	}

	/**
	 * a copy of this definition that runs as this one does: the copies of its nodes (see
	 * {@link #clone(Map)}) joined by copies of its transitions, with copies of the tasks of its
	 * task nodes in the copied swimlanes.
	 */
	@Override
	public ProcessDefinition clone() throws CloneNotSupportedException {
		// Filled by clone(Map) with each copied node as key and its original as value.
		Map<Node, Node> new2Old = new HashMap<Node, Node>();
		ProcessDefinition copy = clone(new2Old);
		// Reversed so a transition's original target can be mapped to its copy.
		Map<Node, Node> old2New = new HashMap<Node, Node>();
		for (Map.Entry<Node, Node> one : new2Old.entrySet()) {
			old2New.put(one.getValue(), one.getKey());
		}
		// Transitions are copied from each original node's leaving list only, so each one is
		// copied once and attached at both ends.
		for (Map.Entry<Node, Node> one : new2Old.entrySet()) {
			for (Transition transition : one.getValue().getLeavingTransitions()) {
				// After the clone the events and translations are reset, so the copy shares none
				// of these collections with the original transition.
				Transition transitionCopy = (Transition) transition.clone();
				transitionCopy.setEvents(new HashMap<String, Event>());
				transitionCopy.setTranslations(new ArrayList<Translation>());
				transitionCopy.setDefaultTranslations(new ArrayList<Translation>());
				transitionCopy.setProcessDefinition(copy);
				one.getKey().addLeavingTransition(transitionCopy);
				// The target must be a node of this definition's node list; otherwise old2New has
				// no copy for it and this call fails.
				old2New.get(transition.getTo()).addArrivingTransition(transitionCopy);
			}
			// Tasks are read from the original node and added to its copy, whose task set
			// clone(Map) emptied.
			if (one.getKey() instanceof TaskNode) {
				for (Task task : ((TaskNode) one.getValue()).getTasks()) {
					Task taskCopy = (Task) task.clone();
					taskCopy.setEvents(new HashMap<String, Event>());
					taskCopy.setTranslations(new ArrayList<Translation>());
					taskCopy.setDefaultTranslations(new ArrayList<Translation>());
					taskCopy.setLinks(new HashSet<LinkDefinition>());
					// The copied task starts without a swimlane; if the original had one, the
					// copy's swimlane of the same name takes the task.
					taskCopy.setSwimlane(null);
					if (task.getSwimlane() != null) {
						// The name lookup finds the swimlane copy cloneWithoutNodes made, so the
						// task points at the copy's swimlane, not the original's.
						copy.getTaskMgmtDefinition().getSwimlane(task.getSwimlane().getName()).addTask(taskCopy);
					}
					if (task.getAssignmentDelegation() != null) {
						// A new delegation copied from the task's and tied to the copy replaces
						// the one the task clone carried over.
						Delegation delegation = new Delegation(task.getAssignmentDelegation());
						delegation.setProcessDefinition(copy);
						taskCopy.setAssignmentDelegation(delegation);
					}
					// The task is registered both in the copy's task management and on the copied
					// task node.
					copy.getTaskMgmtDefinition().addTask(taskCopy);
					((TaskNode) one.getKey()).addTask(taskCopy);
				}
			}
		}
		return copy;
	}

	/**
	 * a copy of the properties of this definition with a task management of its own holding
	 * copies of the swimlanes; nodes, actions, events and translations stay with this definition.
	 */
	private ProcessDefinition cloneWithoutNodes() throws CloneNotSupportedException {
		// Fields not reset below, such as graphXML, image, xmlForm and calendarProfil, stay as
		// super.clone leaves them.
		ProcessDefinition copy = (ProcessDefinition) super.clone();
		copy.setNodes(new ArrayList<Node>());
		copy.setDefinitions(new ArrayList<ModuleDefinition>());
		copy.setActions(new ArrayList<Action>());
		copy.setEvents(new HashMap<String, Event>());
		copy.setTranslations(new ArrayList<Translation>());
		copy.setDefaultTranslations(new ArrayList<Translation>());
		// Set on the field directly, as there is no setter.
		copy.tempBeansToPersist = new ArrayList<Object>();
		TaskMgmtDefinition taskMgmtDefinition = new TaskMgmtDefinition();
		// The module list was just emptied, so the copy has only this task management; a file
		// module of the original is not carried over.
		copy.addDefinition(taskMgmtDefinition);
		if (getTaskMgmtDefinition() != null) {
			for (Swimlane swimlane : getTaskMgmtDefinition().getSwimlaneSet()) {
				// Each swimlane is rebuilt field by field rather than cloned; its tasks are
				// attached later by clone().
				Swimlane swimlaneCopy = new Swimlane(swimlane.getName());
				swimlaneCopy.setDescription(swimlane.getDescription());
				swimlaneCopy.setClient(swimlane.getClient());
				swimlaneCopy.setCreationUser(swimlane.getCreationUser());
				swimlaneCopy.setCreationTimeStamp(swimlane.getCreationTimeStamp());
				swimlaneCopy.setActorIdExpression(swimlane.getActorIdExpression());
				swimlaneCopy.setPooledActorsExpression(swimlane.getPooledActorsExpression());
				// The delegation is copied and tied to the copy, as clone() does for the tasks'
				// delegations.
				if (swimlane.getAssignmentDelegation() != null) {
					org.jbpm.instantiation.Delegation delegation = new org.jbpm.instantiation.Delegation(swimlane.getAssignmentDelegation());
					delegation.setProcessDefinition(copy);
					swimlaneCopy.setAssignmentDelegation(delegation);
				}
				taskMgmtDefinition.addSwimlane(swimlaneCopy);
			}
		}
		return copy;
	}

	/**
	 * a copy of this definition (see {@link #cloneWithoutNodes()}) with copies of its nodes (without
	 * transitions and tasks); new2Old is filled with the copied node for each original.
	 */
	public ProcessDefinition clone(Map<Node, Node> new2Old) throws CloneNotSupportedException {
		ProcessDefinition copy = cloneWithoutNodes();
		for (Node node : nodes) {
			// Each node is cloned and then stripped of transitions, instances, events,
			// translations, super state and tasks; clone() rebuilds transitions and tasks, the
			// rest stays empty.
			Node nodeCopy = (Node) node.clone();
			nodeCopy.setLeavingTransitions(new ArrayList<Transition>());
			nodeCopy.setArrivingTransitions(new HashSet<Transition>());
			nodeCopy.setNodeInstances(null);
			nodeCopy.setEvents(new HashMap<String, Event>());
			nodeCopy.setTranslations(new ArrayList<Translation>());
			nodeCopy.setDefaultTranslations(new ArrayList<Translation>());
			nodeCopy.setSuperState(null);
			if (nodeCopy instanceof TaskNode) {
				((TaskNode) nodeCopy).setTasks(new HashSet<org.jbpm.taskmgmt.def.Task>());
			}
			// addNode sets the copy's back-reference to the new definition.
			copy.addNode(nodeCopy);
			// The copy is the key and the original the value, the order clone() reverses.
			new2Old.put(nodeCopy, node);
		}
		return copy;
	}

	// ---- properties ----

	@Column(name = "VERSION_")
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Column(name = "DEPLOYEREXPRESSION_")
	public String getDeployerExpression() {
		return deployerExpression;
	}

	public void setDeployerExpression(String deployerExpression) {
		this.deployerExpression = deployerExpression;
	}

	@Column(name = "OWNEREXPRESSION_")
	public String getOwnerExpression() {
		return ownerExpression;
	}

	public void setOwnerExpression(String ownerExpression) {
		this.ownerExpression = ownerExpression;
	}

	@Column(name = "STARTEREXPRESSION_")
	public String getStarterExpression() {
		return starterExpression;
	}

	public void setStarterExpression(String starterExpression) {
		this.starterExpression = starterExpression;
	}

	@Column(name = "MODELLER_")
	public String getModeller() {
		return modeller;
	}

	public void setModeller(String modeller) {
		this.modeller = modeller;
	}

	@Column(name = "MODELERPROCESSID_")
	public String getModelerProcessId() {
		return modelerProcessId;
	}

	public void setModelerProcessId(String modelerProcessId) {
		this.modelerProcessId = modelerProcessId;
	}

	@Column(name = "SIGNAVIOID_")
	public String getSignavioId() {
		return signavioId;
	}

	public void setSignavioId(String signavioId) {
		this.signavioId = signavioId;
	}

	@Column(name = "COMMENT_", length = 4000)
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Lob
	@Column(name = "GRAPHXML_", length = 16777215)
	@XmlTransient
	public String getGraphXML() {
		return graphXML;
	}

	public void setGraphXML(String graphXML) {
		this.graphXML = graphXML;
	}

	@Lob
	@Column(name = "IMAGE_", length = 16777215)
	@XmlTransient
	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	@Column(name = "IMAGENAME_")
	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	@ManyToOne
	@JoinColumn(name = "XMLFORM_")
	@XmlTransient
	public Document<?> getXmlForm() {
		return xmlForm;
	}

	public void setXmlForm(Document<?> xmlForm) {
		this.xmlForm = xmlForm;
	}

	/**
	 * A Boolean, so null is possible besides true and false, unlike smartForm.
	 */
	@Column(name = "HTMLFORM_")
	public Boolean getHtmlForm() {
		return htmlForm;
	}

	/** the callers' name of {@link #getHtmlForm()} (a Boolean "is" method is no bean getter) */
	@Transient
	public Boolean isHtmlForm() {
		return htmlForm;
	}

	public void setHtmlForm(Boolean htmlForm) {
		this.htmlForm = htmlForm;
	}

	@Column(name = "SMARTFORM_")
	public boolean isSmartForm() {
		return smartForm;
	}

	public void setSmartForm(boolean smartForm) {
		this.smartForm = smartForm;
	}

	@Column(name = "SMARTFORMHANDLER_")
	public String getSmartFormHandler() {
		return smartFormHandler;
	}

	public void setSmartFormHandler(String smartFormHandler) {
		this.smartFormHandler = smartFormHandler;
	}

	@Column(name = "JNDICONTEXTMANAGER_")
	public String getJndiContextManager() {
		return jndiContextManager;
	}

	public void setJndiContextManager(String jndiContextManager) {
		this.jndiContextManager = jndiContextManager;
	}

	@Column(name = "ESCALATIONHANDLER_")
	public String getEscalationHandler() {
		return escalationHandler;
	}

	public void setEscalationHandler(String escalationHandler) {
		this.escalationHandler = escalationHandler;
	}

	@ManyToOne
	@JoinColumn(name = "CALENDARPROFIL_")
	@XmlTransient
	public CalendarProfil getCalendarProfil() {
		return calendarProfil;
	}

	public void setCalendarProfil(CalendarProfil calendarProfil) {
		this.calendarProfil = calendarProfil;
	}

	@Column(name = "PUBLISHED_")
	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	@Column(name = "REPOSITORYMANAGED_")
	public boolean isRepositoryManaged() {
		return repositoryManaged;
	}

	public void setRepositoryManaged(boolean repositoryManaged) {
		this.repositoryManaged = repositoryManaged;
	}

	@Column(name = "KEEPBUFFER_")
	public boolean getKeepBuffer() {
		return keepBuffer;
	}

	public void setKeepBuffer(boolean keepBuffer) {
		this.keepBuffer = keepBuffer;
	}

	@Column(name = "COUNTCRITICAL_")
	public boolean getCountCritical() {
		return countCritical;
	}

	public void setCountCritical(boolean countCritical) {
		this.countCritical = countCritical;
	}

	/**
	 * isLoop and getDuration, with their setters, implement CPMProcess.
	 */
	@Override
	@Column(name = "LOOP_")
	public boolean isLoop() {
		return loop;
	}

	@Override
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	@Override
	@Column(name = "DURATION_")
	public int getDuration() {
		return duration;
	}

	@Override
	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Column(name = "ESCALATIONSTATUS_")
	public int getEscalationStatus() {
		return escalationStatus;
	}

	public void setEscalationStatus(int escalationStatus) {
		this.escalationStatus = escalationStatus;
	}

	@Column(name = "LASTESCALATIONSTATUSUPDATE_")
	public Calendar getLastEscalationStatusUpdate() {
		return lastEscalationStatusUpdate;
	}

	public void setLastEscalationStatusUpdate(Calendar lastEscalationStatusUpdate) {
		this.lastEscalationStatusUpdate = lastEscalationStatusUpdate;
	}

	/**
	 * The three counts are Long objects and stay null until set.
	 */
	@Column(name = "COUNTCRITICALPI_")
	public Long getCountOfCriticalProcessInstances() {
		return countOfCriticalProcessInstances;
	}

	public void setCountOfCriticalProcessInstances(Long countOfCriticalProcessInstances) {
		this.countOfCriticalProcessInstances = countOfCriticalProcessInstances;
	}

	@Column(name = "COUNTRATHERCRITICALPI_")
	public Long getCountOfRatherCriticalProcessInstances() {
		return countOfRatherCriticalProcessInstances;
	}

	public void setCountOfRatherCriticalProcessInstances(Long countOfRatherCriticalProcessInstances) {
		this.countOfRatherCriticalProcessInstances = countOfRatherCriticalProcessInstances;
	}

	@Column(name = "COUNTUNCRITICALPI_")
	public Long getCountOfUnCriticalProcessInstances() {
		return countOfUnCriticalProcessInstances;
	}

	public void setCountOfUnCriticalProcessInstances(Long countOfUnCriticalProcessInstances) {
		this.countOfUnCriticalProcessInstances = countOfUnCriticalProcessInstances;
	}

	@Lob
	@Column(name = "APPROACHIBILITYMATRIX_", length = 16777215)
	@XmlTransient
	public ProcessDefinitionApproachibilityMatrix getApproachibilityMatrix() {
		return approachibilityMatrix;
	}

	public void setApproachibilityMatrix(ProcessDefinitionApproachibilityMatrix approachibilityMatrix) {
		this.approachibilityMatrix = approachibilityMatrix;
	}

	@Override
	public String toString() {
		return "ProcessDefinition(" + getName() + ")";
	}
}
