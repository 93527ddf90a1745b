/*
 * Contract for a whole process graph: its start node, end nodes and all nodes, with a settable
 * overall duration and loop flag.
 */
package com.solsarel.bpm.cpm;

import java.util.List;

public interface CPMProcess {
	public int getDuration();

	public void setDuration(int val);

	public String getName();

	public boolean isLoop();

	public void setLoop(boolean val);

	public CPMNode getStartNode();

	public List<CPMNode> getEndNodes();

	public List<CPMNode> getAllNodes();
}
