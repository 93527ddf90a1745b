/*
 * Re-resolves the assignment of selected swimlanes at runtime. It collects the configured swimlane
 * names, or every swimlane instance when none are given. For each one it rebuilds the identity
 * expression stored in the swimlane's assignment delegation, wrapping the values of two process
 * variables around its argument. IdentityExpressionHelper evaluates the new expression. Each
 * resolved User is assigned as actor and each Group as pool through the TaskManager session bean,
 * which is looked up once and then cached in a field.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.Tupel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

/**
 * <p>
 * This class is the runnable part of the Assignment delegation classes.
 * </p>
 */
public class AssignmentActionHandler implements ActionHandler {

    private Log logger = LogFactory.getLog(this.getClass());
    private static final long serialVersionUID = -9192105842528008485L;

    /**
     * This String contains all swimlane names, which the assignmennt should be reasolved for. Seperated by a comma.
     */
    private String swimlanes;
    /**
     * prefix and postfix hold variable names, not literal text, and their values are read from the
     * execution context on each reassignment.
     */
    private String prefix;
    private String postfix;

    /*
      * (non-Javadoc)
      *
      * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
      */
    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        Set<SwimlaneInstance> swimlanesToHandle = getSwimlaneInstances(executionContext);
        TaskManager oTaskManager = getTaskManager(executionContext);
        for (SwimlaneInstance swimlaneToHandle : swimlanesToHandle) {
            this.reassign(oTaskManager, swimlaneToHandle, executionContext);

        }
    }

    private Set<SwimlaneInstance> getSwimlaneInstances(ExecutionContext executionContext) {
        // A HashSet is used, so a swimlane listed twice is reassigned only once.
        Set<SwimlaneInstance> swimlanesInstancesToHandle = new HashSet<SwimlaneInstance>();
        String[] arSwimlaneNamesToHandle = null;
        // Names are split on commas and not trimmed, and every "#" is removed from each name
        // before lookup.
        if (swimlanes != null && !"".equalsIgnoreCase(swimlanes)) {
            arSwimlaneNamesToHandle = this.swimlanes.split(",");
        }

        // collect SwimlaneInstances
        if (arSwimlaneNamesToHandle != null && arSwimlaneNamesToHandle.length > 0) {
            for (String strSwimlaneNameToHandle : arSwimlaneNamesToHandle) {
                swimlanesInstancesToHandle.add(executionContext.getTaskMgmtInstance().getSwimlaneInstance(strSwimlaneNameToHandle.replace("#", "")));
            }
        } else {
            // reassign ALL Swimlanes!
            swimlanesInstancesToHandle.addAll(executionContext.getTaskMgmtInstance().getSwimlaneInstances().values());
        }
        return swimlanesInstancesToHandle;
    }

    @SuppressWarnings("unchecked")
    private void reassign(TaskManager taskManager, SwimlaneInstance swimlaneInstance, ExecutionContext executionContext) {
        Tupel<String, String> oldExpression = null;
        Delegation assignmentDelegation = swimlaneInstance.getSwimlane().getAssignmentDelegation();

        // The tuple's first element is the expression's function name, which goes before the
        // parenthesis, and the second is its argument, which goes inside.
        oldExpression = IdentityExpressionHelper.getExpressionFromDelegation(assignmentDelegation);

        // Example: an old expression of "group" and "Sales", with the prefix variable set to "EU-"
        // and the postfix variable unset, gives "group(EU-Sales)", because an unset variable adds
        // nothing.
        String strExpression = oldExpression.getFirstElement() + "(" + (executionContext.getVariable(this.prefix) == null ? "" : executionContext.getVariable(this.prefix)) + oldExpression.getSecondElement() + (executionContext.getVariable(this.postfix) == null ? "" : executionContext.getVariable(this.postfix)) + ")";


        List<Identity> identities = IdentityExpressionHelper.getIdentitiesFromIdentityExpression(strExpression, executionContext.getJbpmContext().getCurrentSessionBean());
        // Identities are assigned one by one in list order. Those that are neither User nor Group
        // are skipped.
        for (Identity identity : identities) {
            if (identity instanceof User) {
                taskManager.assigneActor(swimlaneInstance, (User) identity, false);
            } else if (identity instanceof Group) {
                taskManager.assignePool(swimlaneInstance, identity, false);
            }
        }
    }
    /**
     * The first successful JNDI lookup is reused for later swimlanes and later runs of this
     * handler instance. A failed lookup is logged and leaves the field null, so the next call
     * tries again.
     */
    private TaskManager taskManager = null;


    private TaskManager getTaskManager(ExecutionContext executionContext) {
        if (taskManager == null) {
            try {
                taskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(executionContext));
            } catch (NamingException e) {
                logger.error(e.getMessage() + ": " + e.getStackTrace());
            }
        }
        return taskManager;
    }

    /**
     * @return the swimlanes
     */
    public String getSwimlanes() {
        return swimlanes;
    }

    /**
     * @param swimlanes the swimlanes to set
     */
    public void setSwimlanes(String swimlanes) {
        this.swimlanes = swimlanes;
    }

    /**
     * @return the postfix
     */
    public String getPostfix() {
        return postfix;
    }

    /**
     * @param postfix the postfix to set
     */
    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
