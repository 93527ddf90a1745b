/*
 * Builds the TaskInstance that jBPM creates for a task node. Flags, description and name are
 * copied from the Task definition, and client, user and timestamps come from the context's current
 * user. The instance is persisted through the session bean's EntityManager. Then one LinkInstance
 * is created for each of the task's LinkDefinitions, wired both ways to the task and persisted as
 * well.
 */
package com.solsarel.bpm.taskmgmt;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.bpm.links.LinkInstance;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.SessionBeanHelper;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.EntityManager;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.TaskInstanceFactory;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class LoomTaskInstanceFactoryImpl implements TaskInstanceFactory {
    private static final long serialVersionUID = 1L;

    public TaskInstance createTaskInstance(ExecutionContext executionContext) {
        // Requires the jBPM context to have a current user; a null user fails on the next line.
        User user = executionContext.getJbpmContext().getUser();
        Client client=user.getClient();
        // This single Calendar reading serves as the start date, the modification timestamp and
        // each link's creation timestamp, so all of them share one instant.
        Calendar calCreationTime = Calendar.getInstance();
        
        TaskInstance loomTaskInstance = new TaskInstance();

        Token token = executionContext.getToken();
        NodeInstance nodeInstance = token.getNodeInstance();
        Task task = executionContext.getTask();

        loomTaskInstance.setSignalling(task.isSignalling());
        loomTaskInstance.setBlocking(task.isBlocking());
        loomTaskInstance.setNodeInstance(nodeInstance);
        loomTaskInstance.setDescription(task.getDescription());
        loomTaskInstance.setClient(client);
        
        Date startDate=calCreationTime.getTime();
        loomTaskInstance.setStart(startDate);
        
        loomTaskInstance.setCreationUser(user);
        loomTaskInstance.setLastModificationTimeStamp(calCreationTime);
        loomTaskInstance.setLastModificationUser(user);
        
        loomTaskInstance.setName(task.getName());
        loomTaskInstance.setCountBlogEntries(nodeInstance.getCountBlogEntries());
        
        // For persist objects of TaskInstance and LinkInstance
        EntityManager entityManager=SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);
        // The task instance is persisted first, so it is already managed when the links that
        // reference it are persisted below.
        entityManager.persist(loomTaskInstance);
        
        // --- create linkinstances from Linkdefinitions ---- 
        for(LinkDefinition lDef : task.getLinks()){
        	LinkInstance lInstance=new LinkInstance();
        	lInstance.setName(lDef.getName());
        	// The link's creation user is copied from its definition, not taken from the user who
        	// creates the task.
        	lInstance.setCreationUser(lDef.getCreationUser());
        	lInstance.setClient(client);
        	lInstance.setCreationTimeStamp(calCreationTime);
        	lInstance.setLinkHandlerClass(lDef.getLinkHandlerClass());
        	lInstance.setParameter1(lDef.getParameter1());
        	lInstance.setParameter2(lDef.getParameter2());
        	lInstance.setParameter3(lDef.getParameter3());
        	lInstance.setProcessInstance(executionContext.getProcessInstance());
        	lInstance.setLinkDefinition(lDef);
        	
        	// Both sides of the association are set so that the in-memory task's link collection
        	// and the persisted link's owner agree.
        	loomTaskInstance.addLink(lInstance);
        	lInstance.setTaskInstance(loomTaskInstance);
        	entityManager.persist(lInstance);
        }
        
        return loomTaskInstance;
    }
}
