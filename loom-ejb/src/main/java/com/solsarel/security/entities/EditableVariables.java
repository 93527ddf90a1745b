package com.solsarel.security.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A process variable that may be edited in a context (simple class name and id of a node or swimlane).
 */
@Entity
@Table(name = "LOOM_EDITABLEVARIABLES")
@XmlRootElement
public class EditableVariables extends BasicEntityImpl {

	private static final long serialVersionUID = 1879650427793616306L;

	/**
	 * Together with contextId, this names the node or swimlane the variables belong to. The
	 * variables themselves are kept as one string.
	 */
	private String contextName;
	private Long contextId;
	private String variables;

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public Long getContextId() {
		return contextId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}
}
