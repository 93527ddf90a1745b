package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.entities.User;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

/**
 * This class is used to assign the user, which started the process, to a swimlane of the process.</br>
 * 
 * The property mandatoryFields must be set in the process to work correctly.</br>
 * 
 * This property should contain the swimlane, which the user should assigned to.
 * 
 * 
 */
public class AssignStarterToSwimlaneHandler implements ActionHandler {

	private static final long serialVersionUID = -8666398601282917901L;
	private String mandatoryFields;	
	
	@Override
	public void execute(ExecutionContext ec) throws Exception {
		// Without a configured swimlane name the handler does nothing.
		if(mandatoryFields==null){
			return;
		}
		User starter = ec.getProcessInstance().getCreationUser();
		// mandatoryFields holds the swimlane name, not a field list.
		SwimlaneInstance swimlaneInstance = ec.getTaskMgmtInstance().getSwimlaneInstance(mandatoryFields);
		try{
		swimlaneInstance.setActor(starter);
		}catch(Exception e){
			throw new GenericException("msgAssignStarterToSwimlaneException");
		}
	}

	public String getMandatoryFields() {
		return mandatoryFields;
	}

	public void setMandatoryFields(String mandatoryFields) {
		this.mandatoryFields = mandatoryFields;
	}
}
