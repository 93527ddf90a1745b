/*
 * Directed arc from one MNode to another; toString prints both ends by id, e.g. "(ID:1, ID:2)".
 */
package com.solsarel.bpm.newcpm;

/**
 * Arcs are surrogate for plain process model marking.
 * 
 */
public class MArc {
	
	private MNode from;
	private MNode to;
	
	/**
	 * Leaves both ends null until they are set.
	 */
	public MArc() {
	}

	public MArc(MNode from, MNode to) {
		this.from = from;
		this.to = to;
	}

	public MNode getFrom() {
		return from;
	}

	public void setFrom(MNode from) {
		this.from = from;
	}

	public MNode getTo() {
		return to;
	}

	public void setTo(MNode to) {
		this.to = to;
	}
	
	@Override
	public String toString() {
		return "(" + from + ", " + to + ")";
	}
}
