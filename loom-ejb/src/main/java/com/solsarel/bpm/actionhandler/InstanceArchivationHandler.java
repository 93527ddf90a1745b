/*
 * Archives the current process instance through the GenericEntityManager bean, keyed by the class
 * simple name and the instance id. It then records the instance's creation user as archivation
 * user on the instance and on each of its node instances. Each node instance is also flagged as
 * archived and stamped with the current time.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.JNDIHelper;

import java.util.Calendar;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class InstanceArchivationHandler implements ActionHandler {

	private static final long serialVersionUID = -2986334785517753269L;

	@Override
	public synchronized void execute(final ExecutionContext executionContext)
			throws Exception {
		GenericEntityManager genericEntityManager = JNDIHelper.getJNDIObject(
				GenericEntityManager.class,
				JNDIHelper.getJNDIContext(executionContext));
		ProcessInstance processInstance = executionContext
				.getProcessInstance();
		genericEntityManager.archiveAutomaticaly(
				ProcessInstance.class.getSimpleName(),
				processInstance.getId(), Boolean.TRUE);
		processInstance
				.setArchivationUser(processInstance.getCreationUser());
		
		for(NodeInstance ni : processInstance.getNodeInstances()) {
			ni.setArchive(true);
			ni.setArchivationUser(processInstance.getCreationUser());
			// Each node gets its own Calendar, so the stamps can differ slightly.
			ni.setArchivationTimeStamp(Calendar.getInstance());
		}
	}
}
