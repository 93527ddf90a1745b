/*
 * Builds Model graphs from jBPM process instances and definitions and splits them at milestones.
 * Each converter first copies nodes into MNode objects and records start, end, milestone and
 * sub-process data. It then fills the arriving and leaving id sets in a second pass over the same
 * nodes, because findNode can only resolve nodes already placed in the model.
 * checkMilestonesOrderAndSplitModel sorts timed nodes with buildOrderedMSList, which also checks
 * that each one can reach the next. It then walks every path between consecutive milestones and
 * turns each pair into a submodel through assembleSubmodel.
 */
package com.solsarel.bpm.newcpm;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.HibernateHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.jpdl.exe.MilestoneInstance;

public class ModelHelper {

	/**
	 * Nodes whose definition node lies in a loop are left out, and so are edges that run over an
	 * in-loop transition. The caller's map receives every node instance keyed by instance id,
	 * including the skipped ones.
	 */
	@SuppressWarnings("unchecked")
	public static Model convertToModelConsiderLoops(ProcessInstance pi, Map<Long, NodeInstance> idToNodeinstanceMap) {
		Model model = new Model();

		for (NodeInstance ni : pi.getNodeInstances()) {

			idToNodeinstanceMap.put(ni.getId(), ni);

			Node node = ni.getNode();
			if (!node.isInLoop()) {
				MNode mn = convertToMNode(ni);
				model.getNodes().add(mn);

				if (mn.isMilestone() && mn.getMilestoneTime() != null)
					model.getMilestonesIdSet().add(mn.getId());

				// initProxy is applied before instanceof so that a Hibernate proxy does not hide
				// that the node is a ProcessState.
				node = (Node) HibernateHelper.initProxy(node);
				if (node instanceof ProcessState)
					model.addSubProcess(mn.getId(), ((ProcessState) node).getSubProcessDefinition().getId());

			}

		}

		// The start instance must be outside any loop, or findNode returns null and
		// setMilestoneTime throws. Its real start time makes it a timed node for
		// buildOrderedMSList.
		Calendar piStart = pi.getStartNode().getRealStart();
		MNode startNode = model.findNode(pi.getStartNode().getId());
		startNode.setMilestoneTime(piStart);
		model.setStartNode(startNode);

		Set<Long> endNodes = new HashSet<Long>();
		for (CPMNode one : pi.getEndNodes()) {
			endNodes.add(((NodeInstance) one).getId());
		}

		model.setEndNodesIdSet(endNodes);

		Map<MNode, Set<Long>> aNodesMap = new HashMap<MNode, Set<Long>>();
		Map<MNode, Set<Long>> lNodesMap = new HashMap<MNode, Set<Long>>();
		for (NodeInstance ni : pi.getNodeInstances()) {

			if (!ni.getNode().isInLoop()) {

				MNode node = model.findNode(ni.getId());

				Set<Long> aSet = new HashSet<Long>();
				for (CPMNode one : ni.getArrivingNodes()) {
					NodeInstance oneNi = (NodeInstance) one;

					// A neighbour is dropped if any in-loop arriving transition of this node comes
					// from the neighbour's definition node, or if the neighbour itself is in a
					// loop. Example: with an in-loop back edge from C to B, B's arriving set keeps
					// its forward predecessor but not C.
					boolean add = true;
					for (Transition tr : ni.getNode().getArrivingTransitions()) {
						if (tr.isInLoop() && tr.getFrom().getId().equals(oneNi.getNode().getId()))
							add = false;
					}

					if (!oneNi.getNode().isInLoop() && add)
						aSet.add(oneNi.getId());
				}
				aNodesMap.put(node, aSet);

				Set<Long> lSet = new HashSet<Long>();

				for (CPMNode one : ni.getLeavingNodes()) {
					NodeInstance oneNi = (NodeInstance) one;

					boolean add = true;
					for (Transition tr : ni.getNode().getLeavingTransitions()) {
						// Same filter for leaving edges, matched on the transition target; null
						// transitions are skipped.
						if (tr != null && tr.isInLoop() && tr.getTo().getId().equals(oneNi.getNode().getId()))
							add = false;
					}

					if (!oneNi.getNode().isInLoop() && add)
						lSet.add(oneNi.getId());
				}
				lNodesMap.put(node, lSet);

			}

		}

		model.setArrivingNodesIdMap(aNodesMap);
		model.setLeavingNodesIdMap(lNodesMap);

		return model;
	}

	/**
	 * Unfiltered variant: every node instance goes in with all of its arriving and leaving
	 * instances, loops included.
	 */
	@SuppressWarnings("unchecked")
	public static Model convertToModel(ProcessInstance pi) {
		Model model = new Model();

		Set<MNode> nodes = new HashSet<MNode>();
		Set<Long> milestonesIdSet = new HashSet<Long>();
		for (NodeInstance ni : pi.getNodeInstances()) {
			MNode mn = convertToMNode(ni);
			nodes.add(mn);

			// A milestone instance with no date is not listed as a milestone, though its MNode
			// still carries the milestone flag.
			if (mn.isMilestone() && mn.getMilestoneTime() != null)
				milestonesIdSet.add(mn.getId());

		}
		model.setNodesSet(nodes);
		model.setMilestonesIdSet(milestonesIdSet);

		// Sub-processes are linked in a separate pass after setNodesSet, because addSubProcess
		// looks the node up in the model.
		for (NodeInstance ni : pi.getNodeInstances()) {
			Node node = ni.getNode();
			node = (Node) HibernateHelper.initProxy(node);
			if (node instanceof ProcessState) {
				MNode mn = model.findNode(ni.getId());
				model.addSubProcess(mn.getId(), ((ProcessState) node).getSubProcessDefinition().getId());
			}

		}

		MNode startNode = model.findNode(pi.getStartNode().getId());
		startNode.setMilestoneTime(pi.getStartNode().getRealStart());
		model.setStartNode(startNode);

		Set<Long> endNodes = new HashSet<Long>();
		for (CPMNode one : pi.getEndNodes()) {
			endNodes.add(((NodeInstance) one).getId());
		}
		model.setEndNodesIdSet(endNodes);

		Map<MNode, Set<Long>> aNodesMap = new HashMap<MNode, Set<Long>>();
		Map<MNode, Set<Long>> lNodesMap = new HashMap<MNode, Set<Long>>();

		for (NodeInstance ni : pi.getNodeInstances()) {
			MNode node = model.findNode(ni.getId());

			Set<Long> aSet = new HashSet<Long>();
			for (CPMNode one : ni.getArrivingNodes())
				aSet.add(((NodeInstance) one).getId());

			aNodesMap.put(node, aSet);

			Set<Long> lSet = new HashSet<Long>();
			for (CPMNode one : ni.getLeavingNodes())
				lSet.add(((NodeInstance) one).getId());

			lNodesMap.put(node, lSet);
		}

		model.setArrivingNodesIdMap(aNodesMap);
		model.setLeavingNodesIdMap(lNodesMap);

		return model;
	}

	/**
	 * Definition variant: ids are definition node ids, nodes carry only id and duration, and
	 * neither a milestone set nor a start time is filled.
	 */
	public static Model convertToModel(ProcessDefinition pd) {
		Model model = new Model();

		Set<MNode> nodes = new HashSet<MNode>();
		// the nodes must be in the model before addSubProcess can find them
		model.setNodesSet(nodes);
		for (Node n : pd.getNodes()) {

			MNode mn = convertToMNode(n);
			nodes.add(mn);

			if (n instanceof ProcessState)
				model.addSubProcess(mn.getId(), ((ProcessState) n).getSubProcessDefinition().getId());
		}

		MNode startNode = model.findNode(pd.getStartState().getId());
		model.setStartNode(startNode);

		Set<Long> endNodes = new HashSet<Long>();
		for (CPMNode one : pd.getEndNodes())
			endNodes.add(((Node) one).getId());
		model.setEndNodesIdSet(endNodes);

		Map<MNode, Set<Long>> aNodesMap = new HashMap<MNode, Set<Long>>();
		Map<MNode, Set<Long>> lNodesMap = new HashMap<MNode, Set<Long>>();
		for (Node n : pd.getNodes()) {
			MNode node = model.findNode(n.getId());

			Set<Long> aSet = new HashSet<Long>();
			for (CPMNode one : n.getArrivingNodes())
				aSet.add(((Node) one).getId());
			aNodesMap.put(node, aSet);

			Set<Long> lSet = new HashSet<Long>();
			for (CPMNode one : n.getLeavingNodes())
				lSet.add(((Node) one).getId());
			lNodesMap.put(node, lSet);
		}

		model.setArrivingNodesIdMap(aNodesMap);
		model.setLeavingNodesIdMap(lNodesMap);

		return model;
	}

	private static MNode convertToMNode(Node n) {
		MNode node = new MNode();
		node.setId(n.getId());
		node.setDuration(n.getDuration());
		return node;
	}

	/**
	 * Copies id, duration and completion. Only MilestoneInstance nodes get the milestone flag and
	 * their date, and that date may be null.
	 */
	private static MNode convertToMNode(NodeInstance ni) {
		MNode node = new MNode();
		node.setId(ni.getId());
		node.setDuration(ni.getDuration());
		node.setCompleted(ni.isCompleted());

		if (ni instanceof MilestoneInstance) {
			MilestoneInstance ms = (MilestoneInstance) ni;
			node.setMilestone(true);
			node.setMilestoneTime(ms.getMilestoneDate());
		}

		return node;
	}

	/**
	 * Scans every leaving node of mn without stopping early and returns false when none matches.
	 * getLeavingNodes throws if mn has no leaving entry.
	 */
	public static boolean belongsToLeavingNodes(Long targetId, MNode mn, Model model) {
		boolean found = false;
		Set<MNode> leavingNodes = model.getLeavingNodes(mn);
		for (MNode one : leavingNodes) {
			if (one.getId() == targetId)
				found = true;
		}
		return found;
	}

	/**
	 * Returns one submodel per consecutive pair of timed nodes, in time order, or null at the
	 * first pair that fails. Fewer than two timed nodes give an empty list. buildOrderedMSList may
	 * instead throw LoomException when a milestone cannot reach the next.
	 */
	public static List<Model> checkMilestonesOrderAndSplitModel(Model model) {
		List<Model> submodels = new ArrayList<Model>();

		List<MNode> milestonesAsc = buildOrderedMSList(model);
		for (int i = 0; i < milestonesAsc.size() - 1; i++) {
			MNode curMS = milestonesAsc.get(i);
			MNode nextMS = milestonesAsc.get(i + 1);

			// Times must rise strictly, so two milestones with equal times make the method return
			// null.
			if (curMS.getMilestoneTime().before(nextMS.getMilestoneTime())) {

				// Depth-first expansion from curMS into a tree of paths. A branch stops when it
				// reaches nextMS, which is then kept as a leaf; otherwise it continues through
				// every leaving node. Branches that end without reaching nextMS are not listed.
				// Each tree node is a separate entry, so a node reached along two paths appears
				// twice.
				List<TreeNode<MNode>> nextMSLeavesList = new ArrayList<TreeNode<MNode>>();
				TreeNode<MNode> root = new TreeNode<MNode>(curMS);

				Stack<TreeNode<MNode>> stack = new Stack<TreeNode<MNode>>();
				stack.push(root);

				while (!stack.isEmpty()) {
					TreeNode<MNode> pop = stack.pop();
					if (pop.getData().getMilestoneTime() == null || !pop.getData().equals(nextMS)) {

						for (MNode one : model.getLeavingNodes(pop.getData())) {
							TreeNode<MNode> child = pop.addChild(one);
							stack.push(child);
						}
					} else {
						nextMSLeavesList.add(pop);
					}
				}

				// No leaf means that no path leads from curMS to nextMS.
				if (nextMSLeavesList.size() > 0) {
					try {
						submodels.add(assembleSubmodel(curMS, nextMSLeavesList));
					} catch (CloneNotSupportedException e) {
						System.out.println(String.format("Failed to assemble submodel with start from node[%s]", curMS.getId()));
						return null;
					}

				} else {
					System.out.println(String.format("Milestenes [%s] and [%s] are not in sequence", curMS.getId(), nextMS.getId()));
					return null;
				}

			} else {
				System.out.println(String.format("Milestenes [%s] and [%s] are not properly ordered", curMS.getId(), nextMS.getId()));
				return null;
			}
		}

		return submodels;

	}

	/**
	 * Each leaf is walked up to the root, and every parent-child step becomes an edge between
	 * clones of the two nodes. curMS starts with an empty arriving set. nextMS, which every leaf
	 * holds, starts with an empty leaving set and is the only end node. Example: paths
	 * curMS-X-nextMS and curMS-Y-nextMS give edges from curMS to X and Y and from X and Y to
	 * nextMS. Duration and milestones are not set.
	 */
	private static Model assembleSubmodel(MNode curMS, List<TreeNode<MNode>> nextMSLeavesList) throws CloneNotSupportedException {
		Model sub = new Model();

		Set<MNode> nodesSet = new HashSet<MNode>();
		Map<MNode, Set<Long>> arrivingNodesIdMap = new HashMap<MNode, Set<Long>>();
		arrivingNodesIdMap.put(curMS, new HashSet<Long>());
		Map<MNode, Set<Long>> leavingNodesIdMap = new HashMap<MNode, Set<Long>>();
		leavingNodesIdMap.put(nextMSLeavesList.get(0).getData(), new HashSet<Long>());

		sub.setStartNode((MNode) curMS.clone());

		Set<Long> endSet = new HashSet<Long>();
		endSet.add(nextMSLeavesList.get(0).getData().getId());
		sub.setEndNodesIdSet(endSet);

		for (TreeNode<MNode> end : nextMSLeavesList) {
			TreeNode<MNode> node = end;
			while (node.getParent() != null) {
				MNode to = (MNode) node.getData().clone();
				MNode from = (MNode) node.getParent().getData().clone();
				nodesSet.add(to);
				nodesSet.add(from);
				// Each set is fetched or created and then put back, so neighbour ids merge under a
				// key the map already holds.
				Set<Long> inSet = arrivingNodesIdMap.get(to);
				if (inSet == null)
					inSet = new HashSet<Long>();
				inSet.add(from.getId());
				arrivingNodesIdMap.put(to, inSet);
				Set<Long> outSet = leavingNodesIdMap.get(from);
				if (outSet == null)
					outSet = new HashSet<Long>();
				outSet.add(to.getId());
				leavingNodesIdMap.put(from, outSet);

				node = node.getParent();
			}

		}

		sub.setNodesSet(nodesSet);
		sub.setArrivingNodesIdMap(arrivingNodesIdMap);
		sub.setLeavingNodesIdMap(leavingNodesIdMap);

		return sub;
	}

	/**
	 * Collects every node that has a milestone time, not just the ids in the milestone set, so a
	 * start node given a time by the converters is included. It sorts them ascending and checks
	 * that each can reach the next.
	 */
	private static List<MNode> buildOrderedMSList(Model model) {
		List<MNode> list = new ArrayList<MNode>();

		for (MNode one : model.getNodes()) {
			if (one.getMilestoneTime() != null)
				list.add(one);
		}

		Collections.sort(list, new Comparator<MNode>() {
			@Override
			public int compare(MNode o1, MNode o2) {
				return o1.getMilestoneTime().compareTo(o2.getMilestoneTime());
			}
		});

		// Timings are printed to standard output for each pair and in total.
		long startTS = System.currentTimeMillis();
		System.out.println("TSMS");

		// For each pair, a depth-first search from the earlier milestone stops at the later one,
		// when the stack empties, or once more expansions than the model's node count have been
		// made. Example: with 4 nodes it expands at most 5 nodes, as curDepth runs from 0 through
		// 4. If the last node popped is not the later milestone, LoomException is thrown.
		for (int i = 0; i < list.size() - 1; i++) {
			long startTSi = System.currentTimeMillis();
			MNode curMS = list.get(i);
			MNode nextMS = list.get(i + 1);

			int depth = model.getNodes().size();

			Stack<MNode> stack = new Stack<MNode>();
			stack.push(curMS);

			boolean flag = true;
			int curDepth = 0;

			MNode pop = null;
			// The walk also stops when the stack empties before the cap is reached.
			while (flag && !stack.isEmpty()) {
				pop = stack.pop();

				if (!pop.equals(nextMS) && curDepth <= depth) {
					for (MNode child : model.getLeavingNodes(pop))
						stack.push(child);

					curDepth++;
				} else {
					flag = false;
				}
			}

			if (!pop.equals(nextMS))
				throw new LoomException("msgMilestonesSequenceError");

			System.out.println("TSMS" + i + ": " + (System.currentTimeMillis() - startTSi));
		}
		System.out.println("TSMSX: " + (System.currentTimeMillis() - startTS));

		return list;
	}

	/**
	 * Writes a new text file named by the current time in milliseconds. It lists the nodes by
	 * ascending id with their arriving nodes, then a blank line, then the same nodes with their
	 * leaving nodes. If the file cannot be opened, only a stack trace is printed.
	 */
	public static void printModel(Model model) {
		try {
			PrintWriter pw = new PrintWriter(new File("c:\\" + System.currentTimeMillis() + ".txt"));

			List<MNode> list = new ArrayList<MNode>();
			list.addAll(model.getNodes());

			Collections.sort(list, new Comparator<MNode>() {
				@Override
				public int compare(MNode o1, MNode o2) {
					int res = 0;
					if (o1.getId() > o2.getId())
						res = 1;
					else
						res = -1;

					return res;
				}
			});

			for (MNode one : list) {
				pw.println(one + " - " + model.getArrivingNodes(one));
			}

			pw.println();
			for (MNode one : list) {
				pw.println(one + " - " + model.getLeavingNodes(one));
			}

			pw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
