/*
 * reads all node lines first, creating each node through its no-argument constructor and adding it
 * to a new definition, then reads the transition lines and wires each transition between two nodes
 * that already exist, so transitions may name nodes in any order; null arrays are skipped.
 */
package org.jbpm.graph.node;

import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;

/**
 * builds small process definitions from text: nodes as "<element> <name>" (e.g.
 * "start-state start", "state s") and transitions as "from--name-->to" or "from-->to".
 */
public class ProcessFactory {

	private ProcessFactory() {
	}

	public static ProcessDefinition createProcessDefinition(String[] nodes, String[] transitions) {
		ProcessDefinition processDefinition = ProcessDefinition.createNewProcessDefinition();
		if (nodes != null) {
			for (String nodeText : nodes) {
				// splits into at most two parts: "task-node review step" gives element "task-node"
				// and name "review step"; a bare element gives a nameless node.
				String[] parts = nodeText.trim().split("\\s+", 2);
				Class<? extends Node> nodeType = NodeTypes.getNodeType(parts[0]);
				if (nodeType == null) {
					throw new JbpmException("unknown node type '" + parts[0] + "'");
				}
				try {
					Node node = nodeType.getDeclaredConstructor().newInstance();
					node.setName(parts.length > 1 ? parts[1].trim() : null);
					processDefinition.addNode(node);
				} catch (Exception e) {
					throw new JbpmException("couldn't create node '" + nodeText + "'", e);
				}
			}
		}
		if (transitions != null) {
			for (String transitionText : transitions) {
				// e.g. "a--go-->b": the arrow sits at index 5, left is "a--go", so from is "a",
				// the name "go" and to "b"; "a-->b" leaves the name null.
				int arrow = transitionText.indexOf("-->");
				if (arrow < 0) {
					throw new JbpmException("transition '" + transitionText + "' has no '-->'");
				}
				String left = transitionText.substring(0, arrow);
				String toName = transitionText.substring(arrow + 3).trim();
				String fromName = left;
				String name = null;
				int dashes = left.indexOf("--");
				if (dashes >= 0) {
					fromName = left.substring(0, dashes);
					name = left.substring(dashes + 2).trim();
				}
				Node from = processDefinition.getNode(fromName.trim());
				Node to = processDefinition.getNode(toName);
				if (from == null || to == null) {
					throw new JbpmException("transition '" + transitionText + "' names an unknown node");
				}
				Transition transition = new Transition(name);
				transition.setProcessDefinition(processDefinition);
				// an end-state refuses leaving transitions, so a line starting from one fails here
				// with UnsupportedOperationException.
				from.addLeavingTransition(transition);
				to.addArrivingTransition(transition);
			}
		}
		return processDefinition;
	}
}
