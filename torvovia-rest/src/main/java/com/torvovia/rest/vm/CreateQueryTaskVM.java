/*
 * Input for creating a query task: a node instance id, a name and a description, all null until
 * set. The fields match CreateAdhocTaskVM, but the two classes share no common type.
 */
package com.torvovia.rest.vm;

public class CreateQueryTaskVM {

  private Long nodeInstanceId;
  private String name;
  private String description;

  public Long getNodeInstanceId() {
    return nodeInstanceId;
  }

  public void setNodeInstanceId(Long nodeInstanceId) {
    this.nodeInstanceId = nodeInstanceId;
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

}
