/*
 * TagAllocation subtype, stored with discriminator value B, that adds a link to one jBPM process
 * instance.
 */
package com.solsarel.bpm.entities;

import com.solsarel.base.entities.TagAllocation;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jbpm.graph.exe.ProcessInstance;

@Entity
@XmlRootElement
@DiscriminatorValue(value = "B")
public class BPMTagAllocation extends TagAllocation {

  private static final long serialVersionUID = 5189544502435177886L;

  private ProcessInstance processInstance;

  /**
   * Many-to-one link written to XML through Entity2StringXMLAdapter, as AssignmentLog does for its
   * task and swimlane links.
   */
  @ManyToOne
  @XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
  public ProcessInstance getProcessInstance() {
    return processInstance;
  }

  public void setProcessInstance(ProcessInstance processInstance) {
    this.processInstance = processInstance;
  }



}
