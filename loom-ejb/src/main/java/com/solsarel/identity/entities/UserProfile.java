/*
 * Per-user preferences and personnel data, persisted in the SystemConfiguration hierarchy under
 * discriminator USER and held in a transactional second-level cache. It implements
 * UserProfileInterface mostly with stored fields. The delegation expression and the OEM name are
 * instead read from the owning client's profile on every call, and their setters discard what they
 * are given. Supervisor, department chief and default representative are references to other User
 * entities.
 */
package com.solsarel.identity.entities;

import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Entity that stores all user preferences.
 * 
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@DiscriminatorValue("USER")
@XmlRootElement
public class UserProfile extends SystemConfiguration implements UserProfileInterface {

  /*
   * Serial VersionUID (static)
   */
  private static final long serialVersionUID = 4586393549124471773L;

  
  /**
   * Primitive, so an unset offset reads as 0 rather than null.
   */
  private long timezoneOffset;
  
  private String companyId;
  
  private String companyName;
  
  private String country;
  
  
  private String personnelNumber;
  
  private String phoneNumber;
  
  private User supervisor;
  
  private String department;
  
  private String costCenter;
  
  /**
   * Boxed, so it may be null.
   */
  private Integer tableRowCount;
  
  private User departmentChief;
  
  private User defaultRepresentative;
  
  private Boolean onboardingShown;
  
  private String responsiveMode;
  
 /**
  * A many-to-one link to another user. In XML it is written through Entity2StringXMLAdapter
  * instead of being nested. The department chief and supervisor are mapped the same way.
  */
 @Override
 @ManyToOne
 @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
  public User getDefaultRepresentative() {
    return defaultRepresentative;
  }
  @Override
  public void setDefaultRepresentative(User defaultRepresentative) {
    this.defaultRepresentative = defaultRepresentative;
  }
  
  /**
   * Transient and not stored: each call reads the client profile, so getClient() and its profile
   * must be set.
   */
  @Transient
  @Override
  public String getDelegationExpression() {
    return getClient().getClientProfile().getDelegationExpression();
  }
  /**
   * Discards its argument, so getDelegationExpression keeps returning the client's value.
   */
  @Override
  public void setDelegationExpression(String delegationExpression) {
    
  }
  
  @Override
  public long getTimezoneOffset() {
    return timezoneOffset;
  }

  @Override
  public void setTimezoneOffset(long timezoneOffset) {
    this.timezoneOffset = timezoneOffset;
  }
  @Override
  public String getPersonnelNumber() {
    return personnelNumber;
  }
  @Override
  public void setPersonnelNumber(String personnelNumber) {
    this.personnelNumber = personnelNumber;
  }
  @Override
  public String getDepartment() {
    return department;
  }
  @Override
  public void setDepartment(String department) {
    this.department = department;
  }
 
  @ManyToOne
  @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
  @Override
  public User getDepartmentChief() {
    return departmentChief;
  }
  
  
  @Override
  public void setDepartmentChief(User departmentChief) {
    this.departmentChief = departmentChief;
  }
  
  @Override
  public void setCostCenter(String costCenter) {
    this.costCenter = costCenter;
  }
  @Override
  public String getCostCenter() {
    return costCenter;
  }
  @Override
  @ManyToOne
  @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
  public User getSupervisor() {
    return supervisor;
  }
  @Override
  public void setSupervisor(User supervisor) {
    this.supervisor = supervisor;
  }
  
  @Override
  public Integer getTableRowCount() {
    return tableRowCount;
  }
  @Override
  public void setTableRowCount(Integer tableRowCount) {
    this.tableRowCount = tableRowCount;
  }
  
  @Override
  public String getPhoneNumber() {
    return phoneNumber;
  }
  @Override
  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }
  
  
  
  /**
   * Also transient and read from the client profile, but not part of UserProfileInterface.
   */
  @Transient
  public String getOemName() {
    return getClient().getClientProfile().getOemName();
  }
  /**
   * Ignores its argument, like setDelegationExpression.
   */
  public void setOemName(String oemName) {
    
  }
  @Override
  public String getCompanyId() {
    return companyId;
  }
  @Override
  public void setCompanyId(String companyId) {
    this.companyId = companyId;
  }
  
  
  @Override
  public String getCompanyName() {
    return companyName;
  }
  @Override
  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }
  
  
  @Override
  public String getCountry() {
    return country;
  }
  @Override
  public void setCountry(String country) {
    this.country = country;
  }
  
  
  /**
   * Boxed flag, so it can be null as well as true or false.
   */
  public Boolean getOnboardingShown() {
    return onboardingShown;
  }
  public void setOnboardingShown(Boolean onboardingShown) {
    this.onboardingShown = onboardingShown;
  }
  
  
  public String getResponsiveMode() {
    return responsiveMode;
  }
  public void setResponsiveMode(String responsiveMode) {
    this.responsiveMode = responsiveMode;
  }

  
}
