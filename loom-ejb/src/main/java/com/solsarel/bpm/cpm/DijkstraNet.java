/*
 * Holds the start node and the full node set of a graph built by DijkstraHelper, and hands out a
 * copy of that set for traversal.
 */
package com.solsarel.bpm.cpm;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DijkstraNet {

  private DijkstraNode start;
  private Set<DijkstraNode> dijkstraNodes = new HashSet<DijkstraNode>();

  public DijkstraNode getStart() {
    return start;
  }

  public void setStart(DijkstraNode start) {
    this.start = start;
  }

  public Set<DijkstraNode> getDijkstraNodes() {
    return dijkstraNodes;
  }

  public void setDijkstraNodes(Set<DijkstraNode> dijkstraNodes) {
    this.dijkstraNodes = dijkstraNodes;
  }

  /**
   * The copy is a separate HashSet, so adding or removing members leaves dijkstraNodes alone, but
   * it holds the same node objects.
   */
  public Set<DijkstraNode> cloneDijkstraSet() {

    Set<DijkstraNode> copy = new HashSet<DijkstraNode>();

    DijkstraNode temp;

    Iterator<DijkstraNode> iter = dijkstraNodes.iterator();
    while (iter.hasNext()) {
      temp = iter.next();
      copy.add(temp);
    }
    return copy;
  }

}
