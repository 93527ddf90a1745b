/*
 * Holds a node instance, an action and an event together in one mutable object, with no logic
 * beyond storing and returning the three references.
 */
package org.jbpm.graph.exe;

import com.solsarel.bpm.entities.NodeInstance;

import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;

public class CurrentlyProcessedAction {
	private NodeInstance currentNodeInstance;
	private Action currentAction;
	private Event currentEvent;

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public CurrentlyProcessedAction() {
	};

	/**
	 * Stores the three references exactly as passed, nulls included, without copying them.
	 */
	public CurrentlyProcessedAction(NodeInstance currentNodeInstance, Action currentAction, Event currentEvent) {
		super();
		this.currentNodeInstance = currentNodeInstance;
		this.currentAction = currentAction;
		this.currentEvent = currentEvent;
	}

	public NodeInstance getCurrentNodeInstance() {
		return currentNodeInstance;
	}

	public void setCurrentNodeInstance(NodeInstance currentNodeInstance) {
		this.currentNodeInstance = currentNodeInstance;
	}

	public Action getCurrentAction() {
		return currentAction;
	}

	public void setCurrentAction(Action currentAction) {
		this.currentAction = currentAction;
	}

	public Event getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(Event currentEvent) {
		this.currentEvent = currentEvent;
	}

}
