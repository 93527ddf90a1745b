/*
 * Assigns a swimlane of the running process to an ad hoc group of users. It resolves placeholders
 * in the users expression from the node instance's variables, and IdentityManager creates a
 * temporary group for the process instance from the result. The TaskManager bean then sets that
 * group as the swimlane's pool and passes a null actor to the no-mail actor assignment.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class AssignMultiUserHandler implements ActionHandler {

    private static final long serialVersionUID = 3941902254834715231L;
    private Log logger = LogFactory.getLog(this.getClass());
    private String swimlane;
    private String users;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        TaskManager oTaskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(executionContext));
        IdentityManager oIdentityManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(executionContext));
        SwimlaneInstance oSwimlaneToAssign = executionContext.getTaskMgmtInstance().getSwimlaneInstance(swimlane);

        // Variables are collected from the node instance here, not from the whole process
        // instance.
        Map<String, String> mapVariables = VariablesHelper.fillVariablesMap(executionContext.getNodeInstance());

        // Placeholders in users are resolved first, into a local copy, so the field keeps its
        // configured value for later runs on the same instance.
        String resolvedUsers = VariablesHelper.replaceVariablesFromProperties(users, executionContext.getContextInstance(), mapVariables);
        // The resolved string, not the raw users field, defines the members, so the field keeps
        // its configured placeholders across runs.
        Group group = oIdentityManager.createTemporaryUserGroup(executionContext.getProcessInstance(), resolvedUsers);
        logger.info("created temporary group " + group.getName());

        group.getChildren();

        //globally assign actor and Pool to the swimlane
        oTaskManager.assignePool(oSwimlaneToAssign, group, false);
        // This runs after the pool is set, with a null user and without mail.
        oTaskManager.assigneActorWithoutMail(oSwimlaneToAssign, null, false);

    }
}
