/*
 * Assigns a swimlane instance of the running process to a user or group. Without an expression it
 * resolves the configured variable, either literally as user(...), group(...) or e-mail text, or
 * as a process variable name whose value is then tried as e-mail, user id, user name, group id or
 * group name, and passes the match to TaskManager.assigne. With an expression it builds a
 * delegation to an expression assignment handler and lets the task management instance perform the
 * assignment. A null swimlane stops both paths before any lookup.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.instantiation.Delegation;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

public class VariableAssignmentActionHandler implements ActionHandler {

    private Log logger = LogFactory.getLog(getClass());
    private static final long serialVersionUID = -676302158835477423L;
    /**
     * Configuration read on each execute: swimlane names the target, variable holds a literal or a
     * process variable name, a non-blank expression switches to the expression path, and
     * assignmentReset clears the current assignee first.
     */
    private String swimlane;
    private String variable;
    private String expression;
    private boolean assignmentReset = false;

    /**
     * @see org.jbpm.graph.def.ActionHandler#execute(ExecutionContext)
     */
    @Override
    public void execute(ExecutionContext ec) throws Exception {
        String pid = ec.getProcessInstance().getId().toString();
        String piName = ec.getProcessInstance().getName();
        logger.info("VariableAssignmentActionHandler called for " + pid + " - swimlane: " + swimlane + " variable: " + variable + " expression: " + expression + " reset: " + assignmentReset);
        if (swimlane == null) {
            logger.warn("VariableAssignmentActionHandler Swimlane is null no assignment happened piname=" + piName + "(" + pid + ")");
            return;
        }

        // Can be null when the process has no instance of this swimlane; the variable path returns
        // with a warning in that case.
        SwimlaneInstance instance = ec.getTaskMgmtInstance().getSwimlaneInstance(swimlane);

        //no expression handling
        if (StringUtils.isBlank(expression)) {
            if (variable == null) {
                logger.warn("VariableAssignmentActionHandler Variable is null no assignment happened piname=" + piName + "(" + pid + ")");
                return;
            }

            // TaskManager and IdentityManager come from JNDI and the EntityManager from the
            // current session bean; together they serve every lookup below.
            TaskManager taskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(ec));
            IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(ec));
            EntityManager entityManager = SessionBeanHelper.getManagerBean(ec.getJbpmContext().getCurrentSessionBean(), EntityManager.class);

            if (instance == null) {
                logger.warn("VariableAssignmentActionHandler Swimlane instance " + swimlane + " not found no assignment happened piname=" + piName + "(" + pid + ")");
                return;
            }

            try {
                //Check if email was passed
                String strUserValue = (variable.contains("@") || variable.contains("group(") || variable.contains("user(")) ? variable : ec.getVariable(variable).toString();

                // Clearing happens before the lookup, so when no user or group is found afterwards
                // the swimlane is left without an assignee.
                if (assignmentReset) {
                    taskManager.assigne(instance, null, null);
                }

                if (strUserValue.startsWith("user(")) {
                    // Example: user(jdoe) splits into an empty part and jdoe), and dropping the
                    // last character leaves jdoe.
                    String strUserName = strUserValue.split("user\\(")[1];
                    strUserName = strUserName.substring(0, strUserName.length() - 1);
                    User newAssignee = identityManager.getUserByName(strUserName);
                    if (newAssignee != null) {
                        taskManager.assigne(instance, newAssignee, null);
                        logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to user " + newAssignee.getName() + " piname=" + piName + "(" + pid + ")");
                    }
                } else if (strUserValue.startsWith("group(")) {
                    // Same parsing as for user(: group(sales) yields sales.
                    String strGroupName = strUserValue.split("group\\(")[1];
                    strGroupName = strGroupName.substring(0, strGroupName.length() - 1);
                    Group newAssignee = identityManager.getGroupByName(strGroupName);
                    if (newAssignee != null) {
                        taskManager.assigne(instance, null, newAssignee);
                        logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to group " + newAssignee.getName() + " piname=" + piName + "(" + pid + ")");
                    }
                } else if (strUserValue.contains("@")) {
                    // The e-mail lookup is limited to the client of the current identity context.
                    User newAssignee = findUserByEmail(entityManager, strUserValue, identityManager.getCurrentClient().getName());
                    if (newAssignee != null) {
                        taskManager.assigne(instance, newAssignee, null);
                        logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to user " + newAssignee.getName() + " piname=" + piName + "(" + pid + ")");
                    }
                } else {
                    User newAssignee = null;
                    //Try passing a user id
                    try {
                        newAssignee = entityManager.find(User.class, Long.valueOf(Long.parseLong(strUserValue)));
                        taskManager.assigne(instance, newAssignee, null);
                        logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to user " + newAssignee.getName() + " piname=" + piName + "(" + pid + ")");
                    } catch (Exception e) {
                        //Else try passing a username
                        newAssignee = identityManager.getUserByName(strUserValue);
                        if (newAssignee != null) {
                            taskManager.assigne(instance, newAssignee, null);
                            logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to user " + newAssignee.getName() + " piname=" + piName + "(" + pid + ")");
                        }
                    }
                    //Else try passing a group id
                    if (newAssignee == null) {
                        try {
                            Group newAssigneeG = entityManager.find(Group.class, Long.valueOf(Long.parseLong(strUserValue)));
                            taskManager.assigne(instance, null, newAssigneeG);
                            logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to group " + newAssigneeG.getName() + " piname=" + piName + "(" + pid + ")");
                        } catch (Exception e) {
                            //Else try passing a group name
                            Group newAssigneeGroup = identityManager.getGroupByName(strUserValue);
                            if (newAssigneeGroup != null) {
                                taskManager.assigne(instance, null, newAssigneeGroup);
                                logger.info("VariableAssignmentActionHandler assigned " + instance.getName() + " to group " + newAssigneeGroup.getName() + " piname=" + piName + "(" + pid + ")");
                            } else {
                                logger.warn("VariableAssignmentActionHandler Group/User " + strUserValue + "not found - no assignment happend piname=" + piName + "(" + pid + ")");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("VariableAssignmentActionHandler Variable is null no assignment happened piname=" + piName + "(" + pid + ")");
                return;
            }
        } else {
            // The expression is wrapped as XML configuration for the named handler class, and the
            // delegation is passed to performAssignment together with the swimlane instance and
            // the execution context.
            Delegation dlg = new Delegation();
            String strInstanceClass = "com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl";
            dlg.setClassName(strInstanceClass);
            dlg.setConfiguration("<expression>" + expression + "</expression>");

            TaskMgmtInstance taskMgmtInstance = ec.getTaskMgmtInstance();
            taskMgmtInstance.performAssignment(dlg, "", "", instance, ec, null);
        }
    }

    /**
     * Funktion findet User über Email und Client
     */
    private User findUserByEmail(EntityManager entityManager, String strUserValue, String clientName) {
        // Runs the named query for the e-mail and client name and returns the matching user, or
        // null when none is found or the query fails; both cases are logged as warnings.
        Query query = null;
        query = entityManager.createNamedQuery("user.by.email.and.client").setParameter("email", strUserValue).setParameter("clientName", clientName);
        //Nur ein user, deshalb maxresult 1
        query.setMaxResults(1);
        //Secondlevel cache nur für GET nutzen
        query.setHint("org.hibernate.cacheable", true);
        // A cacheable query with CacheMode.GET reads results from the Hibernate second-level cache
        // but does not put new entries into it.
        query.setHint("org.hibernate.cacheMode", CacheMode.GET);

        User newAssignee = null;
        try {
            // With max results set to 1, several users sharing the address yield a single row
            // rather than a NonUniqueResultException.
            newAssignee = (User) query.getSingleResult();
        } catch (NoResultException e) {
            logger.warn("Fehler beim User finden: " + strUserValue + e.getMessage(), e);
        } catch (Exception e) {
            logger.warn("Fehler beim User finden: " + strUserValue + e.getMessage(), e);
        }
        return newAssignee;
    }

    public String getSwimlane() {
        return swimlane;
    }

    public void setSwimlane(String swimlane) {
        this.swimlane = swimlane;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public boolean isAssignmentReset() {
        return assignmentReset;
    }

    public void setAssignmentReset(boolean assignmentReset) {
        this.assignmentReset = assignmentReset;
    }
}
