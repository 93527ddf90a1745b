package com.solsarel.costing.entities;

import com.solsarel.base.BasicEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cost Center entity
 *
 */
@Entity
@XmlRootElement
@Table(name = "LOOM_COSTCENTER")
public class CostCenter extends BasicEntityImpl
{
  /**
   * The identifier is the one column declared unique, so two cost centers cannot share an
   * identifier once the schema is generated from these annotations.
   */
  private static final long serialVersionUID = -3353628318180884076L;
  private String identifier;
  private String responsablePerson;
  private String description;
  /**
   * The hourly rate is a nullable Double, so callers must handle a missing rate rather than read
   * zero; the currency field beside it names its unit.
   */
  private Double hourly;
  private String currency;

  /**
   * @return the identifier
   */
  @Column(unique = true)
  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * @param identifier the identifier to set
   */
  public void setIdentifier(String identifier)
  {
    this.identifier = identifier;
  }

  /**
   * @return the responsablePerson
   */
  public String getResponsablePerson()
  {
    return responsablePerson;
  }

  /**
   * @param responsablePerson the responsablePerson to set
   */
  public void setResponsablePerson(String responsablePerson)
  {
    this.responsablePerson = responsablePerson;
  }

  /**
   * @return the description
   */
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
   * @return the hourly
   */
  public Double getHourly()
  {
    return hourly;
  }

  /**
   * @param hourly the hourly to set
   */
  public void setHourly(Double hourly)
  {
    this.hourly = hourly;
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
}
