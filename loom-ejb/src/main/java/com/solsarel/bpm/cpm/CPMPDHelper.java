package com.solsarel.bpm.cpm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Critical-path marking and loop detection for process definitions.
 */
public class CPMPDHelper {
    private static final Log logger = LogFactory.getLog(CPMPDHelper.class);

    /**
     * mark the critical path within the process definition
     * @param processDefinition
     */
    public static void markCriticalPath(ProcessDefinition processDefinition) {
        logger.info("Calculating CP for PD...");
        // convert the process definition to dijkstra net
        DijkstraNet dijkstraNet = DijkstraHelper.convertToDijkstraNet(processDefinition);
        // do Dijkstra
        DijkstraHelper.doDijkstra(dijkstraNet);
        // get all end nodes from the PD, map it to the dijkstra nodes
        List<CPMNode> endNodes = processDefinition.getEndNodes();
        List<DijkstraNode> dijkstraNodes = new ArrayList<DijkstraNode>();
        for (CPMNode one : endNodes) {
            Node node = (Node) one;
            DijkstraNode dn = DijkstraHelper.getByRealNodeId(dijkstraNet, node.getId());
            if (dn != null) {
                dijkstraNodes.add(dn);
            }
        }
        // get the longest one from these end nodes
        DijkstraNode end = dijkstraNodes.get(0);
        for (DijkstraNode one : dijkstraNodes) {
            if (one.getMark() > end.getMark()) {
                end = one;
            }
        }
        // put this mark in Duration for the LPD
        processDefinition.setDuration(end.getMark());
        // build a map contains all real basic nodes
        List<CPMNode> allNodes = processDefinition.getAllNodes();
        Map<Long, CPMNode> map = new HashMap<Long, CPMNode>();
        for (CPMNode one : allNodes) {
            // Clear every flag first so that nodes from an earlier path do not stay critical.
            one.setCritical(false);
            Node node = (Node) one;
            map.put(node.getId(), one);
        }
        // go back to start node and mark the critical path nodes
        while (end != dijkstraNet.getStart()) {
            // A null result here means the Dijkstra node has no matching real node, and the next
            // line throws.
            CPMNode cpmNode = map.get(end.getRealNodeId());
            cpmNode.setCritical(true);
            end = end.getPreviousInCP();
        }
        logger.info("Calculating CP for PD finished");
    }

    /**
     * Returns true if any node can reach a node already on the current path from the start node.
     */
    public static boolean detectLoop(ProcessDefinition processDefinition) {
        CPMNode startNode = processDefinition.getStartNode();
        Stack<CPMNode> stack = new Stack<CPMNode>();
        stack.push(startNode);
        boolean foundLoop = goDeep(stack);
        return foundLoop;
    }

    /**
     * Depth-first search with the stack as the current path; the top is always popped before
     * returning, so the caller's path stays intact.
     */
    private static boolean goDeep(Stack<CPMNode> stack) {
        boolean foundLoop = false;
        CPMNode top = stack.peek();
        Iterator<CPMNode> iter = top.getLeavingNodes().iterator();
        while (!foundLoop && iter.hasNext()) {
            CPMNode child = iter.next();
            if (stack.contains(child)) {
                foundLoop = true;
            } else {
                stack.push(child);
                foundLoop = goDeep(stack);
            }
        }
        stack.pop();
        return foundLoop;
    }

}
