/*
 * one run of a process definition, stored with its root token, module instances (variables, tasks,
 * logs), node instances and many scheduling and form columns. The constructor builds the root
 * token and module instances, persists the instance when the context has an entity manager and
 * fires process-start; end marks the end time once, ends the root token, fires process-end, moves
 * a waiting super-process token on and ends each cascaded instance. Node.enter finds and adds node
 * instances through getNodeInstancesByNode and addNodeInstance, and the CPMProcess view exposes
 * those node instances as critical path nodes. Twenty smart-form index columns share one array.
 */
package org.jbpm.graph.exe;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMProcess;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.entities.Identity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.AssociationOverride;
import javax.persistence.AssociationOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.logging.exe.LoggingInstance;
import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.module.exe.ModuleInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * one execution of a process definition: its root token, the module instances
 * (variables, tasks, logs) and the portal's process data.
 */
@Entity
@Table(name = "LOOM_PROCESSINSTANCE")
@AssociationOverrides({ @AssociationOverride(name = "client", joinColumns = @JoinColumn(name = "CLIENT_")),
		@AssociationOverride(name = "creationUser", joinColumns = @JoinColumn(name = "CREATION_USER_")),
		@AssociationOverride(name = "parentFolder", joinColumns = @JoinColumn(name = "PARENT_FOLDER_")) })
@XmlRootElement
public class ProcessInstance extends BasicVersionedEntityImpl implements BPMEntity, CPMProcess {

	private static final long serialVersionUID = 1L;

	private String key;
	// set to the creation time by the constructor.
	private Date start;
	// null while running; end sets it once and uses it as the guard against ending twice.
	private Date end;
	// copied from the definition at creation, recording which version this instance runs.
	private Integer version;
	private ProcessDefinition processDefinition;
	private Token rootToken;
	// the calling instance's token that waits on this sub-process; end signals it on.
	private Token superProcessToken;
	// set by createSubProcessInstance; getParentProcessInstance prefers it over the owner of the
	// super token.
	private ProcessInstance superProcessInstance;
	// at most one instance per module class when filled through addInstance.
	private List<ModuleInstance> moduleInstances = new ArrayList<ModuleInstance>();
	// searched by Node.enterNodeInstance through getNodeInstancesByNode.
	private Set<NodeInstance> nodeInstances = new HashSet<NodeInstance>();
	private NodeInstance startNode;
	// held only in memory, so it is not kept through serialization and is null again for an
	// instance loaded anew.
	private transient List<ProcessInstance> cascadeProcessInstances;

	private String description;
	private String parameter;
	private Long businessId;
	private Calendar scheduledStart;
	private Calendar scheduledEnd;
	private Calendar calculatedEnd;
	private Calendar nextEscalationTime;
	private Calendar lastEscalationStatusUpdate;
	private int duration;
	private int escalationStatus;
	private int escalationStatusCPM;
	private Integer urgentLevel;
	private boolean keepBuffer;
	private boolean loop;
	private Boolean finalTimesSet;
	private Boolean htmlForm;
	private Boolean smartForm;
	private boolean blogged;
	private Long countBlogEntries;
	private Long countDocuments;
	// twenty slots; slot 0 belongs to getSmartFormIndex1 and slot 19 to getSmartFormIndex20.
	private String[] smartFormIndex = new String[20];
	private String escalationHandler;
	private CalendarProfil calendarProfil;
	private ProcessVariableIndex processVariableIndex;
	private Identity creationGroup;

	// for JPA; it builds no token or module instances.
	public ProcessInstance() {
	}

	/**
	 * a new instance of the definition: the root token at the start state, one module
	 * instance per module definition plus variables and logs. Made persistent at once when
	 * the context has an entity manager.
	 */
	public ProcessInstance(ProcessDefinition processDefinitionGot, JbpmContext jbpmContext) {
		if (processDefinitionGot == null) {
			throw new JbpmException("can't create a process instance without process definition");
		}
		processDefinition = processDefinitionGot;
		version = processDefinitionGot.getVersion();
		setName(processDefinitionGot.getName());
		start = new Date();
		// the root token is made with this instance as its owner before modules are added.
		rootToken = new Token(this);
		if (processDefinitionGot.getDefinitions() != null) {
			for (ModuleDefinition moduleDefinition : processDefinitionGot.getDefinitions()) {
				ModuleInstance moduleInstance = moduleDefinition.createInstance();
				// a module definition may yield no instance; such a null is skipped.
				if (moduleInstance != null) {
					addInstance(moduleInstance);
				}
			}
		}
		// context, task and logging modules are added when the definition supplied none;
		// getInstance matches subclasses, so a subclass from the definition counts.
		if (getInstance(ContextInstance.class) == null) {
			addInstance(new ContextInstance());
		}
		if (getInstance(TaskMgmtInstance.class) == null) {
			addInstance(new TaskMgmtInstance());
		}
		if (getInstance(LoggingInstance.class) == null) {
			addInstance(new LoggingInstance());
		}
		if (jbpmContext != null) {
			// creation user and client are set only when the context has a user; the creation time
			// is set whenever there is a context.
			if (jbpmContext.getUser() != null) {
				setCreationUser(jbpmContext.getUser());
				setClient(jbpmContext.getUser().getClient());
			}
			setCreationTimeStamp(Calendar.getInstance());
			if (jbpmContext.getEntityManager() != null) {
				// persisted before process-start fires, so handlers work on a managed instance.
				jbpmContext.getEntityManager().persist(this);
			}
		}
		ExecutionContext executionContext = new ExecutionContext(rootToken, jbpmContext);
		// fires on the definition with the root token, even when the context is null.
		processDefinitionGot.fireEvent(Event.EVENTTYPE_PROCESS_START, executionContext);
	}

	/**
	 * a sub-process instance started from the given token of this instance.
	 */
	public ProcessInstance createSubProcessInstance(ProcessDefinition subProcessDefinition, Token superToken,
			JbpmContext jbpmContext) {
		// the null context keeps the constructor from setting user, client and time and from
		// persisting; those are set below and persisted afterwards, so the sub-process start event
		// has already fired without a context.
		ProcessInstance subProcessInstance = new ProcessInstance(subProcessDefinition, null);
		subProcessInstance.setSuperProcessToken(superToken);
		subProcessInstance.setSuperProcessInstance(this);
		subProcessInstance.setClient(getClient());
		// the current user when there is one, else this instance's creator.
		subProcessInstance.setCreationUser(jbpmContext != null && jbpmContext.getUser() != null ? jbpmContext.getUser() : getCreationUser());
		subProcessInstance.setCreationTimeStamp(Calendar.getInstance());
		subProcessInstance.setCalendarProfil(getCalendarProfil());
		// links the calling token to its sub-process; the sub-process's end signals that token on
		// through superProcessToken.
		superToken.setSubProcessInstance(subProcessInstance);
		if (jbpmContext != null && jbpmContext.getEntityManager() != null) {
			jbpmContext.getEntityManager().persist(subProcessInstance);
		}
		return subProcessInstance;
	}

	// ---- execution ----

	public void signal(JbpmContext jbpmContext) {
		// moving the instance on means signalling its root token.
		rootToken.signal(jbpmContext);
	}

	/**
	 * ends the instance: its tokens end, process-end fires and a waiting super-process
	 * token is signalled on.
	 */
	public void end(JbpmContext jbpmContext) {
		// ending twice does nothing; this also stops cascades that point back, e.g. A cascades B
		// and B cascades A: B.end calls A.end, which returns here.
		if (end != null) {
			return;
		}
		// set before the steps below, so any call back into end returns at the guard.
		end = new Date();
		rootToken.end(jbpmContext, false);
		ExecutionContext executionContext = new ExecutionContext(rootToken, jbpmContext);
		processDefinition.fireEvent(Event.EVENTTYPE_PROCESS_END, executionContext);
		// only a super token that has not ended is moved on; subprocess-end fires on its node
		// first, with this instance in the context as sub-process instance.
		if (superProcessToken != null && !superProcessToken.hasEnded()) {
			ExecutionContext superExecutionContext = new ExecutionContext(superProcessToken, jbpmContext);
			superExecutionContext.setSubProcessInstance(this);
			Node superNode = superProcessToken.getNode();
			if (superNode != null) {
				superNode.fireEvent(Event.EVENTTYPE_SUBPROCESS_END, superExecutionContext);
			}
			superProcessToken.signal(jbpmContext);
		}
		// cascaded instances end after the super token has been signalled.
		if (cascadeProcessInstances != null) {
			for (ProcessInstance cascade : cascadeProcessInstances) {
				cascade.end(jbpmContext);
			}
		}
	}

	// ends without a context, so events fire with a null JbpmContext.
	public void end() {
		end(null);
	}

	public boolean hasEnded() {
		return end != null;
	}

	/**
	 * an instance that is ended together with this one.
	 */
	public void addCascadeProcessInstance(ProcessInstance cascadeProcessInstance) {
		if (cascadeProcessInstances == null) {
			cascadeProcessInstances = new ArrayList<ProcessInstance>();
		}
		// duplicates are kept; a second entry only causes a second end call, which returns at
		// once.
		cascadeProcessInstances.add(cascadeProcessInstance);
	}

	// ---- module instances ----

	@OneToMany(mappedBy = "processInstance", cascade = CascadeType.ALL)
	@XmlTransient
	public List<ModuleInstance> getModuleInstances() {
		return moduleInstances;
	}

	public void setModuleInstances(List<ModuleInstance> moduleInstances) {
		this.moduleInstances = moduleInstances;
	}

	public ModuleInstance addInstance(ModuleInstance moduleInstance) {
		// replaces an instance found by getInstance for the new class; since that matches
		// subclasses, adding a plain ContextInstance removes a subclass of it, while adding a
		// subclass leaves a plain one in place. The new instance goes to the end of the list.
		ModuleInstance existing = getInstance(moduleInstance.getClass());
		if (existing != null) {
			moduleInstances.remove(existing);
		}
		moduleInstances.add(moduleInstance);
		moduleInstance.setProcessInstance(this);
		return moduleInstance;
	}

	@SuppressWarnings("unchecked")
	public <T extends ModuleInstance> T getInstance(Class<T> clazz) {
		// the first instance in list order that is of the class or a subclass; null when none.
		if (moduleInstances != null) {
			for (ModuleInstance moduleInstance : moduleInstances) {
				if (clazz.isInstance(moduleInstance)) {
					return (T) moduleInstance;
				}
			}
		}
		return null;
	}

	@Transient
	@XmlTransient
	public ContextInstance getContextInstance() {
		return getInstance(ContextInstance.class);
	}

	@Transient
	@XmlTransient
	public TaskMgmtInstance getTaskMgmtInstance() {
		return getInstance(TaskMgmtInstance.class);
	}

	@Transient
	@XmlTransient
	public LoggingInstance getLoggingInstance() {
		return getInstance(LoggingInstance.class);
	}

	// ---- node instances ----

	@OneToMany(mappedBy = "processInstance")
	@XmlTransient
	public Set<NodeInstance> getNodeInstances() {
		return nodeInstances;
	}

	public void setNodeInstances(Set<NodeInstance> nodeInstances) {
		this.nodeInstances = nodeInstances;
	}

	public void addNodeInstance(NodeInstance nodeInstance) {
		if (nodeInstances == null) {
			nodeInstances = new HashSet<NodeInstance>();
		}
		// the set drops an instance equal to one already held.
		nodeInstances.add(nodeInstance);
	}

	public Set<NodeInstance> getNodeInstancesByNode(Node node) {
		// a new set on each call; changing it does not change nodeInstances.
		Set<NodeInstance> result = new HashSet<NodeInstance>();
		if (nodeInstances != null && node != null) {
			for (NodeInstance nodeInstance : nodeInstances) {
				Node other = nodeInstance.getNode();
				// a node matches by identity or by equal non-null id, so another copy of the same
				// stored node still finds its instances; a node without id matches only itself.
				if (other == node || other != null && node.getId() != null && node.getId().equals(other.getId())) {
					result.add(nodeInstance);
				}
			}
		}
		return result;
	}

	@OneToOne
	@JoinColumn(name = "STARTNODE_")
	@XmlTransient
	public NodeInstance getStartNode() {
		return startNode;
	}

	public void setStartNode(NodeInstance startNode) {
		this.startNode = startNode;
	}

	@Override
	@Transient
	@XmlTransient
	public List<CPMNode> getAllNodes() {
		// a new list of all node instances as critical path nodes; its order follows the set and
		// is not fixed.
		return new ArrayList<CPMNode>(nodeInstances != null ? nodeInstances : new HashSet<NodeInstance>());
	}

	@Override
	@Transient
	@XmlTransient
	public List<CPMNode> getEndNodes() {
		List<CPMNode> endNodes = new ArrayList<CPMNode>();
		if (nodeInstances != null) {
			for (NodeInstance nodeInstance : nodeInstances) {
				// an instance counts as an end node when its node has no own leaving transitions;
				// unlike Node.getLeavingTransition, a super state's transitions are not
				// considered.
				if (nodeInstance.getNode() != null && nodeInstance.getNode().getLeavingTransitions().isEmpty()) {
					endNodes.add(nodeInstance);
				}
			}
		}
		return endNodes;
	}

	// ---- relations ----

	@ManyToOne
	@JoinColumn(name = "PROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "ROOTTOKEN_")
	@XmlTransient
	public Token getRootToken() {
		return rootToken;
	}

	public void setRootToken(Token rootToken) {
		this.rootToken = rootToken;
	}

	@ManyToOne
	@JoinColumn(name = "SUPERPROCESSTOKEN_")
	@XmlTransient
	public Token getSuperProcessToken() {
		return superProcessToken;
	}

	public void setSuperProcessToken(Token superProcessToken) {
		this.superProcessToken = superProcessToken;
	}

	@ManyToOne
	@JoinColumn(name = "SUPERPROCESSINSTANCE_")
	@XmlTransient
	public ProcessInstance getSuperProcessInstance() {
		return superProcessInstance;
	}

	public void setSuperProcessInstance(ProcessInstance superProcessInstance) {
		this.superProcessInstance = superProcessInstance;
	}

	/**
	 * the instance that started this one as sub-process, or null.
	 */
	@Transient
	@XmlTransient
	public ProcessInstance getParentProcessInstance() {
		// the stored super-process instance wins; otherwise the owner of the super-process token.
		if (superProcessInstance != null) {
			return superProcessInstance;
		}
		return superProcessToken != null ? superProcessToken.getProcessInstance() : null;
	}

	/**
	 * the top of the chain of super-process instances; null for an instance that is no
	 * sub-process.
	 */
	@Transient
	@XmlTransient
	public ProcessInstance getRootProcessInstance() {
		ProcessInstance root = getParentProcessInstance();
		// climbs parents to the top, e.g. for C under B under A the result is A; the check against
		// root stops an instance that names itself as parent.
		while (root != null && root.getParentProcessInstance() != null && root.getParentProcessInstance() != root) {
			root = root.getParentProcessInstance();
		}
		return root;
	}

	@Transient
	@XmlTransient
	public Translation getProcessDefinitionTranslation() {
		return processDefinition != null ? processDefinition.getTranslation() : null;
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

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "processVariableIndex_ID_")
	@XmlTransient
	public ProcessVariableIndex getProcessVariableIndex() {
		return processVariableIndex;
	}

	public void setProcessVariableIndex(ProcessVariableIndex processVariableIndex) {
		this.processVariableIndex = processVariableIndex;
	}

	@ManyToOne
	@JoinColumn(name = "CREATIONGROUP_")
	@XmlTransient
	public Identity getCreationGroup() {
		return creationGroup;
	}

	public void setCreationGroup(Identity creationGroup) {
		this.creationGroup = creationGroup;
	}

	// ---- properties ----

	/**
	 * stored for process instances: expired archived instances are selected by it.
	 */
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		// overridden only to map the inherited value to its column here.
		return super.getArchivationTimeStamp();
	}

	@Column(name = "KEY_")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Column(name = "START_")
	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	@Column(name = "END_")
	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	@Column(name = "VERSION_")
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Column(name = "DESCRIPTION_", length = 2000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "PARAMETER_", length = 2000)
	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	@Column(name = "BUSINESSID_")
	public Long getBusinessId() {
		return businessId;
	}

	public void setBusinessId(Long businessId) {
		this.businessId = businessId;
	}

	@Column(name = "SCHEDULEDSTART_")
	public Calendar getScheduledStart() {
		return scheduledStart;
	}

	public void setScheduledStart(Calendar scheduledStart) {
		this.scheduledStart = scheduledStart;
	}

	@Column(name = "SCHEDULEDEND_")
	public Calendar getScheduledEnd() {
		return scheduledEnd;
	}

	public void setScheduledEnd(Calendar scheduledEnd) {
		this.scheduledEnd = scheduledEnd;
	}

	@Column(name = "CALCULATEDEND_")
	public Calendar getCalculatedEnd() {
		return calculatedEnd;
	}

	public void setCalculatedEnd(Calendar calculatedEnd) {
		this.calculatedEnd = calculatedEnd;
	}

	@Column(name = "NEXTESCALATIONTIME_")
	public Calendar getNextEscalationTime() {
		return nextEscalationTime;
	}

	public void setNextEscalationTime(Calendar nextEscalationTime) {
		this.nextEscalationTime = nextEscalationTime;
	}

	@Column(name = "LASTESCALATIONSTATUSUPDATE_")
	public Calendar getLastEscalationStatusUpdate() {
		return lastEscalationStatusUpdate;
	}

	public void setLastEscalationStatusUpdate(Calendar lastEscalationStatusUpdate) {
		this.lastEscalationStatusUpdate = lastEscalationStatusUpdate;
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

	@Column(name = "ESCALATIONSTATUSCPM_")
	public int getEscalationStatusCPM() {
		return escalationStatusCPM;
	}

	public void setEscalationStatusCPM(int escalationStatusCPM) {
		this.escalationStatusCPM = escalationStatusCPM;
	}

	@Column(name = "URGENTLEVEL_")
	public Integer getUrgentLevel() {
		return urgentLevel;
	}

	public void setUrgentLevel(Integer urgentLevel) {
		this.urgentLevel = urgentLevel;
	}

	@Column(name = "KEEPBUFFER_")
	public boolean getKeepBuffer() {
		return keepBuffer;
	}

	public void setKeepBuffer(boolean keepBuffer) {
		this.keepBuffer = keepBuffer;
	}

	@Override
	@Column(name = "LOOP_")
	public boolean isLoop() {
		return loop;
	}

	@Override
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	@Column(name = "FINALTIMESSET_")
	public Boolean getFinalTimesSet() {
		return finalTimesSet;
	}

	public void setFinalTimesSet(Boolean finalTimesSet) {
		this.finalTimesSet = finalTimesSet;
	}

	@Column(name = "HTMLFORM_")
	public Boolean isHtmlForm() {
		// a Boolean, so null stands apart from false.
		return htmlForm;
	}

	public void setHtmlForm(Boolean htmlForm) {
		this.htmlForm = htmlForm;
	}

	@Column(name = "SMARTFORM_")
	public Boolean isSmartForm() {
		return smartForm;
	}

	public void setSmartForm(Boolean smartForm) {
		this.smartForm = smartForm;
	}

	@Column(name = "BLOGGED_")
	public boolean isBlogged() {
		return blogged;
	}

	public void setBlogged(boolean blogged) {
		this.blogged = blogged;
	}

	@Column(name = "COUNTBLOGENTRIES_")
	public Long getCountBlogEntries() {
		return countBlogEntries;
	}

	public void setCountBlogEntries(Long countBlogEntries) {
		this.countBlogEntries = countBlogEntries;
	}

	public void incrementCountBlogEntries() {
		// null counts as zero, so the first entry gives 1; any entry marks the instance as
		// blogged.
		countBlogEntries = countBlogEntries == null ? Long.valueOf(1) : Long.valueOf(countBlogEntries.longValue() + 1);
		blogged = true;
	}

	public void decrementCountBlogEntries() {
		// never goes below zero and leaves null as null; blogged is recomputed, e.g. 1 becomes 0
		// and blogged turns false.
		if (countBlogEntries != null && countBlogEntries.longValue() > 0) {
			countBlogEntries = Long.valueOf(countBlogEntries.longValue() - 1);
		}
		blogged = countBlogEntries != null && countBlogEntries.longValue() > 0;
	}

	@Column(name = "COUNTDOCUMENTS_")
	public Long getCountDocuments() {
		return countDocuments;
	}

	public void setCountDocuments(Long countDocuments) {
		this.countDocuments = countDocuments;
	}

	@Column(name = "ESCALATIONHANDLER_")
	public String getEscalationHandler() {
		return escalationHandler;
	}

	public void setEscalationHandler(String escalationHandler) {
		this.escalationHandler = escalationHandler;
	}

	@Column(name = "SMARTFORMINDEX1_")
	public String getSmartFormIndex1() {
		// names count from one, the array from zero.
		return smartFormIndex[0];
	}

	public void setSmartFormIndex1(String value) {
		smartFormIndex[0] = value;
	}

	@Column(name = "SMARTFORMINDEX2_")
	public String getSmartFormIndex2() {
		return smartFormIndex[1];
	}

	public void setSmartFormIndex2(String value) {
		smartFormIndex[1] = value;
	}

	@Column(name = "SMARTFORMINDEX3_")
	public String getSmartFormIndex3() {
		return smartFormIndex[2];
	}

	public void setSmartFormIndex3(String value) {
		smartFormIndex[2] = value;
	}

	@Column(name = "SMARTFORMINDEX4_")
	public String getSmartFormIndex4() {
		return smartFormIndex[3];
	}

	public void setSmartFormIndex4(String value) {
		smartFormIndex[3] = value;
	}

	@Column(name = "SMARTFORMINDEX5_")
	public String getSmartFormIndex5() {
		return smartFormIndex[4];
	}

	public void setSmartFormIndex5(String value) {
		smartFormIndex[4] = value;
	}

	@Column(name = "SMARTFORMINDEX6_")
	public String getSmartFormIndex6() {
		return smartFormIndex[5];
	}

	public void setSmartFormIndex6(String value) {
		smartFormIndex[5] = value;
	}

	@Column(name = "SMARTFORMINDEX7_")
	public String getSmartFormIndex7() {
		return smartFormIndex[6];
	}

	public void setSmartFormIndex7(String value) {
		smartFormIndex[6] = value;
	}

	@Column(name = "SMARTFORMINDEX8_")
	public String getSmartFormIndex8() {
		return smartFormIndex[7];
	}

	public void setSmartFormIndex8(String value) {
		smartFormIndex[7] = value;
	}

	@Column(name = "SMARTFORMINDEX9_")
	public String getSmartFormIndex9() {
		return smartFormIndex[8];
	}

	public void setSmartFormIndex9(String value) {
		smartFormIndex[8] = value;
	}

	@Column(name = "SMARTFORMINDEX10_")
	public String getSmartFormIndex10() {
		return smartFormIndex[9];
	}

	public void setSmartFormIndex10(String value) {
		smartFormIndex[9] = value;
	}

	@Column(name = "SMARTFORMINDEX11_")
	public String getSmartFormIndex11() {
		return smartFormIndex[10];
	}

	public void setSmartFormIndex11(String value) {
		smartFormIndex[10] = value;
	}

	@Column(name = "SMARTFORMINDEX12_")
	public String getSmartFormIndex12() {
		return smartFormIndex[11];
	}

	public void setSmartFormIndex12(String value) {
		smartFormIndex[11] = value;
	}

	@Column(name = "SMARTFORMINDEX13_")
	public String getSmartFormIndex13() {
		return smartFormIndex[12];
	}

	public void setSmartFormIndex13(String value) {
		smartFormIndex[12] = value;
	}

	@Column(name = "SMARTFORMINDEX14_")
	public String getSmartFormIndex14() {
		return smartFormIndex[13];
	}

	public void setSmartFormIndex14(String value) {
		smartFormIndex[13] = value;
	}

	@Column(name = "SMARTFORMINDEX15_")
	public String getSmartFormIndex15() {
		return smartFormIndex[14];
	}

	public void setSmartFormIndex15(String value) {
		smartFormIndex[14] = value;
	}

	@Column(name = "SMARTFORMINDEX16_")
	public String getSmartFormIndex16() {
		return smartFormIndex[15];
	}

	public void setSmartFormIndex16(String value) {
		smartFormIndex[15] = value;
	}

	@Column(name = "SMARTFORMINDEX17_")
	public String getSmartFormIndex17() {
		return smartFormIndex[16];
	}

	public void setSmartFormIndex17(String value) {
		smartFormIndex[16] = value;
	}

	@Column(name = "SMARTFORMINDEX18_")
	public String getSmartFormIndex18() {
		return smartFormIndex[17];
	}

	public void setSmartFormIndex18(String value) {
		smartFormIndex[17] = value;
	}

	@Column(name = "SMARTFORMINDEX19_")
	public String getSmartFormIndex19() {
		return smartFormIndex[18];
	}

	public void setSmartFormIndex19(String value) {
		smartFormIndex[18] = value;
	}

	@Column(name = "SMARTFORMINDEX20_")
	public String getSmartFormIndex20() {
		return smartFormIndex[19];
	}

	public void setSmartFormIndex20(String value) {
		smartFormIndex[19] = value;
	}

	@Override
	public String toString() {
		// e.g. ProcessInstance(42) for the instance with id 42.
		return "ProcessInstance(" + getId() + ")";
	}
}
