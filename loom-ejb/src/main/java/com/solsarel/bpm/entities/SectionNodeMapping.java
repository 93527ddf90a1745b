package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Maps a form section to a node of a process definition, with expressions for reading, writing and signaling.
 */

@Entity
@Table(name = "LOOM_SECTION_NODE_MAPPING")
@XmlRootElement
public class SectionNodeMapping extends BasicEntityImpl {

	private static final long serialVersionUID = 3961824490364149533L;

	/**
	 * A free section name matched by text against form sections and section locks.
	 */
	private String section;

	private Node node;

	private String readExpression;

	private String writeExpression;

	private String signalingExpression;

	private ProcessDefinition processDefinition;

	/**
	 * False by default, so a new mapping allows no locking until it is turned on.
	 */
	private boolean lockingActive = false;

	public String getReadExpression() {
		return readExpression;
	}

	public void setReadExpression(String readExpression) {
		this.readExpression = readExpression;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getSignalingExpression() {
		return signalingExpression;
	}

	public void setSignalingExpression(String signalingExpression) {
		this.signalingExpression = signalingExpression;
	}

	public String getWriteExpression() {
		return writeExpression;
	}

	public void setWriteExpression(String writeExpression) {
		this.writeExpression = writeExpression;
	}

	/**
	 * Node and process definition are separate references; the code does not check that the node
	 * belongs to that definition.
	 */
	@ManyToOne
	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Locking of sections makes only sense in task nodes. The flag indicates if a given node can be
	 * used to lock sections or not.
	 */
	public boolean isLockingActive() {
		return lockingActive;
	}

	public void setLockingActive(boolean lockingActive) {
		this.lockingActive = lockingActive;
	}

	@ManyToOne
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

}
