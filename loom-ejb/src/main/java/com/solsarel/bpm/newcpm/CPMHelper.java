package com.solsarel.bpm.newcpm;

import com.solsarel.util.calendar.BusinessCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Critical path method: FAZ/FEZ are the earliest start and finish, SAZ/SEZ the latest start and
 * finish.
 */
public class CPMHelper {

	private static final Log logger = LogFactory.getLog(CPMHelper.class);

	public static void calculateEarliestAndLatestTimes(Model model) {

		// Nodes that are completed keep their times; all others are reset to 0 before the passes
		// run.
		resetTimes(model);

		calculateForwardChain(model);

		calculateBackwardChain(model);

	}

	private static void resetTimes(Model model) {
		for (MNode one : model.getNodes()) {
			if (!one.isCompleted()) {
				one.setNumFAZ(0);
				one.setNumFEZ(0);

				one.setNumSAZ(0);
				one.setNumSEZ(0);
			}
		}
	}

	private static void calculateForwardChain(Model model) {
		Queue<MNode> queue = new ConcurrentLinkedQueue<MNode>();
		logger.info("Calculating FAZ & FEZ");
		MNode start = model.getStartNode();
		/*
		 * Set start to 0
		 */
		if (!start.isCompleted()) {
			start.setNumFAZ(0);
			start.setNumFEZ(start.getDuration());
		}
		queue.add(start);
		/*
		 * forward calculate
		 */
		while (!queue.isEmpty() && queue.size() < model.getNodes().size()) {
			logger.debug("Queue size: " + queue.size());
			MNode current = queue.poll();
			if (model.getLeavingNodes(current).size() > 0) {
				for (MNode one : model.getLeavingNodes(current)) {
					int tempFAZ = calculateFAZ(one, model);
					// Nodes are only updated when the FAZ grows or is 0, so nodes already settled
					// are not queued again.
					if (!(one.getNumFAZ() < tempFAZ || tempFAZ == 0)) {
						continue;
					}
					// Set tempt FAZ
					if (!one.isCompleted()) {
						one.setNumFAZ(tempFAZ);
						one.setNumFEZ(BusinessCalendar.accumulateTimeNumbers(tempFAZ, one.getDuration()));
					}
					queue.add(one);
				}
			}
		}
		logger.info("Finished calculating FAZ & FEZ");
	}

	private static void calculateBackwardChain(Model model) {

		MNode start = model.getStartNode();

		Set<MNode> endNodes = model.getEndNodes();
		Stack<MNode> stack = new Stack<MNode>();
		logger.info("Calculating SAZ & SEZ");
		for (MNode one : endNodes)
			stack.push(one);

		while (!stack.isEmpty()) {
			logger.debug("Stack size: " + stack.size());
			MNode current = stack.pop();
			// The start node is never given an SAZ or SEZ by this pass.
			if ((current == start) || current.isCompleted())
				continue;
			boolean enqueue = false;
			if (endNodes.contains(current)) {
				// End nodes get SEZ = FEZ, so they have no slack.
				current.setNumSEZ(current.getNumFEZ());
				enqueue = true;
			} else {
				/*
				 * Calculate SEZ as the minimum of each following node's SAZ
				 */
				int sez = calculateSEZ(current, model);
				// A non-positive SEZ means the nodes after this one are not yet set; this node is
				// skipped and only revisited if it is pushed again.
				if (sez <= 0) {
					enqueue = false;
				} else {
					// Set current SEZ
					current.setNumSEZ(sez);
					enqueue = true;
				}
			}
			if (enqueue) {
				/*
				 * Calculate SAZ
				 */
				current.setNumSAZ(BusinessCalendar.accumulateTimeNumbers(current.getNumSEZ(), -1 * current.getDuration()));
				for (MNode one : model.getArrivingNodes(current)) {
					// Only predecessors whose SEZ is still 0 are pushed, which keeps already-set
					// nodes from being processed twice.
					if (one.getNumSEZ() == 0)
						stack.push(one);
				}
			}
		}
		logger.info("Finished calculating SAZ & SEZ");
	}

	/**
	 * FAZ is the maximum of all arriving-nodes' FEZ
	 * 
	 * @param node
	 * @param model
	 * @return
	 */
	private static int calculateFAZ(MNode node, Model model) {
		// With no arriving nodes the FAZ stays 0.
		int faz = 0; // MIN_TIME
		for (MNode one : model.getArrivingNodes(node)) {

			faz = Math.max(faz, one.getNumFEZ());
		}
		return faz;
	}

	/**
	 * SEZ is the minimum of all leaving-nodes' SAZ
	 * 
	 * @param node
	 * @param model
	 * @return
	 */
	private static int calculateSEZ(MNode node, Model model) {
		// With no leaving nodes this returns Integer.MAX_VALUE.
		int sez = Integer.MAX_VALUE; // MAX_TIME
		for (MNode one : model.getLeavingNodes(node)) {

			sez = Math.min(sez, one.getNumSAZ());
		}
		return sez;
	}

	public static void markCriticalPath(Model model) {
		logger.info("Calculating critical path.");
		DNet dijkstraNet = DHelper.convertToDijkstraNet(model);

		DHelper.doDijkstra(dijkstraNet);

		List<DNode> dijkstraNodes = new ArrayList<DNode>();
		/*
		 * Find end nodes in Dijkstra net -- DON'T USE SET!
		 */
		for (MNode mn : model.getEndNodes()) {
			DNode dn = DHelper.getByRealNodeId(dijkstraNet, mn.getId());
			if (dn != null)
				dijkstraNodes.add(dn);
		}

		/*
		 * Find the one endnode with the highest duration
		 */
		DNode end = dijkstraNodes.get(0);
		for (DNode one : dijkstraNodes) {
			if (one.getMark() > end.getMark()) {
				end = one;
			}
		}

		/*
		 * For convenience set total duration to the marked value
		 */
		model.setDuration(end.getMark());

		/*
		 * Create map of arrangement for getting MNode objects by ID
		 */
		Map<Long, MNode> map = new HashMap<Long, MNode>();
		for (MNode one : model.getNodes()) {
			/*
			 * Reset critical flag
			 */
			one.setCritical(false);
			map.put(one.getId(), one);
		}

		/*
		 * Find the critical path by Dijkstra result
		 */
		while (end != dijkstraNet.getStart()) {
			// Null if the Dijkstra node has no model node with that id.
			MNode cpmNode = map.get(end.getRealNodeId());

			cpmNode.setCritical(true);

			end = end.getPreviousInCP();
		}
		logger.info("Calculating critical path done.");
	}
}
