/*
 * A persisted event type of a graph element with the ordered list of actions it runs. The owner is
 * a polymorphic Hibernate @Any link: a one-letter GRAPHELEMENTTYPE_ code plus the GRAPHELEMENT_
 * id. GraphElement reads the same columns to map its events by EVENTTYPE_. addAction and
 * removeAction keep both sides of the action link in step, and the list position is stored in
 * EVENTINDEX_.
 */
package org.jbpm.graph.def;

import com.solsarel.base.LoomSerializableImpl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;
import org.jbpm.taskmgmt.def.Task;

/**
 * an event type of a graph element with the actions it runs.
 */
@Entity
@Table(name = "LOOM_EVENT")
public class Event extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * Event type names used as map keys in GraphElement.getEvents and as the event's name.
	 */
	public static final String EVENTTYPE_TRANSITION = "transition";
	public static final String EVENTTYPE_BEFORE_SIGNAL = "before-signal";
	public static final String EVENTTYPE_AFTER_SIGNAL = "after-signal";
	public static final String EVENTTYPE_PROCESS_START = "process-start";
	public static final String EVENTTYPE_PROCESS_END = "process-end";
	public static final String EVENTTYPE_NODE_ENTER = "node-enter";
	public static final String EVENTTYPE_NODE_LEAVE = "node-leave";
	public static final String EVENTTYPE_SUPERSTATE_ENTER = "superstate-enter";
	public static final String EVENTTYPE_SUPERSTATE_LEAVE = "superstate-leave";
	public static final String EVENTTYPE_SUBPROCESS_CREATED = "subprocess-created";
	public static final String EVENTTYPE_SUBPROCESS_END = "subprocess-end";
	public static final String EVENTTYPE_TASK_CREATE = "task-create";
	public static final String EVENTTYPE_TASK_ASSIGN = "task-assign";
	public static final String EVENTTYPE_TASK_START = "task-start";
	public static final String EVENTTYPE_TASK_END = "task-end";
	public static final String EVENTTYPE_TIMER = "timer";
	public static final String EVENTTYPE_NODE_BOUNDARY_ESCALATION = "node-boundary-escalation";
	public static final String EVENTTYPE_NODE_BOUNDARY_ESCALATION_INT = "node-boundary-escalation-int";
	public static final String EVENTTYPE_NODE_BOUNDARY_ESCALATION_NINT = "node-boundary-escalation-nint";
	public static final String EVENTTYPE_NODE_BOUNDARY_EXCEPTION = "node-boundary-exception";

	private String eventType;

	private GraphElement graphElement;

	private List<Action> actions = new ArrayList<Action>();

	public Event() {
	}

	public Event(String eventTypeGot) {
		eventType = eventTypeGot;
		// The name equals the event type, so "node-enter" is both.
		setName(eventTypeGot);
	}

	/**
	 * Sets only this side of the link; GraphElement.addEvent also enters the event into the
	 * element's map under its type.
	 */
	public Event(GraphElement graphElementGot, String eventTypeGot) {
		this(eventTypeGot);
		graphElement = graphElementGot;
	}

	@Column(name = "EVENTTYPE_")
	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	/**
	 * The meta column holds one character, so each mapped entity needs its own single-letter code,
	 * and the code is chosen from the owner's actual class.
	 */
	@Any(metaColumn = @Column(name = "GRAPHELEMENTTYPE_", length = 1), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = {
			@MetaValue(value = "P", targetEntity = ProcessDefinition.class),
			@MetaValue(value = "N", targetEntity = Node.class),
			// the type is looked up by the element's own entity: each kind of node has its value
			@MetaValue(value = "D", targetEntity = org.jbpm.graph.node.Decision.class),
			@MetaValue(value = "E", targetEntity = org.jbpm.graph.node.EndState.class),
			@MetaValue(value = "F", targetEntity = org.jbpm.graph.node.Fork.class),
			@MetaValue(value = "H", targetEntity = org.jbpm.graph.node.HaltState.class),
			@MetaValue(value = "I", targetEntity = org.jbpm.graph.node.InterleaveEnd.class),
			@MetaValue(value = "A", targetEntity = org.jbpm.graph.node.InterleaveStart.class),
			@MetaValue(value = "J", targetEntity = org.jbpm.graph.node.Join.class),
			@MetaValue(value = "M", targetEntity = org.jbpm.graph.node.MailNode.class),
			@MetaValue(value = "G", targetEntity = org.jbpm.graph.node.Merge.class),
			@MetaValue(value = "L", targetEntity = org.jbpm.graph.node.MilestoneNode.class),
			@MetaValue(value = "B", targetEntity = org.jbpm.graph.node.Page.class),
			@MetaValue(value = "C", targetEntity = org.jbpm.graph.node.ProcessState.class),
			@MetaValue(value = "R", targetEntity = org.jbpm.graph.node.StartState.class),
			@MetaValue(value = "S", targetEntity = org.jbpm.graph.node.State.class),
			@MetaValue(value = "X", targetEntity = org.jbpm.graph.node.TaskNode.class),
			@MetaValue(value = "Q", targetEntity = org.jbpm.graph.node.advanced.ParallelSplit.class),
			@MetaValue(value = "U", targetEntity = SuperState.class),
			@MetaValue(value = "T", targetEntity = Transition.class),
			@MetaValue(value = "K", targetEntity = Task.class) })
	@JoinColumn(name = "GRAPHELEMENT_")
	@XmlTransient
	public GraphElement getGraphElement() {
		return graphElement;
	}

	public void setGraphElement(GraphElement graphElement) {
		this.graphElement = graphElement;
	}

	/**
	 * The Action side owns the foreign key. Cascade ALL saves and deletes the actions with the
	 * event, and EVENTINDEX_ keeps their order.
	 */
	@OneToMany(mappedBy = "event", cascade = CascadeType.ALL)
	@OrderColumn(name = "EVENTINDEX_")
	@XmlTransient
	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public boolean hasActions() {
		// Both a null list and an empty list count as no actions.
		return actions != null && !actions.isEmpty();
	}

	public Action addAction(Action action) {
		if (action == null) {
			throw new IllegalArgumentException("can't add a null action to an event");
		}
		// The list may be null after setActions(null).
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		actions.add(action);
		// The back reference is what gets written, since the Action side owns the mapping.
		action.setEvent(this);
		return action;
	}

	public void removeAction(Action action) {
		if (actions != null && action != null) {
			// by identity: entities with equal names are still different actions
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) == action) {
					actions.remove(i);
					// Clearing the back reference detaches the action row from this event. The
					// method returns after the first match, so a second entry of the same object
					// stays in the list.
					action.setEvent(null);
					return;
				}
			}
		}
	}

	/**
	 * the action of the given name, or null.
	 */
	public Action getActionForName(String actionName) {
		// A linear scan that returns the first action with that name. Actions with a null name
		// never match, and a null actionName returns null.
		if (actions != null && actionName != null) {
			for (Action action : actions) {
				if (actionName.equals(action.getName())) {
					return action;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// For example "Event(node-enter)".
		return "Event(" + eventType + ")";
	}
}
