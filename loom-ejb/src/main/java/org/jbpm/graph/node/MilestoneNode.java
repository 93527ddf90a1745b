package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * is a graph element that marks a milestone in a business process. It does
 * not wait: the arriving token leaves the node right away.
 */
@Entity
@DiscriminatorValue("L")
public class MilestoneNode extends Node {

	private static final long serialVersionUID = 1L;

	public MilestoneNode() {
	}

	public MilestoneNode(String name) {
		super(name);
	}

	/**
	 * executing a milestone node lets the token leave its current node.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
		// leaves through the node the token is on, not this instance, so the token must already
		// point at this milestone.
		Token token = executionContext.getToken();
		Node node = token.getNode();
		node.leave(executionContext);
	}

}
