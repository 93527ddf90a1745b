/*
 * JPA entity in table LOOM_ASSIGNMENT_Log, also an XML root element, holding an actor or pooled
 * actor string tied to a task instance or a swimlane instance. The Identity overloads turn an
 * identity into the stored string and delegate to the String setters.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

@Entity
@Table(name = "LOOM_ASSIGNMENT_Log")
@XmlRootElement
public class AssignmentLog extends BasicEntityImpl {

  private static final long serialVersionUID = 6775104755338989759L;

  private TaskInstance taskInstance;
  private SwimlaneInstance swimlaneInstance;
  private String actor;
  private String pooledActor;
  private Boolean pooledLog;

  public Boolean getPooledLog() {
    return pooledLog;
  }

  public void setPooledLog(Boolean pooledLog) {
    this.pooledLog = pooledLog;
  }

  public String getActor() {
    return actor;
  }

  public void setActor(String actor) {
    this.actor = actor;
  }

  /**
   * Casts to User, so a non-User identity throws ClassCastException; the stored text is the first
   * name, a space, the last name, then the identity name in parentheses.
   */
  public void setActor(Identity actor) {
    setActor(((User) actor).getNamefirst() + " " + ((User) actor).getNamelast() + "(" + actor.getName() + ")");
  }

  public String getPooledActor() {
    return pooledActor;
  }

  /**
   * Sets pooledLog to true before storing, so every call, even with null, flags the entry as
   * pooled; only setPooledLog can change that flag again.
   */
  public void setPooledActor(String pooledActor) {
    setPooledLog(new Boolean(true));
    this.pooledActor = pooledActor;
  }

  public void setPooledActor(Identity pooledActor) {
    setPooledActor(pooledActor.getName());
  }

  /**
   * Mapped many-to-one and written to XML through Entity2StringXMLAdapter; the task instance link
   * below is handled the same way.
   */
  @ManyToOne
  @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
  public SwimlaneInstance getSwimlaneInstance() {
    return swimlaneInstance;
  }

  public void setSwimlaneInstance(SwimlaneInstance swimlaneInstance) {
    this.swimlaneInstance = swimlaneInstance;
  }

  @ManyToOne
  @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
  public TaskInstance getTaskInstance() {
    return taskInstance;
  }

  public void setTaskInstance(TaskInstance taskInstance) {
    this.taskInstance = taskInstance;
  }

}
