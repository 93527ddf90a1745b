/*
 * A persistent token marks one position in a process instance's graph: the node it waits at, its
 * node instance, and an optional sub-process instance it started. Tokens form a tree: each child
 * keeps a parent link and the parent keeps its children in a map keyed by child name. signal()
 * moves the token out of its node over a transition, firing before-signal and after-signal events
 * around the leave. end() stamps the end time, ends the whole subtree below, ends any running
 * sub-process, then climbs upward: a parent whose children have all ended is ended too, and a root
 * token ends the process instance. A non-null lock string blocks signalling until the same owner
 * unlocks it.
 */
package org.jbpm.graph.exe;

import com.solsarel.base.BasicVersionedEntityImpl;
import com.solsarel.bpm.entities.NodeInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;

/**
 * a path of execution: it points at the node where it waits. Forks give a token named
 * child tokens; a process state links it to the started sub-process instance.
 */
@Entity
@Table(name = "LOOM_TOKEN")
public class Token extends BasicVersionedEntityImpl {

	private static final long serialVersionUID = 1L;

	private ProcessInstance processInstance;

	private Token parent;

	/**
	 * Keyed by each child's name, so adding a second child with the same name replaces the first
	 * one in the map.
	 */
	private Map<String, Token> children = new HashMap<String, Token>();

	private Node node;

	private NodeInstance nodeInstance;

	private ProcessInstance subProcessInstance;

	private Date start;

	private Date end;

	private Date nodeEnter;

	/**
	 * Holds the owner id of the current lock; null means unlocked, and signal() refuses to run
	 * while it is set.
	 */
	private String lock;

	/**
	 * Read on the parent inside end(): when the parent's flag is false, its children ending never
	 * ends it automatically.
	 */
	private boolean ableToReactivateParent = true;

	public Token() {
	}

	/**
	 * the root token of a new process instance, at the start state.
	 */
	public Token(ProcessInstance processInstanceGot) {
		processInstance = processInstanceGot;
		start = new Date();
		// Without a process definition the token stays at a null node, and every signal() throws
		// until a node is set.
		if (processInstanceGot.getProcessDefinition() != null) {
			node = processInstanceGot.getProcessDefinition().getStartState();
		}
	}

	/**
	 * a child token of the given parent at the parent's node.
	 */
	public Token(Token parentGot, String name, JbpmContext jbpmContext) {
		if (parentGot == null) {
			throw new JbpmException("a child token needs a parent");
		}
		// The name must be set before addChild below, because the parent's map uses getName() as
		// the key.
		setName(name);
		parent = parentGot;
		processInstance = parentGot.getProcessInstance();
		node = parentGot.getNode();
		nodeInstance = parentGot.getNodeInstance();
		start = new Date();
		setClient(parentGot.getClient());
		// Prefers the context's user and falls back to the parent's creation user when there is no
		// context or it has no user.
		setCreationUser(jbpmContext != null && jbpmContext.getUser() != null ? jbpmContext.getUser() : parentGot.getCreationUser());
		parentGot.addChild(this);
		// Persisted at once only if the parent already has an id and an entity manager is
		// available; otherwise the cascade on the parent's children mapping covers it when the
		// parent is persisted.
		if (jbpmContext != null && jbpmContext.getEntityManager() != null && parentGot.getId() != null) {
			jbpmContext.getEntityManager().persist(this);
		}
	}

	// ---- execution ----

	/**
	 * leaves the current node over its default transition.
	 */
	public void signal(JbpmContext jbpmContext) {
		if (node == null) {
			throw new JbpmException(this + " is not positioned in a node");
		}
		// The default transition may be null, in which case the Transition overload throws "has no
		// leaving transition".
		signal(node.getDefaultLeavingTransition(), jbpmContext);
	}

	public void signal(String transitionName, JbpmContext jbpmContext) {
		if (node == null) {
			throw new JbpmException(this + " is not positioned in a node");
		}
		Transition transition = node.getLeavingTransition(transitionName);
		if (transition == null) {
			throw new JbpmException("transition '" + transitionName + "' is not a leaving transition of " + node);
		}
		signal(transition, jbpmContext);
	}

	/**
	 * leaves the current node over the given transition.
	 */
	public void signal(Transition transition, JbpmContext jbpmContext) {
		// Checks run in this order, so an ended token reports "has ended" even if it is also
		// locked.
		if (hasEnded()) {
			throw new JbpmException(this + " has ended");
		}
		if (isLocked()) {
			throw new JbpmException(this + " is locked by " + lock);
		}
		if (node == null) {
			throw new JbpmException(this + " is not positioned in a node");
		}
		if (transition == null) {
			throw new JbpmException(node + " has no leaving transition");
		}
		ExecutionContext executionContext = new ExecutionContext(this, jbpmContext);
		// The node is captured first because leaving can move the token, and the after-signal
		// event must fire on the node that was left, not the new one.
		Node current = node;
		current.fireEvent(Event.EVENTTYPE_BEFORE_SIGNAL, executionContext);
		current.leave(executionContext, transition);
		current.fireEvent(Event.EVENTTYPE_AFTER_SIGNAL, new ExecutionContext(this, jbpmContext));
	}

	/**
	 * ends this token and its children; the root token ending ends the process instance.
	 */
	public void end(JbpmContext jbpmContext) {
		end(jbpmContext, true);
	}

	/**
	 * ends this token and its children; with verifyParentTermination a parent whose
	 * children have all ended ends too, and the root token ends the process instance.
	 */
	public void end(JbpmContext jbpmContext, boolean verifyParentTermination) {
		// The end date is set only once; a repeated call keeps the first timestamp but still walks
		// the children, the sub-process and the parent.
		if (end == null) {
			end = new Date();
			// The node instance's real end is stamped only for a node with no leaving transitions
			// (null or empty list), and only if it is not stamped yet.
			if (nodeInstance != null && nodeInstance.getRealEnd() == null && node != null
					&& (node.getLeavingTransitions() == null || node.getLeavingTransitions().isEmpty())) {
				nodeInstance.setRealEnd(java.util.Calendar.getInstance());
			}
		}
		if (children != null) {
			for (Token child : children.values()) {
				if (!child.hasEnded()) {
					// Children end with false so they do not climb back up to this token while it
					// is ending; each child still ends its own descendants.
					child.end(jbpmContext, false);
				}
			}
		}
		if (subProcessInstance != null && !subProcessInstance.hasEnded()) {
			// The sub-process is unlinked from this token before it is ended.
			subProcessInstance.setSuperProcessToken(null);
			subProcessInstance.end(jbpmContext);
		}
		if (verifyParentTermination) {
			if (parent == null) {
				if (processInstance != null && !processInstance.hasEnded()) {
					processInstance.end(jbpmContext);
				}
			} else if (parent.ableToReactivateParent && !parent.hasEnded() && !parent.hasActiveChildren()) {
				parent.end(jbpmContext, true);
			}
		}
	}

	public boolean hasEnded() {
		return end != null;
	}

	// ---- children ----

	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
	@MapKey(name = "name")
	@XmlTransient
	public Map<String, Token> getChildren() {
		return children;
	}

	public void setChildren(Map<String, Token> children) {
		this.children = children;
	}

	public void addChild(Token child) {
		if (children == null) {
			children = new HashMap<String, Token>();
		}
		children.put(child.getName(), child);
	}

	public Token getChild(String name) {
		return children != null ? children.get(name) : null;
	}

	public boolean hasChild(String name) {
		return getChild(name) != null;
	}

	@Transient
	@XmlTransient
	public Map<String, Token> getActiveChildren() {
		// Builds a new map on every call, so changing the result never touches the children map.
		Map<String, Token> active = new HashMap<String, Token>();
		if (children != null) {
			for (Map.Entry<String, Token> entry : children.entrySet()) {
				if (!entry.getValue().hasEnded()) {
					active.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return active;
	}

	public boolean hasActiveChildren() {
		return !getActiveChildren().isEmpty();
	}

	public List<Token> getChildrenAtNode(Node atNode) {
		List<Token> result = new ArrayList<Token>();
		if (children != null) {
			for (Token child : children.values()) {
				// Nodes are compared by identity, not equals().
				if (!child.hasEnded() && child.getNode() == atNode) {
					result.add(child);
				}
				// Recurses into every child, including ended ones, so active descendants of an
				// ended child are still collected.
				result.addAll(child.getChildrenAtNode(atNode));
			}
		}
		return result;
	}

	@Transient
	public boolean isRoot() {
		return parent == null;
	}

	// ---- locking ----

	public void lock(String lockOwnerId) {
		if (lockOwnerId == null) {
			throw new JbpmException("can't lock with null value for the lockOwnerId");
		}
		// Locking again with the same owner id succeeds, and no count is kept, so a single unlock
		// clears it.
		if (lock != null && !lock.equals(lockOwnerId)) {
			throw new JbpmException(this + " can't be locked by '" + lockOwnerId + "': it is locked by '" + lock + "'");
		}
		lock = lockOwnerId;
	}

	public void unlock(String lockOwnerId) {
		// Unlocking an unlocked token does nothing; a null owner on a locked token throws because
		// lock.equals(null) is false.
		if (lock != null && !lock.equals(lockOwnerId)) {
			throw new JbpmException("'" + lockOwnerId + "' can't unlock " + this + ": it is locked by '" + lock + "'");
		}
		lock = null;
	}

	@Transient
	public boolean isLocked() {
		return lock != null;
	}

	// ---- properties ----

	@ManyToOne
	@JoinColumn(name = "PROCESSINSTANCE_")
	@XmlTransient
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@ManyToOne
	@JoinColumn(name = "PARENT_")
	@XmlTransient
	public Token getParent() {
		return parent;
	}

	public void setParent(Token parent) {
		this.parent = parent;
	}

	@ManyToOne
	@JoinColumn(name = "NODE_")
	@XmlTransient
	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	@Transient
	public String getNodeName() {
		// Null when the token has no node.
		return node != null ? node.getName() : null;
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

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "SUBPROCESSINSTANCE_")
	@XmlTransient
	public ProcessInstance getSubProcessInstance() {
		return subProcessInstance;
	}

	public void setSubProcessInstance(ProcessInstance subProcessInstance) {
		this.subProcessInstance = subProcessInstance;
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

	@Column(name = "NODEENTER_")
	public Date getNodeEnter() {
		return nodeEnter;
	}

	public void setNodeEnter(Date nodeEnter) {
		this.nodeEnter = nodeEnter;
	}

	@Column(name = "LOCK_")
	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	@Column(name = "ISABLETOREACTIVATEPARENT_")
	public boolean isAbleToReactivateParent() {
		return ableToReactivateParent;
	}

	public void setAbleToReactivateParent(boolean ableToReactivateParent) {
		this.ableToReactivateParent = ableToReactivateParent;
	}

	@Override
	public String toString() {
		// "/" stands in for a missing name, as on a root token built from a process instance,
		// which never gets a name.
		return "Token(" + (getName() != null ? getName() : "/") + ")";
	}
}
