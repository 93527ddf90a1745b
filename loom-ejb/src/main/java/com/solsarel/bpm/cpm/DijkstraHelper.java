/*
 * Builds a graph of DijkstraNode copies from process nodes, then marks each node with the largest
 * accumulated duration reachable from the start and records the predecessor that produced that
 * mark. A caller first runs one of the two convertToDijkstraNet methods, which give every node the
 * mark -1 and the start node its own duration. It then passes the net to doDijkstra, which updates
 * those same node objects in place. getByRealNodeId afterwards finds a node by the id of the
 * process node it was built from.
 */
package com.solsarel.bpm.cpm;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

public class DijkstraHelper {

  private final static Log logger = LogFactory.getLog(DijkstraHelper.class);

  /**
   * Works in two passes over allNodes: the first creates one DijkstraNode per node keyed by its
   * id, and the second wires the leaving and arriving lists, since a neighbour can only be looked
   * up once every node exists. Each CPMNode is cast to NodeInstance, and neighbours are resolved
   * through the id map, so a neighbour not in allNodes becomes a null list entry.
   */
  public static DijkstraNet convertToDijkstraNet(ProcessInstance processInstance, List<CPMNode> allNodes) {

    logger.debug("Start Dijkstra net");

    Map<Long, DijkstraNode> nodesMap = new HashMap<Long, DijkstraNode>();

    Set<DijkstraNode> set = new HashSet<DijkstraNode>();

    // create DijkstraNodes and fill map
    for (CPMNode realNode : allNodes) {

      NodeInstance nodeInstance = (NodeInstance) realNode;

      DijkstraNode dn = new DijkstraNode();

      dn.setDuration(nodeInstance.getDuration());
      dn.setRealNodeId(nodeInstance.getId());
      dn.setMark(-1);
      dn.setCompleted(realNode.isCompleted());

      nodesMap.put(dn.getRealNodeId(), dn);
      set.add(dn);
    }

    // set neighbours
    for (CPMNode realNode : allNodes) {

      NodeInstance nodeInstance = (NodeInstance) realNode;

      DijkstraNode dijkstraNode = nodesMap.get(nodeInstance.getId());

      List<DijkstraNode> leaving = new ArrayList<DijkstraNode>();
      for (CPMNode one : realNode.getLeavingNodes()) {
        NodeInstance oneInstance = (NodeInstance) one;
        DijkstraNode oneDijkstra = nodesMap.get(oneInstance.getId());
        leaving.add(oneDijkstra);
      }
      dijkstraNode.setLeavingNodes(leaving);

      List<DijkstraNode> arriving = new ArrayList<DijkstraNode>();
      for (CPMNode one : realNode.getArrivingNodes()) {
        NodeInstance oneInstance = (NodeInstance) one;
        DijkstraNode oneDijkstra = nodesMap.get(oneInstance.getId());
        arriving.add(oneDijkstra);
      }
      dijkstraNode.setArrivingNodes(arriving);
    }

    NodeInstance nodeInstance = processInstance.getStartNode();
    DijkstraNode start = nodesMap.get(nodeInstance.getId());
    // With the start seeded by its duration and every other mark at -1, the start is the first
    // node doDijkstra selects.
    start.setMark(start.getDuration());

    DijkstraNet dijkstraNet = new DijkstraNet();
    dijkstraNet.setStart(start);
    dijkstraNet.setDijkstraNodes(set);

    logger.debug("End Dijkstra net");

    return dijkstraNet;

  }

  /**
   * Same two-pass build from the definition's nodes cast to Node, but only leaving lists are set
   * and completed stays false.
   */
  public static DijkstraNet convertToDijkstraNet(ProcessDefinition processDefinition) {

    Map<Long, DijkstraNode> nodesMap = new HashMap<Long, DijkstraNode>();

    Set<DijkstraNode> set = new HashSet<DijkstraNode>();

    // create DijkstraNodes and fill map
    for (CPMNode realNode : processDefinition.getAllNodes()) {

      Node nodeInstance = (Node) realNode;

      DijkstraNode dn = new DijkstraNode();

      dn.setDuration(nodeInstance.getDuration());
      dn.setRealNodeId(nodeInstance.getId());
      dn.setMark(-1);

      nodesMap.put(dn.getRealNodeId(), dn);
      set.add(dn);
    }

    // set neighbours
    for (CPMNode realNode : processDefinition.getAllNodes()) {

      Node node = (Node) realNode;

      DijkstraNode dijkstraNode = nodesMap.get(node.getId());

      List<DijkstraNode> leaving = new ArrayList<DijkstraNode>();
      for (CPMNode one : realNode.getLeavingNodes()) {
        Node oneInstance = (Node) one;
        DijkstraNode oneDijkstra = nodesMap.get(oneInstance.getId());
        leaving.add(oneDijkstra);
      }
      dijkstraNode.setLeavingNodes(leaving);
    }

    Node node = (Node) processDefinition.getStartNode();
    DijkstraNode start = nodesMap.get(node.getId());
    start.setMark(start.getDuration());

    DijkstraNet dijkstraNet = new DijkstraNet();
    dijkstraNet.setStart(start);
    dijkstraNet.setDijkstraNodes(set);

    return dijkstraNet;

  }

  public static void doDijkstra(DijkstraNet dijkstraNet) {

    // The copy is a new set holding the same node objects, so marks, visited flags and
    // predecessors set here land on the net's nodes. Visited starts false by field default; after
    // one run every node is visited, so a second call on the same net returns at once.
    Set<DijkstraNode> set = dijkstraNet.cloneDijkstraSet();

    DijkstraNode current;
    int tempMark;
    // Each pass visits one node, and a node whose mark is raised later is visited again. With an
    // empty set it does nothing.
    while (!isAllVisited(set)) {

      current = getMarkedMax(set);

      if (current.getLeavingNodes() != null) {
        for (DijkstraNode one : current.getLeavingNodes()) {
          // The candidate mark combines the current mark with the successor's duration through the
          // business calendar; a successor's mark is only raised, never lowered, and reopening it
          // lets the higher mark flow on to its own successors.
          tempMark = BusinessCalendar.accumulateTimeNumbers(current.getMark(), one.getDuration());

          if (one.getMark() < tempMark) {
            one.setMark(tempMark);
            one.setPreviousInCP(current);
            one.setVisited(false);
          }
        }
      }
      current.setVisited(true);
    }
  }

  /**
   * Returns the unvisited node with the highest mark, or null when all are visited; because the
   * comparison is strict, ties keep the node met first in HashSet iteration order, which is not
   * fixed. Example: unvisited marks 3, -1 and -1 select the node marked 3.
   */
  private static DijkstraNode getMarkedMax(Set<DijkstraNode> set) {

    Iterator<DijkstraNode> iter = set.iterator();
    DijkstraNode one = null;
    DijkstraNode temp;

    while (iter.hasNext()) {
      temp = iter.next();
      if (temp.isVisited()) {
        continue;
      } else {
        if (one == null) {
          one = temp;
        } else {
          if (temp.getMark() > one.getMark()) {
            one = temp;
          }
        }
      }
    }
    return one;
  }

  /**
   * Stops at the first unvisited node; an empty set counts as all visited.
   */
  private static boolean isAllVisited(Set<DijkstraNode> set) {

    Iterator<DijkstraNode> iter = set.iterator();

    boolean found = false;

    while (iter.hasNext() && !found) {
      DijkstraNode dijkstraNode = iter.next();
      if (!dijkstraNode.isVisited()) {
        found = true;
      }
    }
    return !found;
  }

  /**
   * Linear scan returning the first node with the given real id, or null if none matches.
   */
  public static DijkstraNode getByRealNodeId(DijkstraNet dijkstraNet, long id) {

    Iterator<DijkstraNode> iter = dijkstraNet.getDijkstraNodes().iterator();

    boolean found = false;
    DijkstraNode dijkstraNode = null;
    DijkstraNode result = null;

    while (iter.hasNext() && !found) {
      dijkstraNode = iter.next();
      if (dijkstraNode.getRealNodeId() == id) {
        found = true;
        result = dijkstraNode;
      }
    }
    return result;
  }

}
