/*
 * picks the way out of a decision node at run time through a handler class held in a Delegation.
 * The setters build that delegation on demand, and execute instantiates the handler, maps the name
 * it returns to a leaving transition and leaves over it.
 */
package org.jbpm.graph.node;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;

/**
 * leaves over the transition its DecisionHandler names; without a handler, or when the
 * handler names none, over the default transition.
 */
@Entity
@DiscriminatorValue("D")
public class Decision extends Node {

	private static final long serialVersionUID = 1L;

	private Delegation decisionDelegation;

	public Decision() {
	}

	public Decision(String name) {
		super(name);
	}

	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "DECISIONDELEGATION_")
	@XmlTransient
	public Delegation getDecisionDelegation() {
		return decisionDelegation;
	}

	public void setDecisionDelegation(Delegation decisionDelegation) {
		this.decisionDelegation = decisionDelegation;
	}

	/**
	 * the first call creates the delegation and links it to the process definition the node has at
	 * that moment; later calls change only the class name.
	 */
	public void setDecisionClassName(String className) {
		if (decisionDelegation == null) {
			decisionDelegation = new Delegation(className);
			decisionDelegation.setProcessDefinition(getProcessDefinition());
		} else {
			decisionDelegation.setClassName(className);
		}
	}

	public void setDecisionConfiguration(String configuration) {
		if (decisionDelegation == null) {
			decisionDelegation = new Delegation();
			decisionDelegation.setProcessDefinition(getProcessDefinition());
		}
		decisionDelegation.setConfiguration(configuration);
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		Transition transition = null;
		if (decisionDelegation != null && decisionDelegation.getClassName() != null) {
			String transitionName;
			try {
				// instantiate builds a new handler on every execution, configured afresh from the
				// delegation.
				DecisionHandler decisionHandler = (DecisionHandler) decisionDelegation.instantiate();
				transitionName = decisionHandler.decide(executionContext);
			} catch (JbpmException e) {
				throw e;
			} catch (Exception e) {
				throw new JbpmException("decision '" + getName() + "' failed: " + e.getMessage(), e);
			}
			if (transitionName != null) {
				transition = getLeavingTransition(transitionName);
				// a name that matches no leaving transition is an error, not a fall back to the
				// default transition.
				if (transition == null) {
					throw new JbpmException("decision '" + getName() + "' selected non existing transition '" + transitionName + "'");
				}
			}
		}
		if (transition == null) {
			transition = getDefaultLeavingTransition();
		}
		leave(executionContext, transition);
	}
}
