/*
 * a node that holds child nodes: executing it fires superstate-enter and enters the first child,
 * or leaves at once when it has none. Children whose own transitions give no match fall back to
 * this node's leaving transitions through Node.getLeavingTransition.
 */
package org.jbpm.graph.def;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.graph.exe.ExecutionContext;

/**
 * a node grouping other nodes; a token entering it goes to its first node.
 */
@Entity
@DiscriminatorValue("U")
public class SuperState extends Node implements NodeCollection {

	private static final long serialVersionUID = 1L;

	/**
	 * order matters: the first node is the one execute enters.
	 */
	private List<Node> nodes = new ArrayList<Node>();

	public SuperState() {
	}

	public SuperState(String name) {
		super(name);
	}

	@Override
	@OneToMany(mappedBy = "superState")
	@XmlTransient
	public List<Node> getNodes() {
		return nodes;
	}

	public void setNodes(List<Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	@Transient
	@XmlTransient
	public Map<String, Node> getNodesMap() {
		Map<String, Node> map = new HashMap<String, Node>();
		// a later node with the same name replaces an earlier one in the map.
		for (Node node : nodes) {
			map.put(node.getName(), node);
		}
		return map;
	}

	@Override
	public Node getNode(String name) {
		return getNodesMap().get(name);
	}

	@Override
	public Node addNode(Node node) {
		nodes.add(node);
		node.setSuperState(this);
		// copies the definition this super state has now; one not yet in a definition passes null.
		node.setProcessDefinition(getProcessDefinition());
		return node;
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		if (nodes.isEmpty()) {
			leave(executionContext);
		} else {
			fireEvent(Event.EVENTTYPE_SUPERSTATE_ENTER, executionContext);
			nodes.get(0).enter(executionContext);
		}
	}
}
