/*
 * maps jPDL element names to node classes in a static table filled once at class load. getNodeType
 * looks a name up directly, while getNodeName scans the entries in insertion order for an exact
 * class match.
 */
package org.jbpm.graph.node;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.node.advanced.ParallelSplit;

/**
 * the node classes by their jPDL element name.
 */
public class NodeTypes {

	/**
	 * insertion order matters only to getNodeName, which returns the first key registered for a
	 * class.
	 */
	private static final Map<String, Class<? extends Node>> nodeTypes = new LinkedHashMap<String, Class<? extends Node>>();

	static {
		nodeTypes.put("start-state", StartState.class);
		nodeTypes.put("end-state", EndState.class);
		nodeTypes.put("node", Node.class);
		nodeTypes.put("state", State.class);
		nodeTypes.put("task-node", TaskNode.class);
		nodeTypes.put("decision", Decision.class);
		nodeTypes.put("fork", Fork.class);
		nodeTypes.put("join", Join.class);
		nodeTypes.put("merge", Merge.class);
		nodeTypes.put("mail-node", MailNode.class);
		nodeTypes.put("process-state", ProcessState.class);
		nodeTypes.put("super-state", SuperState.class);
		nodeTypes.put("milestone-node", MilestoneNode.class);
		nodeTypes.put("halt-state", HaltState.class);
		nodeTypes.put("interleave-start", InterleaveStart.class);
		nodeTypes.put("interleave-end", InterleaveEnd.class);
		nodeTypes.put("page", Page.class);
		nodeTypes.put("parallel-split", ParallelSplit.class);
	}

	private NodeTypes() {
	}

	/**
	 * the node class of the element, or null for an element that is no node.
	 */
	public static Class<? extends Node> getNodeType(String elementName) {
		return nodeTypes.get(elementName);
	}

	public static String getNodeName(Class<?> nodeType) {
		for (Map.Entry<String, Class<? extends Node>> entry : nodeTypes.entrySet()) {
			// equals compares exact classes, so a subclass such as ParallelSplit resolves to
			// "parallel-split" and never to "fork"; a class not listed yields null.
			if (entry.getValue().equals(nodeType)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
