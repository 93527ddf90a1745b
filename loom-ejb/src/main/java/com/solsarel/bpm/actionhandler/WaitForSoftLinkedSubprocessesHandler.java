/*
 * Checks whether the soft-linked subprocesses of the current process instance, fetched through
 * ProcessInstanceManager, are still open; one counts as open when it has no end date and is not
 * archived. As an action it throws GenericException on the first open one; as a decision it
 * returns running or finished. With no subprocesses, execute returns normally and decide returns
 * finished.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.util.JNDIHelper;

import java.util.List;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.DecisionHandler;

public class WaitForSoftLinkedSubprocessesHandler 
implements ActionHandler, DecisionHandler
{
private static final long serialVersionUID = 6224103223919167019L;

@Override
public void execute(ExecutionContext executionContext)
throws Exception 
{
	ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, JNDIHelper.getJNDIContext(executionContext));
	List<ProcessInstance> subInstances = processInstanceManager.getSoftLinkedSubprocesses(executionContext.getProcessInstance().getId());
	for (ProcessInstance subInstance : subInstances) {
		if (subInstance.getEnd()==null && !subInstance.isArchive())
		{
			throw new GenericException("Still waiting for one or more subprocesses");
		}
	}
}

@Override
public String decide(ExecutionContext executionContext)
throws Exception 
{
	ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, JNDIHelper.getJNDIContext(executionContext));
	List<ProcessInstance> subInstances = processInstanceManager.getSoftLinkedSubprocesses(executionContext.getProcessInstance().getId());
	for (ProcessInstance subInstance : subInstances) {
		if (subInstance.getEnd()==null && !subInstance.isArchive())
		{
			// Returns on the first open subprocess, so the remaining ones are not checked.
			return "running";
		}
	}
	return "finished";
}
}
