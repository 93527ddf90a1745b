/*
 * Computes longest paths through a process model for critical-path marking. convertToDijkstraNet
 * mirrors each MNode as a DNode with the same duration and leaving arcs. doDijkstra then visits
 * nodes with predecessors first, raising each successor's mark to the longest accumulated duration
 * and recording the predecessor that gave it. Marks and previousInCP links stay on the net's nodes
 * for the caller to read.
 */
package com.solsarel.bpm.newcpm;

import com.solsarel.util.calendar.BusinessCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DHelper {

	public static DNet convertToDijkstraNet(Model model) {
		Map<Long, DNode> nodesMap = new HashMap<Long, DNode>();
		Set<DNode> set = new HashSet<DNode>();

		/*
		 * Convert nodes to dijkstra-nodes
		 */
		for (MNode mn : model.getNodes()) {
			DNode dn = new DNode();
			dn.setDuration(mn.getDuration());
			dn.setRealNodeId(mn.getId());
			// -1 marks a node not yet reached from the start.
			dn.setMark(-1);
			nodesMap.put(dn.getRealNodeId(), dn);
			set.add(dn);
		}

		/*
		 * Build up leaves net architecture
		 */
		for (MNode mn : model.getNodes()) {
			DNode dNode = nodesMap.get(mn.getId());
			List<DNode> leaving = new ArrayList<DNode>();
			for (MNode one : model.getLeavingNodes(mn)) {
				DNode oneDijkstra = nodesMap.get(one.getId());
				leaving.add(oneDijkstra);
			}
			// Every node gets a list, possibly empty, so end nodes carry no leaving nodes rather
			// than null.
			dNode.setLeavingNodes(leaving);
		}

		MNode sn = model.getStartNode();
		DNode start = nodesMap.get(sn.getId());
		start.setMark(start.getDuration()); // Start marked with intrinsic
											// duration
		DNet net = new DNet();
		net.setStart(start);
		net.setDNodes(set);
		return net;
	}

	public static void doDijkstra(DNet net) {
		// The copy holds the same DNode objects, so marks and visited flags set here are seen
		// through the net.
		Set<DNode> set = net.cloneDijkstraSet();
		while (!isAllVisited(set)) {
			// Taking the largest mark among unvisited nodes whose predecessors are all visited
			// finds longest paths; the node ordering holds only for an acyclic graph.
			DNode current = getMarkedMax(set);
			if (current.getLeavingNodes() != null) {
				for (DNode one : current.getLeavingNodes()) {
					// Example with accumulation as a plain sum: start A (duration 2) is marked 2,
					// with arcs A→B (3), A→C (5), B→D (1) and C→D (1). Visiting A gives B 5 and C
					// 7. C is taken next and gives D 8 with previousInCP C. B then offers 6, which
					// is not larger, so D keeps C.
					int tempMark = BusinessCalendar.accumulateTimeNumbers(current.getMark(), one.getDuration());
					if (one.getMark() < tempMark) {
						one.setMark(tempMark);
						one.setPreviousInCP(current); // for history tracking
					}
				}
			}
			// Exactly one node is marked visited per pass, so the loop ends after as many passes
			// as there are nodes.
			current.setVisited(true);
		}
	}

	private static DNode getMarkedMax(Set<DNode> set) {
		Iterator<DNode> iter = set.iterator();
		DNode one = null;
		DNode fallback = null;
		while (iter.hasNext()) {
			DNode temp = iter.next();
			if (!temp.isVisited()) {
				// fallback tracks the largest-marked unvisited node regardless of predecessors and
				// is returned only when every unvisited node still has an unvisited predecessor,
				// as in a cycle; ties keep the node met first in iteration order.
				if (fallback == null || temp.getMark() > fallback.getMark())
					fallback = temp;
				if (hasUnvisitedPredecessor(set, temp))
					continue;
				if (one == null) // first assignment
					one = temp;
				else if (temp.getMark() > one.getMark()) {
					one = temp;
				}
			}
		}
		return one != null ? one : fallback;
	}

	/**
	 * Scans the whole set for each candidate, so choosing one node costs time quadratic in the
	 * node count.
	 */
	private static boolean hasUnvisitedPredecessor(Set<DNode> set, DNode node) {
		for (DNode other : set) {
			if (other != node && !other.isVisited() && other.getLeavingNodes() != null
					&& other.getLeavingNodes().contains(node))
				return true;
		}
		return false;
	}

	/**
	 * Returns true for an empty set and stops at the first unvisited node.
	 */
	private static boolean isAllVisited(Set<DNode> set) {
		Iterator<DNode> iter = set.iterator();
		boolean found = false;
		while (iter.hasNext() && !found) {
			DNode node = iter.next();
			if (!node.isVisited())
				found = true;
		}
		return !found;
	}

	/**
	 * Linear scan that returns the first node with the id, or null when none carries it.
	 */
	public static DNode getByRealNodeId(DNet net, long id) {
		Iterator<DNode> iter = net.getDNodes().iterator();
		boolean found = false;
		DNode result = null;

		while (iter.hasNext() && !found) {
			DNode node = iter.next();
			if (node.getRealNodeId() == id) {
				found = true;
				result = node;
			}
		}
		return result;
	}

}
