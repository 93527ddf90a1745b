package com.solsarel.graph.entities;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * The entity class for shape node entity.
 * 
 * @see BasicShape
 */
@Entity
@DiscriminatorValue("SHAPENODE")
@XmlRootElement
public class ShapeNode extends BasicShape {

	/**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = -3184608059433517425L;

	/** The node. */
	private Node node;

	/** The IsNodeInstance property. */
	private boolean isNodeInstance;

	/** The duration. */
	private int duration;

	/**
	 * Transient like most flags here; only loopCount and the generated flag survive a reload.
	 */
	private boolean isCritical;

	/** Represents the number of loops associated with the node */
	private long loopCount;

	/**
	 * 0: No notification and escalations 1: Email alerts for team 2: Escalated
	 * to Admin 3: Overdue 4: Approved within SLA 5: Approved after SLA
	 */
	private int escalationStatus;

	/** ProcessInstance for the instantiated node. */
	private ProcessInstance processInstance;

	/** If the node is in active state. */
	private boolean isActive;

	/**
	 * Represents whether the node is generated during taskNode creation or used
	 * by server process
	 */
	private boolean isGenerated;

	private boolean isMileStone;

	/**
	 * Transient, so milestone marking must be recomputed each time the shape is loaded.
	 */
	@Transient
	public boolean isMileStone() {
		return isMileStone;
	}

	public void setMileStone(boolean isMileStone) {
		this.isMileStone = isMileStone;
	}

	/**
	 * Mapped to generated_ explicitly; renaming the column breaks existing rows in LOOM_GRAPH.
	 */
	@Column(name = "generated_")
	public boolean isGenerated() {
		return isGenerated;
	}

	public void setGenerated(boolean isGenerated) {
		this.isGenerated = isGenerated;
	}

	/**
	 * Gets the node.
	 * 
	 * @return the node
	 */
	@OneToOne
	public Node getNode() {
		// One to one with the jBPM node, the same reference the graphentity.by.node query filters
		// on.
		return node;
	}

	/**
	 * Sets the node.
	 * 
	 * @param nodeGot
	 *            the new node
	 */
	public void setNode(Node nodeGot) {
		node = nodeGot;
	}

	/**
	 * Checks if is critical.
	 * 
	 * @return the isCritical
	 */
	@Transient
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Sets the critical.
	 * 
	 * @param isCriticalGot
	 *            the isCritical to set
	 */
	public void setCritical(boolean isCriticalGot) {
		isCritical = isCriticalGot;
	}

	/**
	 * @return the escalationStatus
	 */
	@Transient
	public int getEscalationStatus() {
		// Transient, so the 0 to 5 escalation code defaults to 0 (no notification) after reload
		// until set again.
		return escalationStatus;
	}

	/**
	 * @param escalationStatusGot
	 *            the escalationStatus to set
	 */
	public void setEscalationStatus(int escalationStatusGot) {
		escalationStatus = escalationStatusGot;
	}

	/**
	 * Checks if is active.
	 * 
	 * @return the isActive
	 */
	@Transient
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Sets the active.
	 * 
	 * @param isActiveGot
	 *            the isActive to set
	 */
	public void setActive(boolean isActiveGot) {
		isActive = isActiveGot;
	}

	/**
	 * Checks if is nodeinstance.
	 * 
	 * @return the isNodeInstance
	 */
	@Transient
	public boolean isNodeInstance() {
		return isNodeInstance;
	}

	/**
	 * Sets the nodeinstance.
	 * 
	 * @param isNodeInstanceGot
	 *            the isNodeInstance to set
	 */
	public void setNodeInstance(boolean isNodeInstanceGot) {
		isNodeInstance = isNodeInstanceGot;
	}

	/**
	 * Gets the duration.
	 * 
	 * @return the duration
	 */
	@Transient
	public int getDuration() {
		return duration;
	}

	/**
	 * Sets the duration.
	 * 
	 * @param durationGot
	 *            the new duration
	 */
	public void setDuration(int durationGot) {
		duration = durationGot;
	}

	/**
	 * @return the processInstance
	 */
	@Transient
	public ProcessInstance getProcessInstance() {
		// Transient; the process instance is attached per request and is null on a freshly loaded
		// shape.
		return processInstance;
	}

	/**
	 * Sets the processInstance.
	 * 
	 * @param processInstanceGot
	 *            processInstance to be set.
	 */
	public void setProcessInstance(final ProcessInstance processInstanceGot) {
		this.processInstance = processInstanceGot;
	}

	/**
	 * @return the loopCount
	 */
	public long getLoopCount() {
		// Persisted, unlike the neighbouring runtime flags, so the loop count survives a reload.
		return loopCount;
	}

	/**
	 * @param loopCount
	 *            the loopCount to set
	 */
	public void setLoopCount(long loopCount) {
		this.loopCount = loopCount;
	}
}
