package org.jbpm.graph.def;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * an element holding nodes (process definition, super state).
 */
public interface NodeCollection extends Serializable {

	List<Node> getNodes();

	Map<String, Node> getNodesMap();

	Node getNode(String name);

	/**
	 * Returns the node it was given, now tied to this collection.
	 */
	Node addNode(Node node);
}
