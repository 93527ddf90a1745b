/*
 * Persists efforts in one table shared with the TimeEffort and FinanceEffort subclasses, where the
 * CLASS column holds EFFORT, TIME or FINANCE to tell the rows apart. Each effort points at a
 * polymorphic target whose type tag is stored in DTYPE, and the only mapped target type is
 * TaskInstance. The group, task and translation getters are not persisted but derived from that
 * target on each call, and with property access they still appear in the XML form. Cost center,
 * currency and hourly rate are held as plain values rather than as a relation to CostCenter.
 */
package com.solsarel.costing.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.util.jaxb.Any2StringXMLAdapter;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Class for modeling an Effort (currently time and finance) which is
 * created by a group-task-pair and a description for the Effort.
 *
 */

@Entity

@XmlRootElement

@XmlAccessorType(XmlAccessType.PROPERTY)

@Table(name = "LOOM_EFFORT")

@DiscriminatorValue(value = "EFFORT")

@Inheritance(strategy = InheritanceType.SINGLE_TABLE)

@XmlSeeAlso(value =
{
    TimeEffort.class, FinanceEffort.class
})

@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)

public class Effort extends BasicEntityImpl
{

  private static final long serialVersionUID = -4111178246726751025L;
  private String description;
  private String costcenter;
  private String currency;
  private String effort;
  // Declared as Object so the @Any mapping can hold it; the derived getters below cast it to
  // TaskInstance, so any other non-null type makes them throw ClassCastException.
  private Object effortTarget;
  private String effortCreationTask;
  private String effortCreationGroup;
  private Translation translation;
  private Double hourly;

  public String getEffort()
  {
    return effort;
  }

  public void setEffort(String effort)
  {
    this.effort = effort;
  }

  /**
   * @return the costcenter
   */
  public String getCostcenter()
  {
    return costcenter;
  }

  /**
   * @param costcenter the costcenter to set
   */
  public void setCostcenter(String costcenter)
  {
    this.costcenter = costcenter;
  }

  /**
   * @return the description
   */

  @Column(length = 2000)
  public String getDescription()
  {
    return description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * @return the currency
   */
  public String getCurrency()
  {
    return currency;
  }

  /**
   * @param currency the currency to set
   */
  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public Double getHourly()
  {
    return hourly;
  }

  public void setHourly(Double hourly)
  {
    this.hourly = hourly;
  }

  // Hibernate loads the target eagerly from the DTYPE value and the join column, and a DTYPE of
  // TaskInstance resolves to TaskInstance; XML output of the untyped target goes through
  // Any2StringXMLAdapter.
  @Any(metaColumn = @Column(name = "DTYPE"), fetch = FetchType.EAGER)

  @AnyMetaDef(idType = "long", metaType = "string", metaValues =
  {
    @MetaValue(targetEntity = TaskInstance.class, value = "TaskInstance")
  }
  )

  @JoinColumn(name = "id")
  @XmlJavaTypeAdapter(Any2StringXMLAdapter.class)
  public Object getEffortTarget()
  {
    return this.effortTarget;
  }

  public void setEffortTarget(Object effortTarget)
  {
    this.effortTarget = effortTarget;
  }

  // Returns the name of the target task's pooled actor, or null when there is no target or the
  // task has no pooled actor.
  @Transient
  public String getEffortCreationGroup()
  {
    String strGroup = null;
    if (effortTarget != null)
    {
      TaskInstance ti = (TaskInstance) effortTarget;
      if (ti.getPooledActor() != null)
      {
        strGroup = ti.getPooledActor().getName();
      }
    }
    return strGroup;
  }

  public void setEffortCreationGroup(String name)
  {
    effortCreationGroup = name;
  }

  // Returns the target task's name, or null when there is no target.
  @Transient
  public String getEffortCreationTask()
  {
    String strTask = null;
    if (effortTarget != null)
    {
      strTask = ((TaskInstance) effortTarget).getName();
    }
    return strTask;
  }

  public void setEffortCreationTask(String effortCreationTask)
  {
    this.effortCreationTask = effortCreationTask;
  }

  // Returns the target task's translation, or null when there is no target; it is recomputed on
  // each call and never written to the table.
  @Transient
  public Translation getTranslation()
  {
    if (effortTarget != null)
    {
      return ((TaskInstance) effortTarget).getTranslation();
    }
    return null;
  }

  public void setTranslation(Translation translation)
  {
    this.translation = translation;
  }
}
