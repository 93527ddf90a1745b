/*
 * JPA entity in LOOM_BPM_ENTITY_ALLOCATION that links a record to up to four jBPM objects: a
 * process instance, a node instance, a process definition and a task instance. Each link is an
 * optional many-to-one reference with German and English labels.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.util.annotations.Label;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Single-table inheritance stores subclasses in this same table, told apart by the string in
 * column CLASS; rows of this base class carry BASIC_ALLOCATION, so each subclass needs its own
 * distinct value.
 */
@Entity
@Table(name = "LOOM_BPM_ENTITY_ALLOCATION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue(value = "BASIC_ALLOCATION")
@XmlRootElement
public class BPMEntityAllocation extends BasicEntityImpl {

  private static final long serialVersionUID = -3787624098554736463L;

  private ProcessInstance processInstance;
  private NodeInstance nodeInstance;
  private ProcessDefinition processDefinition;
  private TaskInstance taskInstance;

  /**
   * The Label annotation supplies German and English captions for this property; the other three
   * getters follow the same pattern.
   */
  @ManyToOne
  @Label(de = "Knoten", en = "Node")
  public NodeInstance getNodeInstance() {
    return nodeInstance;
  }

  public void setNodeInstance(NodeInstance nodeInstance) {
    this.nodeInstance = nodeInstance;
  }

  @ManyToOne
  @Label(de = "Prozessdefinition", en = "Processdefinition")
  public ProcessDefinition getProcessDefinition() {
    return processDefinition;
  }

  public void setProcessDefinition(ProcessDefinition processDefinition) {
    this.processDefinition = processDefinition;
  }

  @ManyToOne
  @Label(de = "Prozessinstanz", en = "ProcessInstance")
  public ProcessInstance getProcessInstance() {
    return processInstance;
  }

  public void setProcessInstance(ProcessInstance processInstance) {
    this.processInstance = processInstance;
  }

  @ManyToOne
  @Label(de = "Taskinstanz", en = "Taskinstance")
  public TaskInstance getTaskInstance() {
    return taskInstance;
  }

  public void setTaskInstance(TaskInstance taskInstance) {
    this.taskInstance = taskInstance;
  }

}
