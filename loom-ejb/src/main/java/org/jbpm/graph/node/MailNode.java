package org.jbpm.graph.node;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.def.Node;

/**
 * sends a mail when the token passes.
 */
@Entity
@DiscriminatorValue("M")
public class MailNode extends Node {

	private static final long serialVersionUID = 1L;

	public MailNode() {
	}

	public MailNode(String name) {
		super(name);
	}

	/**
	 * sends the mail (the node's action) and leaves.
	 */
	@Override
	public void execute(ExecutionContext executionContext) {
		if (getAction() != null) {
			executeAction(getAction(), executionContext);
		}
		leave(executionContext);
	}
}
