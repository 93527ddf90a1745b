/*
 * Working node of the longest-path search, linked back to its MNode by realNodeId. DHelper sets
 * duration, mark and leaving nodes, then doDijkstra updates mark, visited and previousInCP. With
 * no equals or hashCode override, sets and lists compare DNodes by identity.
 */
package com.solsarel.bpm.newcpm;

import java.util.List;

public class DNode {
    private int duration;                  // intrinsic duration
    private boolean visited;               // in Dijkstra process
    /**
     * Longest accumulated duration from the start up to and including this node; -1 until reached,
     * and the start's own duration for the start node.
     */
    private int mark;                      // in Dijkstra process
    private List<DNode> leavingNodes;         // source to destination

    /*
     * Reverse architecture
     */
    private List<DNode> arrivingNodes;        // destination to source
    
	/**
	 * Id of the MNode this node mirrors, used to map the search result back onto the model.
	 */
	private long realNodeId;               

	/**
	 * Predecessor that produced the current mark; following these links from an end node back to
	 * the start gives the critical path, and it stays null for the start.
	 */
	private DNode previousInCP;
	
    /*
     * Convenience for CPM
     */
	private int numFAZ;                    // EAZ - earliest arriving zone
	private int numFEZ;                    // EEZ = EAZ + duration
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
    public List<DNode> getLeavingNodes() {
        return leavingNodes;
    }
    public void setLeavingNodes(List<DNode> leavingNodes) {
        this.leavingNodes = leavingNodes;
    }
	public long getRealNodeId() {
		return realNodeId;
	}
	public void setRealNodeId(long realNodeId) {
		this.realNodeId = realNodeId;
	}
	public DNode getPreviousInCP() {
		return previousInCP;
	}
	public void setPreviousInCP(DNode previousInCP) {
		this.previousInCP = previousInCP;
	}
	public List<DNode> getArrivingNodes() {
		return arrivingNodes;
	}
	public void setArrivingNodes(List<DNode> arrivingNodes) {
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
