/*
 * Mutable data holder for one link instance, filled and read through plain accessors with no
 * checks. The link definition, process instance, task instance and creating user are kept only as
 * SimpleDTO references, while the URL and the handler class are plain strings.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;

public class LinkInstanceDTO {

    /**
     * A Long, so an unset id stays null.
     */
    private Long id;
    private String name;
    private Calendar creationTimeStamp;
    private SimpleDTO creationUser;
    /**
     * Stored as given; no URL syntax is checked here.
     */
    private String url;
    private SimpleDTO linkDefinition;
    /**
     * Holds a class name as text; nothing in this class loads or checks it.
     */
    private String linkHandlerClass;
    private SimpleDTO processInstance;
    /**
     * Unlike AssignmentLogDTO, which embeds a full TaskInstanceDTO, this class keeps the task only
     * as a SimpleDTO reference.
     */
    private SimpleDTO taskInstance;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Calendar creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public SimpleDTO getCreationUser() {
        return creationUser;
    }

    public void setCreationUser(SimpleDTO creationUser) {
        this.creationUser = creationUser;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public SimpleDTO getLinkDefinition() {
        return linkDefinition;
    }

    public void setLinkDefinition(SimpleDTO linkDefinition) {
        this.linkDefinition = linkDefinition;
    }

    public String getLinkHandlerClass() {
        return linkHandlerClass;
    }

    public void setLinkHandlerClass(String linkHandlerClass) {
        this.linkHandlerClass = linkHandlerClass;
    }

    public SimpleDTO getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(SimpleDTO processInstance) {
        this.processInstance = processInstance;
    }

    public SimpleDTO getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(SimpleDTO taskInstance) {
        this.taskInstance = taskInstance;
    }

}
