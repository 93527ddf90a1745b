/*
 * a stored directed edge between two nodes of a process definition. Node.addLeavingTransition and
 * addArrivingTransition set from and to, which own the stored relations, and take moves a token
 * across: it records itself in the context, lifts the token off its node, fires the transition
 * event and enters the destination.
 */
package org.jbpm.graph.def;

import com.solsarel.i18n.Translatable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * a directed edge between two nodes.
 */
@Entity
@Table(name = "LOOM_TRANSITION")
public class Transition extends GraphElement implements Translatable {

	private static final long serialVersionUID = 1L;

	/**
	 * the only event type a transition accepts.
	 */
	public static final String[] supportedEventTypes = new String[] { Event.EVENTTYPE_TRANSITION };

	private ProcessDefinition processDefinition;

	private Node from;

	private Node to;

	/**
	 * stored up to 1000 characters; take does not read it.
	 */
	private String condition;

	private boolean inLoop;

	private String signavioShapeId;

	public Transition() {
	}

	public Transition(String name) {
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
	@JoinColumn(name = "FROM_")
	@XmlTransient
	public Node getFrom() {
		return from;
	}

	public void setFrom(Node from) {
		this.from = from;
	}

	@ManyToOne
	@JoinColumn(name = "TO_")
	@XmlTransient
	public Node getTo() {
		return to;
	}

	public void setTo(Node to) {
		this.to = to;
	}

	@Column(name = "CONDITION_", length = 1000)
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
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

	@Override
	@Transient
	public String[] getSupportedEventTypes() {
		return supportedEventTypes;
	}

	@Override
	@Transient
	@XmlTransient
	public GraphElement getParent() {
		// the parent is always the process definition, also for a transition between nodes inside
		// a super state.
		return processDefinition;
	}

	/**
	 * the token passes this transition: the transition event fires and the destination
	 * is entered.
	 */
	public void take(ExecutionContext executionContext) {
		Token token = executionContext.getToken();
		executionContext.setTransition(this);
		// while on the transition the token has no node, so transition event handlers see none.
		token.setNode(null);
		fireEvent(Event.EVENTTYPE_TRANSITION, executionContext);
		// checked after the event fired, so handlers run before a missing destination raises the
		// exception.
		if (to == null) {
			throw new org.jbpm.JbpmException("transition " + this + " has no destination");
		}
		to.enter(executionContext);
	}

	@Override
	public String toString() {
		// e.g. Transition(ok: A -> B); a missing end prints as null.
		return "Transition(" + getName() + ": " + (from != null ? from.getName() : null) + " -> "
				+ (to != null ? to.getName() : null) + ")";
	}
}
