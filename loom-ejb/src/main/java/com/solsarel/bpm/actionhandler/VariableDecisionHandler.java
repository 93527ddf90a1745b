/*
 * Chooses a decision node's leaving transition from a process variable whose value names the
 * transition, falling back to a configured default.
 */
package com.solsarel.bpm.actionhandler;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.DecisionHandler;

public class VariableDecisionHandler implements DecisionHandler {

	private static final long serialVersionUID = -1843091861707042919L;

	private String variableName;
    private String processVariable;
    private String defaultTransition;


	public VariableDecisionHandler() {
		super();
	}
	
	@Override
	public String decide(ExecutionContext executionContext) throws Exception {
		// deciding transition is stored in variable
        String strDecidingVariable = getDecidingVariable();
		String strVariableValue = null;
        // With no name configured, or the variable unset, the value stays null and null is used as
        // the transition name below.
        if (strDecidingVariable != null){
            Object processVariable = executionContext.getVariable(strDecidingVariable);
            if(processVariable!=null){
                // Non-string values go through toString, so an Integer 2 selects a transition
                // named 2.
                strVariableValue = String.valueOf(executionContext.getVariable(strDecidingVariable));
            }            
        }

		// decide outgoing transitions upon value of variable
		if (executionContext.getNode().getLeavingTransition(strVariableValue)!=null){
			return strVariableValue;
		}
		// use default transition
		else if (getDefaultTransition()!=null){
			return getDefaultTransition();
		}
		else{
			return strVariableValue;
		}
	}

    /**
     * processVariable is only consulted when variableName is null.
     */
    public final String getDecidingVariable(){
        // try variableName first
		if (variableName!=null){
			return getVariableName();
		}
		// now try processVariable
        return getProcessVariable();
    }

    public final String getVariableName() {
		return this.variableName;
	}

	public final void setVariableName(String variableName) {
		this.variableName = variableName;
	}

    public String getProcessVariable() {
        return processVariable;
    }

    public void setProcessVariable(String processVariable) {
        this.processVariable = processVariable;
    }

    public String getDefaultTransition() {
        return defaultTransition;
    }

    public void setDefaultTransition(String defaultTransition) {
        this.defaultTransition = defaultTransition;
    }
}
