/*
 * Clears the pool assignment, the actor assignment or both for one named swimlane in the current
 * task management instance. execute returns with a warning when no swimlane name is configured or
 * no instance of it exists. Otherwise it passes null to TaskManager for the group and for the
 * user, each only when its flag is true.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.util.JNDIHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

/**
 * ActionHandler which is responsible to remove the assignment of a Swimlane
 * Config is done through the fields swimlane, removeGroup and removeUser
 *
 */
public class RemoveSwimlaneAssignmentHandler implements ActionHandler {

	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = -676302158835477423L;

	private String swimlane;
	/**
	 * Both flags default to true, so configuring only swimlane clears both pool and actor.
	 */
	private boolean removeGroup =true;
	private boolean removeUser =true;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		TaskManager taskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(executionContext));
		// The TaskManager is already looked up at this point, so the lookup happens even when the
		// handler then does nothing.
		if (swimlane==null){
			logger.warn("Swimlane is null no assignment happened");
			return;
		}
		
		SwimlaneInstance sl=executionContext.getTaskMgmtInstance().getSwimlaneInstance(swimlane);
		if (sl==null) {
			logger.warn("Swimlane instance "+swimlane+" not found no unassignment happened");
			return;
		}
		if (removeGroup) {
			taskManager.assignePool(sl, null, false);
		}
		if(removeUser) {
			taskManager.assigneActorWithoutMail(sl, null, false);
		}
		

	}

	public String getSwimlane() {
		return swimlane;
	}

	public void setSwimlane(String swimlane) {
		this.swimlane = swimlane;
	}

}
