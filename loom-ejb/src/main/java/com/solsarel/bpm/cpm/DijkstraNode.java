/*
 * Mutable vertex of the graph DijkstraHelper builds: it carries the process node's id and
 * duration, links to neighbour nodes, and the traversal state that doDijkstra reads and rewrites.
 */
package com.solsarel.bpm.cpm;

import java.util.List;

public class DijkstraNode {

  private int duration;
  /**
   * Starts false; doDijkstra sets it once a node's successors are processed and clears it again
   * when the node's mark is raised.
   */
  private boolean visited;
  /**
   * DijkstraHelper sets -1 for every node except the start, which gets its own duration;
   * doDijkstra only ever raises it.
   */
  private int mark;
  private List<DijkstraNode> leavingNodes;
  private List<DijkstraNode> arrivingNodes;
  private long realNodeId;
  /**
   * Node whose mark last raised this one, so following these links leads back toward the start;
   * stays null for the start and for nodes never raised.
   */
  private DijkstraNode previousInCP;

  private int numFAZ;
  private int numFEZ;
  /**
   * Copied from the process node only when the net is built from a process instance.
   */
  private boolean completed;

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public boolean isVisited() {
    return visited;
  }

  public void setVisited(boolean visited) {
    this.visited = visited;
  }

  public int getMark() {
    return mark;
  }

  public void setMark(int mark) {
    this.mark = mark;
  }

  public List<DijkstraNode> getLeavingNodes() {
    return leavingNodes;
  }

  public void setLeavingNodes(List<DijkstraNode> leavingNodes) {
    this.leavingNodes = leavingNodes;
  }

  public long getRealNodeId() {
    return realNodeId;
  }

  public void setRealNodeId(long realNodeId) {
    this.realNodeId = realNodeId;
  }

  public DijkstraNode getPreviousInCP() {
    return previousInCP;
  }

  public void setPreviousInCP(DijkstraNode previousInCP) {
    this.previousInCP = previousInCP;
  }

  public List<DijkstraNode> getArrivingNodes() {
    return arrivingNodes;
  }

  public void setArrivingNodes(List<DijkstraNode> arrivingNodes) {
    this.arrivingNodes = arrivingNodes;
  }

  public int getNumFAZ() {
    return numFAZ;
  }

  public void setNumFAZ(int numFAZ) {
    this.numFAZ = numFAZ;
  }

  public int getNumFEZ() {
    return numFEZ;
  }

  public void setNumFEZ(int numFEZ) {
    this.numFEZ = numFEZ;
  }

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

}
