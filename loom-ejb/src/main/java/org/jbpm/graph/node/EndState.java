package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.def.Node;

/**
 * ends the arriving token (and with the root token the process instance).
 */
@Entity
@DiscriminatorValue("E")
public class EndState extends Node {

	private static final long serialVersionUID = 1L;

	public EndState() {
	}

	public EndState(String name) {
		super(name);
	}

	/**
	 * the arriving token ends; the root token ending ends the process instance.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
		executionContext.getToken().end(executionContext.getJbpmContext());
	}

	@Override
	public Transition addLeavingTransition(Transition transition) {
		throw new UnsupportedOperationException("can't add a leaving transition to an end-state");
	}
}
