/*
 * JPA entity for the LOOM_ABSENCE_RULE table that ties three many-to-one references together: an
 * owning User, a representative User and a jBPM ProcessDefinition. Every reference is marshalled
 * to XML through Entity2StringXMLAdapter rather than as a nested object, so XML output of a rule
 * carries only the adapter's form of each related entity.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jbpm.graph.def.ProcessDefinition;

@Entity
@XmlRootElement
@Table(name = "LOOM_ABSENCE_RULE")
public class AbsenceRule extends BasicEntityImpl {

	private static final long serialVersionUID = -5090295282214787849L;

	private User ruleOwner;

	private User representative;

	private ProcessDefinition processDefinition;

	@ManyToOne
	@XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
	public User getRuleOwner() {
		return ruleOwner;
	}

	public void setRuleOwner(User ruleOwner) {
		this.ruleOwner = ruleOwner;
	}

	@ManyToOne
	@XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
	public User getRepresentative() {
		return representative;
	}

	public void setRepresentative(User representative) {
		this.representative = representative;
	}

	/**
	 * The target is the jBPM ProcessDefinition entity, so it must be mapped in the same
	 * persistence unit as this rule for the association to resolve.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}
	
}
