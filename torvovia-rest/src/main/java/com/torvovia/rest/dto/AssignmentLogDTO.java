/*
 * Mutable data holder for one assignment log entry, filled through its setters and read through
 * its getters with no checks or logic in between. It refers to the creating user only as a
 * SimpleDTO, but nests a full TaskInstanceDTO and a full SwimlaneInstanceDTO.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;

public class AssignmentLogDTO {

    /**
     * A primitive long, so an unset id reads as 0, not null, and cannot be told apart from a real
     * 0.
     */
    private long id;
    private String name;
    private Calendar creationTimeStamp;
    private SimpleDTO creationUser;
    /**
     * Actor and pooled actor are plain strings here, whereas SwimlaneInstanceDTO holds them as
     * SimpleDTO references.
     */
    private String actor;
    private String pooledActor;
    /**
     * Defaults to false when never set.
     */
    private boolean pooledLog;
    private TaskInstanceDTO taskInstance;
    private SwimlaneInstanceDTO swimlaneInstance;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getPooledActor() {
        return pooledActor;
    }

    public void setPooledActor(String pooledActor) {
        this.pooledActor = pooledActor;
    }

    public boolean isPooledLog() {
        return pooledLog;
    }

    public void setPooledLog(boolean pooledLog) {
        this.pooledLog = pooledLog;
    }

    public TaskInstanceDTO getTaskInstance() {
        return taskInstance;
    }

    public void setTaskInstance(TaskInstanceDTO taskInstance) {
        this.taskInstance = taskInstance;
    }

    public SwimlaneInstanceDTO getSwimlaneInstance() {
        return swimlaneInstance;
    }

    public void setSwimlaneInstance(SwimlaneInstanceDTO swimlaneInstance) {
        this.swimlaneInstance = swimlaneInstance;
    }

}
