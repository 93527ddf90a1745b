/*
 * Holds the start DNode and the set of all DNodes that DHelper builds and searches.
 */
package com.solsarel.bpm.newcpm;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DNet {
	private DNode start;
	private Set<DNode> DNodes = new HashSet<DNode>();

	public DNode getStart() {
		return start;
	}

	public void setStart(DNode start) {
		this.start = start;
	}

	public Set<DNode> getDNodes() {
		return DNodes;
	}

	public void setDNodes(Set<DNode> DNodes) {
		this.DNodes = DNodes;
	}

	/**
	 * Shallow copy: a separate set of the same node objects, so the set itself is independent
	 * while node state is shared.
	 */
	public Set<DNode> cloneDijkstraSet() {
		Set<DNode> copy = new HashSet<DNode>();
		Iterator<DNode> iter = DNodes.iterator();
		while (iter.hasNext())
			copy.add(iter.next());
		return copy;
	}
}
