/*
 * Makes the supervisor of a user named in a process variable the actor of a configured swimlane.
 * The variable's text chooses the lookup. A value containing "@" is treated as an email and found
 * with a cached named query scoped to the current client. A value of the form user(name) is found
 * by user name through IdentityManager, and anything else is parsed as a numeric user id and
 * loaded through the EntityManager. If no user is found, or the user has no supervisor, nothing is
 * assigned and at most a warning is logged.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

/**
 * <p>
 * Dieser Handler weist den Vorgesetzten des in einer Prozessvariable angegebenen Benutzers einer übergebenen Swimlane als Akteur zu
 * </p>
 */
public class AssignSupervisorToTasknodeActionHandler implements ActionHandler {

    private static final long serialVersionUID = 8151865100094857397L;
    private Log logger = LogFactory.getLog(this.getClass());
    private String swimlane;
    private String variableName;

    @Override
    public void execute(ExecutionContext ec) throws Exception {
        ProcessInstance pi = ec.getProcessInstance();

        TaskManager oTaskManager = JNDIHelper.getJNDIObject(TaskManager.class, JNDIHelper.getJNDIContext(ec));
        IdentityManager oIdentityManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(ec));
        EntityManager entityManager = SessionBeanHelper.getManagerBean(ec.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
        pi.getContextInstance();

        // The variable must be set, since a null value fails here with a NullPointerException
        // before any lookup.
        String strAntragsteller = ec.getVariable(variableName).toString();

        User antragsteller = null;

        // The order of checks matters: "user(a@b)" contains "@", so it is looked up as an email,
        // not by name.
        if (strAntragsteller.contains("@")) {

            Query oQuery = null;
            oQuery = entityManager.createNamedQuery("user.by.email.and.client")
                    .setParameter("email", strAntragsteller)
                    .setParameter("clientName", oIdentityManager.getCurrentClient().getName());
            // Only the first row is fetched, so duplicate emails within one client resolve to a
            // single user without error. CacheMode.GET lets Hibernate read from the query cache
            // without writing to it.
            oQuery.setMaxResults(1);
            oQuery.setHint("org.hibernate.cacheable", true);
            oQuery.setHint("org.hibernate.cacheMode", CacheMode.GET);
            try {

                antragsteller = (User) oQuery.getSingleResult();
            } catch (NoResultException e) {
                logger.warn("User not found: " + e.getMessage(), e);
            } catch (Exception e) {
                logger.warn("User not found: " + e.getMessage(), e);
            }
        } else if (strAntragsteller.startsWith("user(")) {
            // Strips the wrapper: "user(jdoe)" splits to "jdoe)", and cutting the last character
            // gives "jdoe".
            strAntragsteller = strAntragsteller.split("user\\(")[1];
            strAntragsteller = strAntragsteller.substring(0, strAntragsteller.length() - 1);
            antragsteller = oIdentityManager.getUserByName(strAntragsteller);
        } else {
            try {
                // A non-numeric value throws NumberFormatException, which is caught and logged
                // like an unknown id.
                antragsteller = entityManager.find(User.class, Long.parseLong(strAntragsteller));
            } catch (Exception e) {
                logger.warn("User not found:" + e.getMessage());
            }
        }

        if (antragsteller != null) {
            User supervisor = antragsteller.getUserProfile().getSupervisor();
            if (supervisor != null) {
                SwimlaneInstance swimlaneinstance = ec.getTaskMgmtInstance().getSwimlaneInstance(swimlane);
                oTaskManager.assigneActor(swimlaneinstance, supervisor, false);
            } else {
                logger.warn("Supervisor not set!");
            }
        }
    }
    public String getSwimlane() {
        return swimlane;
    }

    public void setSwimlane(String swimlane) {
        this.swimlane = swimlane;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }
}
