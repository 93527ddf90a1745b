package com.solsarel.bpm.actionhandler;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.entities.NodeInstance;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Routes a decision by setting the default leaving transition of each source node that leads into
 * the node named in a process variable.
 */
public class XORDecisionActionHandler implements ActionHandler {

	private static final long serialVersionUID = -6341442262866795009L;

	private String processVariableName;

	/** {@inheritDoc} */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// Get the encoded node's name you want to choose out of the variables

		String strNodeNameToChoose = (String) executionContext
				.getVariable(this.processVariableName);
		// Get the node you want to choose
		Node node = executionContext.getProcessDefinition().getNode(
				strNodeNameToChoose);

		// A null or unknown variable value yields no node, and the routing fails here rather than
		// defaulting.
		if (node == null)
			throw new LoomException("Chosen Node not found");
		// Make each arriving transition the default leaving transition
		// of its source node instance

		// Iterate the arriving transitions
		for (Transition transition : node.getArrivingTransitions()) {
			// Only the first node instance of each source node is updated; a source node with no
			// instance makes next() throw NoSuchElementException.
			NodeInstance nodeInstanceFrom = executionContext
					.getProcessInstance()
					.getNodeInstancesByNode(transition.getFrom()).iterator()
					.next();
			nodeInstanceFrom.setDefaultLeavingTransition(transition);
		}
	}

	public String getProcessVariableName() {
		return processVariableName;
	}

	public void setProcessVariableName(String processVariableName) {
		this.processVariableName = processVariableName;
	}
}
