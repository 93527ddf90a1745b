/*
 * Input for recording an effort on a task instance, held as plain fields with no checks.
 */
package com.torvovia.rest.vm;

public class CreateEffortVM {

  /**
   * A primitive long, so a request without it reads as 0 rather than null, unlike the Long node
   * instance ids of the other VMs.
   */
  private long taskInstanceId;
  private String effortType;
  private String costcenter;
  private String currency;
  private String description;
  /**
   * The amount and the currency are kept as strings; nothing here parses or validates them as
   * numbers or codes.
   */
  private String effort;

  public long getTaskInstanceId() {
    return taskInstanceId;
  }

  public void setTaskInstanceId(long taskInstanceId) {
    this.taskInstanceId = taskInstanceId;
  }

  public String getEffortType() {
    return effortType;
  }

  public void setEffortType(String effortType) {
    this.effortType = effortType;
  }

  public String getCostcenter() {
    return costcenter;
  }

  public void setCostcenter(String costcenter) {
    this.costcenter = costcenter;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getEffort() {
    return effort;
  }

  public void setEffort(String effort) {
    this.effort = effort;
  }

}
