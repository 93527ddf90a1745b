package org.jbpm.graph.node;

import java.util.Calendar;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * is a graph element that halts a path of execution: the arriving token is
 * ended and the real end of its node instance is recorded.
 */
@Entity
@DiscriminatorValue("H")
public class HaltState extends Node {

	private static final long serialVersionUID = 1L;

	public HaltState() {
	}

	/**
	 * only node-enter events can be attached, since a token never leaves this node.
	 */
	public static final String[] supportedEventTypes = new String[] { "node-enter" };

	@Override
	@Transient
	public String[] getSupportedEventTypes() {
		return supportedEventTypes;
	}

	public HaltState(String name) {
		super(name);
	}

	/**
	 * executing a halt state will set the real end of the corresponding node
	 * instance and then end the token.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
		// the real end is stamped before the token ends, so it is already recorded while ending
		// the token does its work.
		executionContext.getNodeInstance().setRealEnd(Calendar.getInstance()); 
		executionContext.getToken().end(executionContext.getJbpmContext());
	}

	/**
	 * throws an UnsupportedOperationException, as a halt state is not allowed
	 * to have a leaving transition
	 */
	@Override
	public Transition addLeavingTransition(Transition transition) {
		// always throws, so a halt state can have no leaving transition and its token ends here.
		throw new UnsupportedOperationException("can't add a leaving transition to an end-state");
	}
}
