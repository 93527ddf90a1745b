/*
 * a persisted unit of work for a user or a pooled identity, tied to its task definition, token,
 * process instance, swimlane instance and node instance. createTaskInstance in TaskMgmtInstance
 * fills the relations and the assignment. end, called directly or through cancel, closes the
 * instance once, writes its variables back into the process context, fires task-end and may signal
 * the token out of the task node. setActor keeps actor, actorId and previousActor in step, addLink
 * keeps countLinks equal to the link set's size, and the twenty smart form index columns share one
 * array.
 */
package org.jbpm.taskmgmt.exe;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.base.Viewable;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.links.LinkInstance;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableContainer;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.Comment;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

/**
 * a task to be done by its actor (or a member of its pooled actor). Ending it signals
 * the token on when the task is signalling and its node is complete.
 */
@Entity
@Table(name = "LOOM_TASKINSTANCE")
@XmlRootElement
public class TaskInstance extends BasicVersionedEntityImpl implements Assignable, BPMEntity, VariableContainer, Viewable {

	private static final long serialVersionUID = 1L;

	private String description;
	private User actor;
	private String actorId;
	private Identity pooledActor;
	/**
	 * set by setActor to the actor being replaced.
	 */
	private User previousActor;
	private Date start;
	/**
	 * set by end; a non-null value makes hasEnded true and makes any further end throw.
	 */
	private Date end;
	private Date dueDate;
	/**
	 * starts at normal priority; createTaskInstance overwrites it with the task's priority.
	 */
	private int priority = Task.PRIORITY_NORMAL;
	/**
	 * open and the read-only isOpen field are both written by setOpen, which keeps them equal.
	 */
	private boolean open = true;
	// the property is named isOpen in some queries
	@Access(AccessType.FIELD)
	@Column(name = "ISOPEN_", insertable = false, updatable = false)
	private boolean isOpen = true;
	private boolean suspended;
	private boolean cancelled;
	/**
	 * true by default, so a plain end may move the token on; cancel clears it first.
	 */
	private boolean signalling = true;
	private boolean blocking;
	// field access: the setter takes a primitive, the column may be null
	@Access(AccessType.FIELD)
	@Column(name = "ISADHOC_")
	private Boolean adhoc = Boolean.FALSE;
	// the caller's read state, kept per user in loom_entityview (EntityViewManager)
	@Transient
	private Boolean read;
	// field access: the setter takes a primitive, the column may be null
	@Access(AccessType.FIELD)
	@Column(name = "PROGRESS_")
	private Double progress;
	// field access: the setter takes a primitive, the column may be null
	@Access(AccessType.FIELD)
	@Column(name = "ESCALATIONSTATUS_")
	private Integer escalationStatus;
	private Long countBlogEntries;
	private Long countDocuments;
	private Long countLinks;
	private Boolean grouped;
	private Boolean smartForm;
	/**
	 * twenty slots, read and written only through the numbered getters and setters below, each
	 * bound to one column; getSmartFormIndex1 reads slot 0 and getSmartFormIndex20 reads slot 19.
	 */
	private String[] smartFormIndex = new String[20];
	private Task task;
	private Token token;
	private ProcessInstance processInstance;
	private ProcessDefinition processDefinition;
	private TaskMgmtInstance taskMgmtInstance;
	private SwimlaneInstance swimlaneInstance;
	private NodeInstance nodeInstance;
	private Set<LinkInstance> links = new HashSet<LinkInstance>();
	private List<Comment> comments = new ArrayList<Comment>();

	public TaskInstance() {
	}

	public TaskInstance(String taskName) {
		// only the name is set; task, token and the other relations stay null until they are set,
		// as createTaskInstance does.
		setName(taskName);
	}

	// ---- life cycle ----

	public void end(JbpmContext jbpmContext) {
		// with no transition the token, if signalled, leaves over its node's default transition.
		end((Transition) null, jbpmContext);
	}

	public void end(String transitionName, JbpmContext jbpmContext) {
		Transition transition = null;
		// the name is looked up only when there is a token at a node; with no token or no node it
		// is ignored and the instance ends without signalling.
		if (transitionName != null && token != null && token.getNode() != null) {
			transition = token.getNode().getLeavingTransition(transitionName);
			if (transition == null) {
				// an unknown name fails before anything changes, so the instance stays open.
				throw new JbpmException("task node has no leaving transition '" + transitionName + "'");
			}
		}
		end(transition, jbpmContext);
	}

	/**
	 * closes the task instance, fires task-end and, when it is signalling and completes its
	 * task node, moves the token on (over the given transition or the default one).
	 */
	public void end(Transition transition, JbpmContext jbpmContext) {
		// end is the field that hasEnded and isDone read, so a second end is refused here.
		if (end != null) {
			throw new JbpmException("task instance '" + getName() + "' (" + getId() + ") has already ended");
		}
		// end and open are set before the token check, so an instance without a token is still
		// closed.
		end = new Date();
		setOpen(false);
		if (token == null) {
			return;
		}
		// task and task instance go into the context so that task-end actions can reach them.
		ExecutionContext executionContext = new ExecutionContext(token, jbpmContext);
		executionContext.setTask(task);
		executionContext.setTaskInstance(this);
		if (getContextInstance() != null) {
			// variables go back into the process context before task-end fires and before any
			// signal, so those actions and the next node see this task's values.
			TaskMgmtInstance.taskControllerHandler.submitTaskVariables(this, getContextInstance(), token);
		}
		if (task != null) {
			task.fireEvent(Event.EVENTTYPE_TASK_END, executionContext);
		}
		// no move on for a non-signalling instance (cancel makes it one), for a task outside a
		// task node, or for a token that has already ended.
		if (signalling && task != null && task.getTaskNode() != null && !token.hasEnded()) {
			TaskNode taskNode = task.getTaskNode();
			Node tokenNode = token.getNode();
			// the token counts as being at the task node when its node is the same object or has
			// the same non-null id, so a separately loaded copy of the node still matches.
			boolean atTaskNode = tokenNode == taskNode
					|| tokenNode != null && tokenNode.getId() != null && tokenNode.getId().equals(taskNode.getId());
			// the task node decides whether ending this instance is enough to leave it; a token at
			// another node is never signalled from here.
			if (atTaskNode && taskNode.completionTriggersSignal(this, executionContext)) {
				if (transition == null) {
					token.signal(jbpmContext);
				} else {
					token.signal(transition, jbpmContext);
				}
			}
		}
	}

	public boolean hasEnded() {
		return end != null;
	}

	@Transient
	public boolean isDone() {
		// a cancelled instance has ended but is not done.
		return end != null && !cancelled;
	}

	public void cancel(JbpmContext jbpmContext) {
		// both flags are set before end runs, so end sees signalling false and the token stays
		// where it is, while task-end still fires.
		cancelled = true;
		signalling = false;
		end((Transition) null, jbpmContext);
	}

	// ---- assignment ----

	@Override
	@ManyToOne
	@JoinColumn(name = "ACTOR_")
	@XmlTransient
	public User getActor() {
		return actor;
	}

	@Override
	public void setActor(User actorGot) {
		// compared by reference: setting the same user again keeps previousActor, and an actor
		// cleared to null is still remembered. Example: actor A, setActor(B) gives previous A;
		// then setActor(null) gives previous B.
		if (actor != null && actorGot != actor) {
			previousActor = actor;
		}
		actor = actorGot;
		// actorId follows the actor's e-mail and becomes null with the actor; setActorId alone
		// leaves actor untouched.
		actorId = actorGot != null ? actorGot.getEmail() : null;
	}

	@Column(name = "ACTORID_")
	public String getActorId() {
		return actorId;
	}

	public void setActorId(String actorId) {
		this.actorId = actorId;
	}

	@Override
	@ManyToOne
	@JoinColumn(name = "POOLEDACTOR_")
	@XmlTransient
	public Identity getPooledActor() {
		return pooledActor;
	}

	@Override
	public void setPooledActor(Identity pooledActor) {
		this.pooledActor = pooledActor;
	}

	@ManyToOne
	@JoinColumn(name = "PREVIOUSACTOR_")
	@XmlTransient
	public User getPreviousActor() {
		return previousActor;
	}

	public void setPreviousActor(User previousActor) {
		this.previousActor = previousActor;
	}

	// ---- relations ----

	@ManyToOne
	@JoinColumn(name = "TASK_")
	@XmlTransient
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	@ManyToOne
	@JoinColumn(name = "TOKEN_")
	@XmlTransient
	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	@Override
	@ManyToOne
	@JoinColumn(name = "PROCINST_")
	@XmlTransient
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	@Override
	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@ManyToOne
	@JoinColumn(name = "PROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	@ManyToOne
	@JoinColumn(name = "TASKMGMTINSTANCE_")
	@XmlTransient
	public TaskMgmtInstance getTaskMgmtInstance() {
		return taskMgmtInstance;
	}

	public void setTaskMgmtInstance(TaskMgmtInstance taskMgmtInstance) {
		this.taskMgmtInstance = taskMgmtInstance;
	}

	@ManyToOne
	@JoinColumn(name = "SWIMLANEINSTANCE_")
	@XmlTransient
	public SwimlaneInstance getSwimlaneInstance() {
		return swimlaneInstance;
	}

	public void setSwimlaneInstance(SwimlaneInstance swimlaneInstance) {
		this.swimlaneInstance = swimlaneInstance;
	}

	@ManyToOne
	@JoinColumn(name = "NODEINSTANCE_")
	@XmlTransient
	public NodeInstance getNodeInstance() {
		return nodeInstance;
	}

	public void setNodeInstance(NodeInstance nodeInstance) {
		this.nodeInstance = nodeInstance;
	}

	@OneToMany(mappedBy = "taskInstance")
	@XmlTransient
	public Set<LinkInstance> getLinks() {
		return links;
	}

	public void setLinks(Set<LinkInstance> links) {
		this.links = links;
	}

	public void addLink(LinkInstance link) {
		links.add(link);
		// the count is the set's size after adding, so a link already in the set does not raise
		// it.
		countLinks = Long.valueOf(links.size());
	}

	@OneToMany(mappedBy = "taskInstance", cascade = CascadeType.ALL)
	@XmlTransient
	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public void addComment(Comment comment) {
		comments.add(comment);
		// the comment is bound to this instance and to its current token, which may be null.
		comment.setTaskInstance(this);
		comment.setToken(token);
	}

	@Override
	@Transient
	@XmlTransient
	public ContextInstance getContextInstance() {
		// variables live in the process instance's context; with no process instance there is
		// none, and end then skips the variable submission.
		return processInstance != null ? processInstance.getContextInstance() : null;
	}

	@Transient
	@XmlTransient
	public Translation getTranslation() {
		// the translation of the task definition; null without a task.
		return task != null ? task.getTranslation() : null;
	}

	// ---- times of the node instance ----

	@Transient
	public String getDuration() {
		// null without a node instance; the other time getters below follow the node instance in
		// the same way.
		return nodeInstance != null ? String.valueOf(nodeInstance.getDuration()) : null;
	}

	@Transient
	public String getRemainingTime() {
		// null when the node instance or its remaining time is missing, otherwise that value's
		// toString.
		return nodeInstance != null && nodeInstance.getRemainingTime() != null ? nodeInstance.getRemainingTime().toString() : null;
	}

	@Transient
	public String getElapsedTime() {
		return nodeInstance != null && nodeInstance.getElapsedTime() != null ? nodeInstance.getElapsedTime().toString() : null;
	}

	@Transient
	@XmlTransient
	public Calendar getSEZ() {
		return nodeInstance != null ? nodeInstance.getCalSEZ() : null;
	}

	// ---- properties ----

	@Column(name = "DESCRIPTION_", length = 4000)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	@Column(name = "DUEDATE_")
	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	@Column(name = "PRIORITY_")
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Column(name = "ISOPEN_")
	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
		this.isOpen = open;
	}

	@Column(name = "ISSUSPENDED_")
	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	@Column(name = "ISCANCELLED_")
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@Column(name = "ISSIGNALLING_")
	public boolean isSignalling() {
		return signalling;
	}

	public void setSignalling(boolean signalling) {
		this.signalling = signalling;
	}

	@Column(name = "ISBLOCKING_")
	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	@Transient
	public Boolean isAdhoc() {
		// can be null for a row loaded with an empty ISADHOC_ column, though the setter only ever
		// stores TRUE or FALSE.
		return adhoc;
	}

	public void setAdhoc(boolean adhoc) {
		this.adhoc = Boolean.valueOf(adhoc);
	}

	@Transient
	public boolean getRead() {
		// read is never loaded from this row, so until setRead is called this returns false.
		return Boolean.TRUE.equals(read);
	}

	public void setRead(boolean read) {
		this.read = Boolean.valueOf(read);
	}

	@Transient
	public Double getProgress() {
		// null until setProgress is called or a value is loaded.
		return progress;
	}

	public void setProgress(double progress) {
		// the value is stored boxed; no range is checked.
		this.progress = Double.valueOf(progress);
	}

	@Transient
	public Integer getEscalationStatus() {
		return escalationStatus;
	}

	public void setEscalationStatus(int escalationStatus) {
		this.escalationStatus = Integer.valueOf(escalationStatus);
	}

	@Column(name = "COUNTBLOGENTRIES_")
	public Long getCountBlogEntries() {
		return countBlogEntries;
	}

	public void setCountBlogEntries(Long countBlogEntries) {
		this.countBlogEntries = countBlogEntries;
	}

	public void incrementCountBlogEntries() {
		// null counts as zero, so the first increment gives 1.
		countBlogEntries = countBlogEntries == null ? Long.valueOf(1) : Long.valueOf(countBlogEntries.longValue() + 1);
	}

	public void decrementCountBlogEntries() {
		// never goes below 0, and null stays null.
		if (countBlogEntries != null && countBlogEntries.longValue() > 0) {
			countBlogEntries = Long.valueOf(countBlogEntries.longValue() - 1);
		}
	}

	@Column(name = "COUNTDOCUMENTS_")
	public Long getCountDocuments() {
		return countDocuments;
	}

	public void setCountDocuments(Long countDocuments) {
		this.countDocuments = countDocuments;
	}

	@Column(name = "COUNTLINKS_")
	public Long getCountLinks() {
		return countLinks;
	}

	/**
	 * sets the count directly; the next addLink recomputes it from the set.
	 */
	public void setCountLinks(Long countLinks) {
		this.countLinks = countLinks;
	}

	@Column(name = "GROUPED_")
	public Boolean isGrouped() {
		return grouped;
	}

	public void setGrouped(Boolean grouped) {
		this.grouped = grouped;
	}

	@Column(name = "SMARTFORM_")
	public Boolean isSmartForm() {
		return smartForm;
	}

	public void setSmartForm(Boolean smartForm) {
		this.smartForm = smartForm;
	}

	@Column(name = "SMARTFORMINDEX1_")
	public String getSmartFormIndex1() {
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
		// built from name and id only, without touching any relation.
		return "TaskInstance(" + getName() + ", " + getId() + ")";
	}
}
