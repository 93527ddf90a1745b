/*
 * Mutable data holder for a draft process instance, filled and read through plain accessors with
 * no checks. The process definition is named twice, by id and by name, in separate fields that
 * nothing here keeps in step. The initial process variables travel as a list of name/value pairs.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.List;

public class ProcessInstanceDraftDTO {

    /**
     * A Long, so an unset id stays null.
     */
    private Long id;
    private String name;
    private String description;
    private SimpleDTO parentFolder;
    private Long processDefinitionId;
    private String processDefinitionName;
    /**
     * Null when never set; this class does not compare it with the creation time stamp.
     */
    private Calendar scheduledStart;
    /**
     * Null, not empty, until it is set. The setter keeps the given list itself, so later changes
     * to that list show through the getter.
     */
    private List<VariableInstanceDTO> processVariables;
    private Calendar creationTimeStamp;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SimpleDTO getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(SimpleDTO parentFolder) {
        this.parentFolder = parentFolder;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    public Calendar getScheduledStart() {
        return scheduledStart;
    }

    public void setScheduledStart(Calendar scheduledStart) {
        this.scheduledStart = scheduledStart;
    }

    public List<VariableInstanceDTO> getProcessVariables() {
        return processVariables;
    }

    public void setProcessVariables(List<VariableInstanceDTO> processVariables) {
        this.processVariables = processVariables;
    }

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Calendar creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

}
