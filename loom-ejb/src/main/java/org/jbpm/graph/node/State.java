package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.def.Node;

/**
 * a wait state.
 */
@Entity
@DiscriminatorValue("S")
public class State extends Node {

	private static final long serialVersionUID = 1L;

	public State() {
	}

	public State(String name) {
		super(name);
	}

	/**
	 * a state waits until its token is signalled.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
	}
}
