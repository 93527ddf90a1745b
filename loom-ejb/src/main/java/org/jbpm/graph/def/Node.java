/*
 * a node of the process graph, stored in the shared node table under discriminator N, that links
 * to other nodes through leaving and arriving transitions and moves a token through the graph. A
 * token arrives in enter, which puts it on the node, opens or reuses the node's instance in the
 * process instance, fires node-enter and calls execute; execute runs the action or leaves at once;
 * leave fires node-leave, ends the node instance and hands the token to Transition.take, which
 * enters the next node. These calls nest on one stack, so a run of nodes without actions is passed
 * within a single call chain. Super states supply fallback transitions, and the transient fields
 * hold critical path values set from outside through the CPMNode setters.
 */
package org.jbpm.graph.def;

import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMProcess;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.i18n.Translatable;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.MilestoneNode;
import org.jbpm.jpdl.exe.MilestoneInstance;

/**
 * a node of the process graph. A plain node runs its action (which must move the token
 * on) or, without one, passes the token through. Subclasses add their own behaviour in
 * {@link #execute(ExecutionContext)}.
 */
@Entity
@Table(name = "LOOM_NODE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS_", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("N")
@NamedQueries({ @NamedQuery(name = "node.list.by.processdefinition",
		query = "select n from Node n where n.processDefinition.id = :pdId order by n.id") })
public class Node extends GraphElement implements CPMNode, Translatable {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(Node.class);

	// the same array is handed out by every call of getSupportedEventTypes.
	public static final String[] supportedEventTypes = new String[] { Event.EVENTTYPE_NODE_ENTER,
			Event.EVENTTYPE_NODE_LEAVE, Event.EVENTTYPE_BEFORE_SIGNAL, Event.EVENTTYPE_AFTER_SIGNAL,
			Event.EVENTTYPE_NODE_BOUNDARY_ESCALATION, Event.EVENTTYPE_NODE_BOUNDARY_ESCALATION_INT,
			Event.EVENTTYPE_NODE_BOUNDARY_ESCALATION_NINT, Event.EVENTTYPE_NODE_BOUNDARY_EXCEPTION };

	// the parent of the node whenever superState is null; SuperState.addNode copies its own
	// definition into it.
	private ProcessDefinition processDefinition;

	// when set, this super state is the parent and its leaving transitions are searched when the
	// node has no match of its own.
	private SuperState superState;

	// kept in order and stored with that order; the first entry is the default taken by
	// leave(ExecutionContext).
	private List<Transition> leavingTransitions = new ArrayList<Transition>();

	// mapped by Transition.to, so the transition's destination decides what is stored; the set has
	// no order and drops a transition equal to one already held.
	private Set<Transition> arrivingTransitions = new HashSet<Transition>();

	// when set, execute runs this action instead of leaving, so the action itself must move the
	// token on or the token stays here.
	private Action action;

	private boolean async;

	// copied into each node instance when it is created; later changes do not reach instances that
	// already exist.
	private int duration;

	private Integer durationUrgent;

	// copied into new node instances like duration.
	private boolean critical;

	private boolean inLoop;

	private String signavioShapeId;

	// filled from NodeInstance.node when loaded; createNodeInstance adds a new instance to the
	// process instance's set, not to this one.
	private Set<NodeInstance> nodeInstances;

	// values of the critical path calculation, not stored
	private transient Calendar calFAZ, calSAZ, calFEZ, calSEZ, pufferChangeTimeStamp, desiredStartTime;
	private transient int numFAZ, numSAZ, numFEZ, numSEZ, puffer;
	private transient Boolean desiredStart;

	public Node() {
	}

	public Node(String name) {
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

	@ManyToOne
	@JoinColumn(name = "SUPERSTATE_")
	@XmlTransient
	public SuperState getSuperState() {
		return superState;
	}

	public void setSuperState(SuperState superState) {
		this.superState = superState;
	}

	@Override
	@Transient
	@XmlTransient
	public GraphElement getParent() {
		// a node inside a super state reports the super state, not the process definition, as its
		// parent.
		return superState != null ? superState : processDefinition;
	}

	@Override
	@Transient
	public String[] getSupportedEventTypes() {
		return supportedEventTypes;
	}

	// ---- transitions ----

	@OneToMany(mappedBy = "from", cascade = CascadeType.ALL)
	@OrderColumn(name = "NODEINDEX_")
	@XmlTransient
	public List<Transition> getLeavingTransitions() {
		return leavingTransitions;
	}

	public void setLeavingTransitions(List<Transition> leavingTransitions) {
		this.leavingTransitions = leavingTransitions;
	}

	@Transient
	@XmlTransient
	public List<Transition> getLeavingTransitionsList() {
		// the same list as getLeavingTransitions, marked transient so JPA does not map the
		// relation a second time.
		return leavingTransitions;
	}

	@Transient
	@XmlTransient
	public Map<String, Transition> getLeavingTransitionsMap() {
		// keyed by name: with two transitions of one name the later one in the list wins, and an
		// unnamed one is stored under the null key; super state transitions are not included.
		Map<String, Transition> map = new HashMap<String, Transition>();
		if (leavingTransitions != null) {
			for (Transition transition : leavingTransitions) {
				map.put(transition.getName(), transition);
			}
		}
		return map;
	}

	public Transition addLeavingTransition(Transition transition) {
		if (transition == null) {
			throw new IllegalArgumentException("can't add a null leaving transition to node " + getName());
		}
		// the list can be null after setLeavingTransitions(null), so it is made on demand.
		if (leavingTransitions == null) {
			leavingTransitions = new ArrayList<Transition>();
		}
		leavingTransitions.add(transition);
		// Transition.from owns the relation, so without this the new link would not be stored.
		transition.setFrom(this);
		return transition;
	}

	public void removeLeavingTransition(Transition transition) {
		if (leavingTransitions != null && transition != null) {
			// compares by identity, not equals, and removes only the first occurrence; an unknown
			// or null transition changes nothing.
			for (int i = 0; i < leavingTransitions.size(); i++) {
				if (leavingTransitions.get(i) == transition) {
					leavingTransitions.remove(i);
					transition.setFrom(null);
					return;
				}
			}
		}
	}

	public boolean hasLeavingTransition(String transitionName) {
		return getLeavingTransition(transitionName) != null;
	}

	/**
	 * the leaving transition of the given name (null: the one without a name); in a super
	 * state the super state's transitions count too.
	 */
	public Transition getLeavingTransition(String transitionName) {
		if (leavingTransitions != null) {
			for (Transition transition : leavingTransitions) {
				String name = transition.getName();
				// a null name matches only an unnamed transition, and a name never matches an
				// unnamed one.
				if (transitionName == null ? name == null : transitionName.equals(name)) {
					return transition;
				}
			}
		}
		// recurses up the chain of super states; a top-level node without a match yields null.
		return superState != null ? superState.getLeavingTransition(transitionName) : null;
	}

	@Transient
	@XmlTransient
	public Transition getDefaultLeavingTransition() {
		// an empty or null list falls through to the super state; at top level the result is null
		// and leave(ExecutionContext) then throws.
		if (leavingTransitions != null && !leavingTransitions.isEmpty()) {
			return leavingTransitions.get(0);
		}
		return superState != null ? superState.getDefaultLeavingTransition() : null;
	}

	@OneToMany(mappedBy = "to")
	@XmlTransient
	public Set<Transition> getArrivingTransitions() {
		return arrivingTransitions;
	}

	public void setArrivingTransitions(Set<Transition> arrivingTransitions) {
		this.arrivingTransitions = arrivingTransitions;
	}

	public Transition addArrivingTransition(Transition transition) {
		if (transition == null) {
			throw new IllegalArgumentException("can't add a null arriving transition to node " + getName());
		}
		if (arrivingTransitions == null) {
			arrivingTransitions = new HashSet<Transition>();
		}
		arrivingTransitions.add(transition);
		// Transition.to owns the relation, so the destination must be set for the link to be
		// stored.
		transition.setTo(this);
		return transition;
	}

	public void removeArrivingTransition(Transition transition) {
		if (arrivingTransitions != null && transition != null) {
			// the destination is cleared even when the set did not hold the transition.
			arrivingTransitions.remove(transition);
			transition.setTo(null);
		}
	}

	// ---- execution ----

	/**
	 * the token arrives: it is put on this node and on the node's instance, node-enter
	 * fires and the node is executed.
	 */
	public void enter(ExecutionContext executionContext) {
		Token token = executionContext.getToken();
		// the token is on this node before the node instance is sought and before node-enter
		// fires, so both see it here.
		token.setNode(this);
		// cleared again in leave.
		token.setNodeEnter(new Date());
		NodeInstance nodeInstance = enterNodeInstance(executionContext);
		token.setNodeInstance(nodeInstance);
		// a transition without an id, not yet stored, is not recorded as the arriving transition.
		if (nodeInstance != null && executionContext.getTransition() != null && executionContext.getTransition().getId() != null) {
			nodeInstance.setDefaultArrivingTransition(executionContext.getTransition());
		}
		// fires while the context still holds the arriving transition and its source node, so
		// enter handlers can see how the token came.
		fireEvent(Event.EVENTTYPE_NODE_ENTER, executionContext);
		// cleared afterwards so execute starts without a transition; leave sets the outgoing one.
		executionContext.setTransition(null);
		executionContext.setTransitionSource(null);
		// the call may run the whole rest of the path before enter returns.
		execute(executionContext);
	}

	/**
	 * the open instance of this node in the token's process instance (the latest one when
	 * the node is entered again in a loop). Made when the process instance has none.
	 */
	protected NodeInstance enterNodeInstance(ExecutionContext executionContext) {
		Token token = executionContext.getToken();
		ProcessInstance processInstance = token.getProcessInstance();
		// without a process instance no node instance is made and the token carries none.
		if (processInstance == null) {
			return null;
		}
		// taken once and used as the start time below.
		Calendar now = Calendar.getInstance();
		NodeInstance found = null;
		// the preferred instance of this node wins; e.g. instances 5 (ended), 7 (ended) and 9
		// (open) give 9, and with only 5 and 7, both ended, 7 is chosen and reopened below.
		for (NodeInstance nodeInstance : processInstance.getNodeInstancesByNode(this)) {
			if (found == null || isPreferred(nodeInstance, found)) {
				found = nodeInstance;
			}
		}
		if (found == null) {
			found = createNodeInstance(executionContext, processInstance);
		} else if (found.getRealEnd() != null) {
			found.setRealEnd(null);
			found.incrementLoopCount();
		}
		// the start time is reset on every entry, also for an instance that was still open.
		found.setToken(token);
		found.setRealStart(now);
		return found;
	}

	/**
	 * an open instance before an ended one, then the newer one.
	 */
	private static boolean isPreferred(NodeInstance candidate, NodeInstance current) {
		// an open instance beats an ended one; between two in the same state the higher id wins, a
		// candidate without id never wins, and one with an id beats a current one without, e.g. 4
		// against null gives true and null against 3 gives false.
		boolean candidateOpen = candidate.getRealEnd() == null;
		if (candidateOpen != (current.getRealEnd() == null)) {
			return candidateOpen;
		}
		return candidate.getId() != null && (current.getId() == null || candidate.getId() > current.getId());
	}

	private NodeInstance createNodeInstance(ExecutionContext executionContext, ProcessInstance processInstance) {
		// milestone nodes get the milestone subtype of node instance.
		NodeInstance nodeInstance = this instanceof MilestoneNode ? new MilestoneInstance() : new NodeInstance();
		JbpmContext jbpmContext = executionContext.getJbpmContext();
		// without a context or user the process instance's creation user is used below.
		User user = jbpmContext != null ? jbpmContext.getUser() : null;
		nodeInstance.setName(getName());
		nodeInstance.setNode(this);
		nodeInstance.setProcessInstance(processInstance);
		nodeInstance.setClient(processInstance.getClient());
		nodeInstance.setCreationUser(user != null ? user : processInstance.getCreationUser());
		nodeInstance.setCreationTimeStamp(Calendar.getInstance());
		nodeInstance.setDuration(duration);
		nodeInstance.setCritical(critical);
		nodeInstance.setDescription(getDescription());
		// persisted only when an entity manager is at hand; otherwise the instance stays in memory
		// but is still added to the process instance below.
		EntityManager entityManager = jbpmContext != null ? jbpmContext.getEntityManager() : null;
		if (entityManager != null) {
			entityManager.persist(nodeInstance);
		}
		// this lets getNodeInstancesByNode find the instance when the token enters again.
		processInstance.addNodeInstance(nodeInstance);
		return nodeInstance;
	}

	/**
	 * runs the node's action, which is responsible for moving the token on; without an
	 * action the token passes through.
	 */
	public void execute(ExecutionContext executionContext) {
		// with an action, the action decides where the token goes next.
		if (action != null) {
			executeAction(action, executionContext);
		} else {
			leave(executionContext);
		}
	}

	/**
	 * leaves over the default transition.
	 */
	public void leave(ExecutionContext executionContext) {
		// the first own leaving transition or the super state's default; null leads to the
		// exception in leave(ExecutionContext, Transition).
		leave(executionContext, getDefaultLeavingTransition());
	}

	public void leave(ExecutionContext executionContext, String transitionName) {
		Transition transition = getLeavingTransition(transitionName);
		// the lookup includes super state transitions, so an inner node can leave by a name
		// defined on its super state.
		if (transition == null) {
			throw new JbpmException("transition '" + transitionName + "' is not a leaving transition of node " + this);
		}
		leave(executionContext, transition);
	}

	/**
	 * node-leave fires (unless the node instance is excluded from events), the node
	 * instance ends (unless a non-interrupting event moves a second token) and the token
	 * takes the transition.
	 */
	public void leave(ExecutionContext executionContext, Transition transition) {
		if (transition == null) {
			throw new JbpmException("node " + this + " has no leaving transition");
		}
		Token token = executionContext.getToken();
		// the token is put on this node so node-leave handlers see it here.
		token.setNode(this);
		// set before node-leave fires, so handlers can see the outgoing transition.
		executionContext.setTransition(transition);
		NodeInstance nodeInstance = token.getNodeInstance();
		// fires when the token has no node instance or its id is not marked forbidden in this
		// context; a null id is never forbidden.
		if (nodeInstance == null || !executionContext.isForbiddenNodeInstanceForEventsFire(nodeInstance.getId())) {
			fireEvent(Event.EVENTTYPE_NODE_LEAVE, executionContext);
		}
		JbpmContext jbpmContext = executionContext.getJbpmContext();
		// without a context the leave counts as interrupting and the node instance is ended.
		boolean interrupting = jbpmContext == null || jbpmContext.isInterruptingEvent();
		// only an instance belonging to this node is ended; a non-interrupting event keeps it open
		// while the token moves on.
		if (nodeInstance != null && interrupting && nodeInstance.getNode() == this) {
			nodeInstance.setRealEnd(Calendar.getInstance());
			// only a stored transition, one with an id, is recorded.
			if (transition.getId() != null) {
				nodeInstance.setDefaultLeavingTransition(transition);
			}
		}
		token.setNodeEnter(null);
		// the next node's enter keeps this as the source through node-enter and clears it
		// afterwards.
		executionContext.setTransitionSource(this);
		// the destination's enter runs inside this call.
		transition.take(executionContext);
	}

	// ---- properties ----

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "ACTION_")
	@XmlTransient
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Column(name = "ISASYNC_")
	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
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

	@Column(name = "DURATIONURGENT_")
	public Integer getDurationUrgent() {
		return durationUrgent;
	}

	public void setDurationUrgent(Integer durationUrgent) {
		this.durationUrgent = durationUrgent;
	}

	@Override
	@Column(name = "CRITICAL_")
	public boolean isCritical() {
		return critical;
	}

	@Override
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	@Column(name = "INLOOP_")
	public boolean isInLoop() {
		return inLoop;
	}

	public void setInLoop(boolean inLoop) {
		this.inLoop = inLoop;
	}

	@Column(name = "SIGNAVIOSHAPEID_")
	public String getSignavioShapeId() {
		return signavioShapeId;
	}

	public void setSignavioShapeId(String signavioShapeId) {
		this.signavioShapeId = signavioShapeId;
	}

	@OneToMany(mappedBy = "node")
	@XmlTransient
	public Set<NodeInstance> getNodeInstances() {
		return nodeInstances;
	}

	public void setNodeInstances(Set<NodeInstance> nodeInstances) {
		this.nodeInstances = nodeInstances;
	}

	// ---- CPMNode ----

	@Override
	@Transient
	@XmlTransient
	public CPMProcess getProcess() {
		return processDefinition;
	}

	@Override
	@Transient
	public boolean isCompleted() {
		// a definition node never reports itself as completed.
		return false;
	}

	@Override
	@Transient
	@XmlTransient
	public List<CPMNode> getArrivingNodes() {
		// the distinct source nodes, duplicates dropped by equals, e.g. two transitions from A
		// give A once; the order follows the set and is not fixed.
		List<CPMNode> nodes = new ArrayList<CPMNode>();
		if (arrivingTransitions != null) {
			for (Transition transition : arrivingTransitions) {
				if (transition.getFrom() != null && !nodes.contains(transition.getFrom())) {
					nodes.add(transition.getFrom());
				}
			}
		}
		return nodes;
	}

	@Override
	@Transient
	@XmlTransient
	public List<CPMNode> getLeavingNodes() {
		// the distinct destinations in leaving-transition order; transitions without a destination
		// are skipped.
		List<CPMNode> nodes = new ArrayList<CPMNode>();
		if (leavingTransitions != null) {
			for (Transition transition : leavingTransitions) {
				if (transition.getTo() != null && !nodes.contains(transition.getTo())) {
					nodes.add(transition.getTo());
				}
			}
		}
		return nodes;
	}

	@Override
	@Transient
	public Calendar getCalFAZ() {
		return calFAZ;
	}

	@Override
	@Transient
	public Calendar getCalSAZ() {
		return calSAZ;
	}

	@Override
	@Transient
	public Calendar getCalFEZ() {
		return calFEZ;
	}

	@Override
	@Transient
	public Calendar getCalSEZ() {
		return calSEZ;
	}

	@Override
	public void setCalFAZ(Calendar val) {
		calFAZ = val;
	}

	@Override
	public void setCalSAZ(Calendar val) {
		calSAZ = val;
	}

	@Override
	public void setCalFEZ(Calendar val) {
		calFEZ = val;
	}

	@Override
	public void setCalSEZ(Calendar val) {
		calSEZ = val;
	}

	@Override
	@Transient
	public int getNumFAZ() {
		return numFAZ;
	}

	@Override
	@Transient
	public int getNumSAZ() {
		return numSAZ;
	}

	@Override
	@Transient
	public int getNumFEZ() {
		return numFEZ;
	}

	@Override
	@Transient
	public int getNumSEZ() {
		return numSEZ;
	}

	@Override
	public void setNumFAZ(int val) {
		numFAZ = val;
	}

	@Override
	public void setNumSAZ(int val) {
		numSAZ = val;
	}

	@Override
	public void setNumFEZ(int val) {
		numFEZ = val;
	}

	@Override
	public void setNumSEZ(int val) {
		numSEZ = val;
	}

	@Override
	@Transient
	public int getPuffer() {
		return puffer;
	}

	@Override
	public void setPuffer(int val) {
		puffer = val;
	}

	@Override
	@Transient
	public Calendar getPufferChangeTimeStamp() {
		return pufferChangeTimeStamp;
	}

	@Override
	public void setPufferChangeTimeStamp(Calendar val) {
		pufferChangeTimeStamp = val;
	}

	@Override
	@Transient
	public Boolean isDesiredStart() {
		return desiredStart;
	}

	/** the bean getter of desiredStart (isDesiredStart of a Boolean is none): BasicEntityImpl.clone reads each property it sets */
	@Transient
	public Boolean getDesiredStart() {
		return desiredStart;
	}

	@Override
	public void setDesiredStart(Boolean val) {
		desiredStart = val;
	}

	@Override
	@Transient
	public Calendar getDesiredStartTime() {
		return desiredStartTime;
	}

	@Override
	public void setDesiredStartTime(Calendar val) {
		desiredStartTime = val;
	}

	@Override
	public String toString() {
		// e.g. SuperState(review) for a super state named review.
		return getClass().getSimpleName() + "(" + getName() + ")";
	}
}
