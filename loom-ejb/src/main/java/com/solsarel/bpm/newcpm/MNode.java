/*
 * Node of the process model used for critical-path scheduling: CPMHelper fills its earliest times
 * (FAZ, FEZ) forward and its latest times (SAZ, SEZ) backward, and markCriticalPath sets its
 * critical flag. Nodes are identified by id alone for hashing and equality, so sets and maps of
 * MNodes treat two objects with the same id as one.
 */
package com.solsarel.bpm.newcpm;

import java.util.Calendar;

public class MNode{
    private long id;
    private int duration;                  // intrinsic duration
	/**
	 * Earliest start, 0 for the start node; CPMHelper takes it as the largest FEZ among arriving
	 * nodes.
	 */
	private int numFAZ;                    // EAZ - earliest arriving zone
	private int numFEZ;                    // EEZ = EAZ + duration
	
    /**
     * CPMHelper derives it from SEZ by accumulating the negated duration; e.g. SEZ 10 and duration
     * 4 give SAZ 6 when accumulation is a plain sum.
     */
    private int numSAZ;                    // SAZ - latest arriving zone
    private int numSEZ;                    // SEZ = SAZ + duration
 
    /**
     * Completed nodes are skipped by CPMHelper's reset and time updates, so their earlier times
     * are kept.
     */
    private boolean completed;
    /**
     * Reset to false on every node and then set along the longest path found by markCriticalPath.
     */
    private boolean critical;
    private boolean onPositivePath;
    
    private boolean milestone;
    private Calendar milestoneTime;
    
    private String name;
    
    /**
     * If true then the process should be ended
     */
    private boolean endStateMilestone;
   
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
	public int getDuration() {
		return duration;
	}
	public void setDuration(int numDuration) {
		this.duration = numDuration;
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
	public int getNumSAZ() {
		return numSAZ;
	}
	public void setNumSAZ(int numSAZ) {
		this.numSAZ = numSAZ;
	}
	public int getNumSEZ() {
		return numSEZ;
	}
	public void setNumSEZ(int numSEZ) {
		this.numSEZ = numSEZ;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies every field into a new instance rather than calling super.clone; milestoneTime
		// refers to the same Calendar object, not a copy.
		MNode clone = new MNode();
		clone.setId(id);
		clone.setDuration(duration);
		clone.setNumFAZ(numFAZ);
		clone.setNumFEZ(numFEZ);
		clone.setNumSAZ(numSAZ);
		clone.setNumSEZ(numSEZ);
		
		clone.setCompleted(completed);
		clone.setCritical(critical);
		clone.setOnPositivePath(onPositivePath);
		
		clone.setMilestone(milestone);
		clone.setMilestoneTime(milestoneTime);
		clone.setName(name);
		
		clone.setEndStateMilestone(endStateMilestone);
		
		return clone;
	}
	
	@Override
	public int hashCode() {
		// Narrowing to int drops the high 32 bits of id, so ids differing only there share a hash
		// bucket while equals still tells them apart.
		return (int) id;
	}
	@Override
	public boolean equals(Object obj) {
		return ((MNode) obj).getId() == id;
	}
	
	@Override
	public String toString() {
		// This short "ID:n" form is what MArc.toString prints for each end.
		return "ID:" + id;
	}
	
	/**
	 * For debugging purposes only!
	 * @return name and id of the node
	 */
	@Deprecated
	public String toExtString() {
		return name + " (" + id + ")";
	}
	public boolean isCompleted() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public boolean isCritical() {
		return critical;
	}
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
	public boolean isOnPositivePath() {
		return onPositivePath;
	}
	public void setOnPositivePath(boolean onPositivePath) {
		this.onPositivePath = onPositivePath;
	}
	
	public boolean isMilestone() {
		return milestone;
	}
	public void setMilestone(boolean milestone) {
		this.milestone = milestone;
	}
	public Calendar getMilestoneTime() {
		return milestoneTime;
	}
	public void setMilestoneTime(Calendar milestoneTime) {
		this.milestoneTime = milestoneTime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isEndStateMilestone() {
		return endStateMilestone;
	}
	public void setEndStateMilestone(boolean endStateMilestone) {
		this.endStateMilestone = endStateMilestone;
	}
}
