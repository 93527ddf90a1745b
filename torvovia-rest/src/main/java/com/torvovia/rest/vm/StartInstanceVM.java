/*
 * Request body for starting a process instance: the definition to start, the instance's name and
 * description, a scheduled start time, a temporary folder id and the initial variables.
 * InstanceJobsTest fills the definition id, a folder from createTmpFolder, a unique name and one
 * variable, then passes it to InstanceController.start.
 */
package com.torvovia.rest.vm;

import java.util.Calendar;
import java.util.List;
import com.torvovia.rest.dto.VariableInstanceDTO;

public class StartInstanceVM {

  private Long processDefinitionId;
  private String name;
  private String description;
  private Calendar scheduledStart;
  private Long tmpFolderId;
  /**
   * Stays null until set and is stored as given, so callers set a list before adding to
   * getProcessVariables(), and later additions change this object's list.
   */
  private List<VariableInstanceDTO> processVariables;

  public Long getProcessDefinitionId() {
    return processDefinitionId;
  }

  public void setProcessDefinitionId(Long processDefinitionId) {
    this.processDefinitionId = processDefinitionId;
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

  public Calendar getScheduledStart() {
    return scheduledStart;
  }

  public void setScheduledStart(Calendar scheduledStart) {
    this.scheduledStart = scheduledStart;
  }

  public Long getTmpFolderId() {
    return tmpFolderId;
  }

  public void setTmpFolderId(Long tmpFolderId) {
    this.tmpFolderId = tmpFolderId;
  }

  public List<VariableInstanceDTO> getProcessVariables() {
    return processVariables;
  }

  public void setProcessVariables(List<VariableInstanceDTO> processVariables) {
    this.processVariables = processVariables;
  }

}
