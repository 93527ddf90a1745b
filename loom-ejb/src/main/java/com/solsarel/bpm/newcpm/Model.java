/*
 * Holds a process graph of MNode objects for scheduling. The node set is the only place node
 * objects live, while start, end, milestone and adjacency data are stored as node ids and turned
 * back into nodes through findNode on each read. The adjacency maps are keyed by MNode and hold
 * the ids of arriving and leaving neighbours, so any node passed to getArrivingNodes or
 * getLeavingNodes needs an entry there. Removals made through removeFromLeavingNodes and
 * removeFromArrivingNodes are also logged in the removed maps, which callers read back. clone
 * rebuilds all of this around cloned nodes.
 */
package com.solsarel.bpm.newcpm;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Model {

	/**
	 * This is the live set that getNodes returns, so callers may add to it directly, and every id
	 * lookup scans it.
	 */
	private Set<MNode> nodesSet = new HashSet<MNode>();
	private int duration;
	/**
	 * Only the id is kept, and getStartNode resolves it against the current node set, so it yields
	 * null if that node is not in the set.
	 */
	private Long startNodeId;
	private Set<Long> endNodesIdSet = new HashSet<Long>();
	/**
	 * Keyed by node object and valued by neighbour ids; a node with no key here makes
	 * getArrivingNodes throw NullPointerException when it iterates the missing set.
	 */
	private Map<MNode, Set<Long>> arrivingNodesIdMap = new HashMap<MNode, Set<Long>>();
	private Map<MNode, Set<Long>> leavingNodesIdMap = new HashMap<MNode, Set<Long>>();
	private Map<MNode, Long> subProcessesMap = new HashMap<MNode, Long>();
	private Set<Long> milestonesIdSet = new HashSet<Long>();
	/**
	 * Filled only by removeFromArrivingNodes; removeNode records nothing here.
	 */
	private Map<MNode, Set<Long>> removedArrivingNodesIdMap = new HashMap<MNode, Set<Long>>();
	private Map<MNode, Set<Long>> removedLeavingNodesIdMap = new HashMap<MNode, Set<Long>>();

	/**
	 * Each id is resolved with findNode, so an id with no matching node puts null in the result.
	 */
	public Set<MNode> getArrivingNodes(MNode node) {
		Set<MNode> res = new HashSet<MNode>();
		for (Long id : arrivingNodesIdMap.get(node)) {
			res.add(findNode(id));
		}
		return res;
	}

	public Set<MNode> getLeavingNodes(MNode node) {
		Set<MNode> res = new HashSet<MNode>();
		for (Long id : leavingNodesIdMap.get(node)) {
			res.add(findNode(id));
		}
		return res;
	}

	public Set<MNode> getNodes() {
		return nodesSet;
	}

	public void setNodesSet(Set<MNode> nodesSet) {
		this.nodesSet = nodesSet;
	}

	/**
	 * The nodes are resolved on every call, and an empty id set gives an empty result.
	 */
	public Set<MNode> getEndNodes() {
		Set<MNode> res = new HashSet<MNode>();
		for (Long id : endNodesIdSet) {
			res.add(findNode(id));
		}
		return res;
	}

	public void setEndNodesIdSet(Set<Long> endNodesIdSet) {
		this.endNodesIdSet = endNodesIdSet;
	}

	public void setArrivingNodesIdMap(Map<MNode, Set<Long>> arrivingNodesIdMap) {
		this.arrivingNodesIdMap = arrivingNodesIdMap;
	}

	public void setLeavingNodesIdMap(Map<MNode, Set<Long>> leavingNodesIdMap) {
		this.leavingNodesIdMap = leavingNodesIdMap;
	}

	public MNode getStartNode() {
		return findNode(this.startNodeId);
	}

	/**
	 * Stores only the id, so a null argument throws NullPointerException.
	 */
	public void setStartNode(MNode startNode) {
		this.startNodeId = startNode.getId();
	}

	/**
	 * Builds an independent Model. Nodes are cloned first; then the start, ends, milestones,
	 * adjacency and sub-process links are pointed at the cloned nodes by id. The removed-edge maps
	 * are not carried over.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Model clone = new Model();
		Set<MNode> cNodesSet = new HashSet<MNode>();
		for (MNode one : nodesSet) {
			MNode cNode = (MNode) one.clone();
			cNodesSet.add(cNode);
		}
		clone.setNodesSet(cNodesSet);

		// This works only because the cloned node set was installed just above; on an empty set
		// findNode would give null and setStartNode would throw.
		clone.setStartNode(clone.findNode(startNodeId));

		Set<Long> cEndNodesSet = new HashSet<Long>();
		cEndNodesSet.addAll(this.endNodesIdSet);
		clone.setEndNodesIdSet(cEndNodesSet);

		Set<Long> msIdSet = new HashSet<Long>();
		msIdSet.addAll(this.milestonesIdSet);
		clone.setMilestonesIdSet(msIdSet);

		// Each key is swapped for the cloned node with the same id and each id set is copied, so
		// editing the clone's edges leaves this model unchanged.
		Map<MNode, Set<Long>> cArrivingNodesMap = new HashMap<MNode, Set<Long>>();
		for (MNode key : arrivingNodesIdMap.keySet()) {
			MNode cKey = clone.findNode(key.getId());
			Set<Long> cSet = new HashSet<Long>();
			cSet.addAll(arrivingNodesIdMap.get(key));
			cArrivingNodesMap.put(cKey, cSet);
		}
		clone.setArrivingNodesIdMap(cArrivingNodesMap);

		Map<MNode, Set<Long>> cLeavingNodesMap = new HashMap<MNode, Set<Long>>();
		for (MNode key : leavingNodesIdMap.keySet()) {
			MNode cKey = clone.findNode(key.getId());
			Set<Long> cSet = new HashSet<Long>();
			cSet.addAll(leavingNodesIdMap.get(key));
			cLeavingNodesMap.put(cKey, cSet);
		}
		clone.setLeavingNodesIdMap(cLeavingNodesMap);

		clone.setDuration(this.duration);

		// addSubProcess looks nodes up by id in the clone, so this must come after setNodesSet.
		for (MNode mn : subProcessesMap.keySet())
			clone.addSubProcess(mn.getId(), subProcessesMap.get(mn));

		return clone;
	}

	/**
	 * Scans all nodes with no early exit: if several match, the last one iterated wins, and no
	 * match gives null.
	 */
	public MNode findNode(Long id) {
		MNode res = null;
		for (MNode one : nodesSet) {
			if (one.getId() == id)
				res = one;
		}
		return res;
	}

	/**
	 * Drops the node's own adjacency entries, then strips its id from every other node's neighbour
	 * sets, from the end set and from the milestones. startNodeId is left as it is.
	 */
	public void removeNode(MNode node) {

		nodesSet.remove(node);

		arrivingNodesIdMap.remove(node);
		for (MNode key : arrivingNodesIdMap.keySet()) {
			if (arrivingNodesIdMap.get(key).contains(node.getId()))
				arrivingNodesIdMap.get(key).remove(node.getId());
		}

		leavingNodesIdMap.remove(node);
		for (MNode key : leavingNodesIdMap.keySet()) {
			if (leavingNodesIdMap.get(key).contains(node.getId()))
				leavingNodesIdMap.get(key).remove(node.getId());
		}

		endNodesIdSet.remove(node.getId());
		subProcessesMap.remove(node);

		milestonesIdSet.remove(node.getId());
	}

	/**
	 * Does nothing when key has no leaving entry. Otherwise the id is removed and also logged in
	 * removedLeavingNodesIdMap, where the set for the key is created on first use. Example:
	 * removing id 7 and then id 9 from node A leaves {7, 9} logged for A.
	 */
	public void removeFromLeavingNodes(MNode key, Long id) {
		if (leavingNodesIdMap.get(key) != null) {
			leavingNodesIdMap.get(key).remove(id);

			Set<Long> set = removedLeavingNodesIdMap.get(key);
			if (set == null) {
				set = new HashSet<Long>();
				removedLeavingNodesIdMap.put(key, set);
			}

			set.add(id);
		}
	}

	/**
	 * Mirror of removeFromLeavingNodes for arriving edges, logging into removedArrivingNodesIdMap.
	 */
	public void removeFromArrivingNodes(MNode key, Long id) {
		if (arrivingNodesIdMap.get(key) != null) {
			arrivingNodesIdMap.get(key).remove(id);

			Set<Long> set = removedArrivingNodesIdMap.get(key);
			if (set == null) {
				set = new HashSet<Long>();
				removedArrivingNodesIdMap.put(key, set);
			}
			set.add(id);
		}
	}

	/**
	 * Returns the live key view of the sub-process map.
	 */
	public Set<MNode> getNodesWithSubProcesses() {
		return subProcessesMap.keySet();
	}

	/**
	 * Gives null both when no node has this id and when the node has no sub-process.
	 */
	public Long getSubProcessId(Long nodeId) {

		Long res = null;
		MNode spNode = findNode(nodeId);
		if (spNode != null)
			res = subProcessesMap.get(spNode);
		return res;

	}

	/**
	 * Silently ignored when no node with nodeId is in the set yet, so nodes must be added before
	 * their sub-process links.
	 */
	public void addSubProcess(Long nodeId, Long subProcessId) {
		MNode spNode = findNode(nodeId);
		if (spNode != null)
			subProcessesMap.put(spNode, subProcessId);
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Set<Long> getMilestonesIdSet() {
		return milestonesIdSet;
	}

	public void setMilestonesIdSet(Set<Long> milestonesIdSet) {
		this.milestonesIdSet = milestonesIdSet;
	}

	public Map<MNode, Set<Long>> getRemovedArrivingNodesIdMap() {
		return removedArrivingNodesIdMap;
	}

	public Map<MNode, Set<Long>> getRemovedLeavingNodesIdMap() {
		return removedLeavingNodesIdMap;
	}

	/**
	 * Takes whichever end node the set iterator yields first and gives it a fixed milestone time.
	 * With no end nodes, next() throws NoSuchElementException.
	 */
	public void enableEndStateMilestone() {
		MNode endNode = getEndNodes().iterator().next();

		Calendar cal = Calendar.getInstance();
		cal.set(2020, Calendar.JANUARY, 1, 0, 0, 0);
		endNode.setMilestoneTime(cal);
		endNode.setEndStateMilestone(true);
	}
}
