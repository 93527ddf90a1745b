/*
 * Request body carrying the list of process variable DTOs to update, with equality and hash code
 * based only on that list.
 */
package com.torvovia.rest.vm;

import com.torvovia.rest.dto.VariableInstanceDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public class UpdateProcessVariablesVM {

  /**
   * Starts as an empty list, so NotNull fails only when null is passed to the setter.
   */
  @NotNull
  private List<VariableInstanceDTO> processVariables = new ArrayList<>();

  public List<VariableInstanceDTO> getProcessVariables() {
    return processVariables;
  }

  public void setProcessVariables(List<VariableInstanceDTO> processVariables) {
    this.processVariables = processVariables;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    UpdateProcessVariablesVM that = (UpdateProcessVariablesVM) o;
    return Objects.equals(processVariables, that.processVariables);
  }

  @Override
  public int hashCode() {
    return Objects.hash(processVariables);
  }

  @Override
  public String toString() {
    // Prints only the list size, with 0 for a null list, not the variables themselves.
    return "UpdateProcessVariablesVM{" + "processVariables=" + (processVariables != null ? processVariables.size() : 0) + '}';
  }
}
