/*
 * Contract for per-user settings on top of SystemConfigurationInterface. UserProfile implements
 * it, and User.getSystemConfiguration returns a proxy of this type over the user's and the
 * client's profiles.
 */
package com.solsarel.identity.entities;

public interface UserProfileInterface extends SystemConfigurationInterface {

  public abstract User getDefaultRepresentative();

  public abstract void setDefaultRepresentative(User defaultRepresentative);

  /**
   * Primitive, so implementations return 0 rather than null when nothing is set.
   */
  public abstract long getTimezoneOffset();

  public abstract void setTimezoneOffset(long timezoneOffset);

  public abstract void setPhoneNumber(String phoneNumber);

  public abstract String getPhoneNumber();

  public abstract String getPersonnelNumber();

  public abstract void setPersonnelNumber(String personnelNumber);

  public abstract String getDepartment();

  public abstract void setDepartment(String department);

  public abstract void setCostCenter(String costCenter);

  public abstract String getCostCenter();

  public abstract User getDepartmentChief();

  public abstract void setDepartmentChief(User departmentChief);

  /**
   * UserProfile reads this from the client profile, and its setter discards the value.
   */
  public abstract String getDelegationExpression();

  public abstract void setDelegationExpression(String delegationExpression);

  public abstract User getSupervisor();

  public abstract Integer getTableRowCount();

  public abstract void setTableRowCount(Integer tableRowCount);

  public abstract void setSupervisor(User supervisor);

  public abstract String getCompanyId();

  public abstract void setCompanyId(String companyId);

  public abstract String getCompanyName();

  public abstract void setCompanyName(String companyName);

  public abstract String getCountry();

  public abstract void setCountry(String country);

}
