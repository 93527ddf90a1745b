package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.def.Node;

/**
 * the node where the root token of a new process instance starts.
 */
@Entity
@DiscriminatorValue("R")
public class StartState extends Node {

	private static final long serialVersionUID = 1L;

	public StartState() {
	}

	public StartState(String name) {
		super(name);
	}

	/**
	 * a start state waits: the token leaves it when it is signalled.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
	}
}
