package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

/**
 * synchronises the child tokens of a fork: each arriving child ends here, and when the
 * last active child has arrived the parent token leaves the join.
 */
@Entity
@DiscriminatorValue("J")
public class Join extends Node {

	private static final long serialVersionUID = 1L;

	public Join() {
	}

	public Join(String name) {
		super(name);
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		Token token = executionContext.getToken();
		Token parent = token.getParent();
		if (parent == null) {
			// nothing to synchronise
			leave(executionContext);
			return;
		}
		token.end(executionContext.getJbpmContext(), false);
		if (!parent.hasActiveChildren() && !parent.hasEnded()) {
			ExecutionContext parentContext = new ExecutionContext(parent, executionContext.getJbpmContext());
			// the parent goes on from here: the join's node instance (entered by the children) ends
			parent.setNode(this);
			parent.setNodeInstance(token.getNodeInstance());
			leave(parentContext);
		}
	}
}
