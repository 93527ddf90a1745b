/*
 * Signals the running process out of one of its open nodes. It asks NodeManager for this process's
 * open node instances and picks the first one whose name contains nodeName. It then stores
 * variableToSet with variableToSetValue on the process and signals through that node's default
 * leaving transition. If no open node matches, nothing is set or signalled.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.JNDIHelper;

import java.util.List;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class SignalProcessInstanceByNodeName implements ActionHandler {
	private static final long serialVersionUID = 6009138070642591259L;

	/**
	 * Matched as a substring, so with this empty default every name contains it and the first open
	 * node instance is chosen.
	 */
	private String nodeName = "";
	
	private String variableToSet = "";
	
	private String variableToSetValue = "";
	
	private static Log logger = LogFactory
			.getLog(SignalProcessInstanceByNodeName.class);

	public void execute(ExecutionContext executionContext) throws Exception {
		Context jndiContext = JNDIHelper
				.getJNDIContext(executionContext);
		
		ProcessInstanceManager processInstanceManager = JNDIHelper
				.getJNDIObject(ProcessInstanceManager.class, jndiContext);
		NodeManager nodeManager = JNDIHelper
				.getJNDIObject(NodeManager.class, jndiContext);
	
		List<NodeInstance> nodeList = nodeManager.findOpenNodeInstancesByProcessInstanceID(executionContext.getProcessInstance().getId());
		logger.info("SignalProcessInstanceByNodeName: Found openNodeInstances (Count):  " + nodeList.size());
		for(NodeInstance curNode : nodeList){
			logger.debug("SignalProcessInstanceByNodeName: Checking openNodeInstance:  " + curNode.getName());
			if(curNode.getName().contains(nodeName)){
				logger.debug("SignalProcessInstanceByNodeName: Found current nodeInstance with given name");
				logger.debug("SignalProcessInstanceByNodeName: Signaling process with pid: " + executionContext.getProcessInstance().getId());
				// The variable is written before the signal so that it is already present when the
				// process leaves the node; the break makes sure only the first match is signalled.
				executionContext.getProcessInstance().getContextInstance().setVariable(variableToSet, variableToSetValue);
				processInstanceManager.simplySignalProcessInstance(executionContext.getProcessInstance(), curNode.getName(), curNode.getDefaultLeavingTransition().getId());
				break;
			}
		}
	}
}
