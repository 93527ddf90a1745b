package com.solsarel.util.scheduler;

/**
 * Klasse zum Tracen von Wiedervorlagen.
 */
public class ReminderTrace {

  public String instanceClassName;
  public Long instanceId;

  /**
   * The no-argument constructor leaves both fields null, for frameworks that fill them through the
   * setters.
   */
  public ReminderTrace() {
    super();
  }

  public ReminderTrace(String instanceClassName, Long instanceId) {
    super();
    this.instanceClassName = instanceClassName;
    this.instanceId = instanceId;
  }

  /**
   * @return the instanceClassName
   */
  public String getInstanceClassName() {
    return instanceClassName;
  }

  /**
   * @param instanceClassName
   *          the instanceClassName to set
   */
  public void setInstanceClassName(String instanceClassName) {
    this.instanceClassName = instanceClassName;
  }

  /**
   * @return the instanceId
   */
  public Long getInstanceId() {
    return instanceId;
  }

  /**
   * @param instanceId
   *          the instanceId to set
   */
  public void setInstanceId(Long instanceId) {
    this.instanceId = instanceId;
  }

}
