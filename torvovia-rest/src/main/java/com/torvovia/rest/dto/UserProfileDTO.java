/*
 * Carries a user's profile settings between the REST layer and its callers as a mutable bean:
 * company and department data, contact details, references to related people, notification and
 * LDAP-related flags, permission flags and UI preferences. Each value sits in a private field
 * behind a plain getter and setter. Related people are held as nested SimpleDTO objects. Value
 * equality, hashing and the debug string all cover the full set of fields, so two instances with
 * the same contents compare equal and produce the same hash.
 */
package com.torvovia.rest.dto;

import java.util.Objects;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UserProfileDTO {
	// Primitive, so it can never be absent: an unset offset reads as 0 and equals an explicitly
	// set offset of 0, unlike the wrapper-typed fields below.
	private long timezoneOffset;
	private String companyId;
	private String companyName;
	private String country;
	private String personnelNumber;
	private String phoneNumber;
	// Held by reference; getSupervisor hands out this same object, so changes made through it are
	// seen by this DTO and by its equals and hashCode.
	private SimpleDTO supervisor;
	private String department;
	private String costCenter;
	// Wrapper type: null means no value was given and is distinct from 0 in equals.
	private Integer tableRowCount;
	private SimpleDTO departmentChief;
	private SimpleDTO defaultRepresentative;
	private String taskMailLinkTarget;
	// The Boolean flags from here on hold three states, true, false and null; a caller writing if
	// (getNotifyByMail()) gets a NullPointerException on unboxing when the value is null.
	private Boolean notifyByMail;
	private Boolean notifyByMailIfNotPreviousActor;
	private Boolean notifyAsignee;
	private Boolean ignoreLDAPAuthentification;
	private String principalDNPrefix;
	private String principalDNSuffix;
	private String delegationExpression;
	// The permission flags are stored independently; nothing here ties write or execute to read.
	private Boolean permissionRead;
	private Boolean permissionWrite;
	private Boolean permissionExecute;
	private String defaultEmail;
	private Boolean onboardingShown;
	private String responsiveMode;

	public long getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(long timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPersonnelNumber() {
		return personnelNumber;
	}

	public void setPersonnelNumber(String personnelNumber) {
		this.personnelNumber = personnelNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public SimpleDTO getSupervisor() {
		return supervisor;
	}

	// Stores the caller's object itself, so later changes the caller makes to it show through this
	// DTO.
	public void setSupervisor(SimpleDTO supervisor) {
		this.supervisor = supervisor;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}

	public Integer getTableRowCount() {
		return tableRowCount;
	}

	// No range check: null, 0 or a negative count is stored as given.
	public void setTableRowCount(Integer tableRowCount) {
		this.tableRowCount = tableRowCount;
	}

	public SimpleDTO getDepartmentChief() {
		return departmentChief;
	}

	public void setDepartmentChief(SimpleDTO departmentChief) {
		this.departmentChief = departmentChief;
	}

	public SimpleDTO getDefaultRepresentative() {
		return defaultRepresentative;
	}

	public void setDefaultRepresentative(SimpleDTO defaultRepresentative) {
		this.defaultRepresentative = defaultRepresentative;
	}

	public String getTaskMailLinkTarget() {
		return taskMailLinkTarget;
	}

	public void setTaskMailLinkTarget(String taskMailLinkTarget) {
		this.taskMailLinkTarget = taskMailLinkTarget;
	}

	public Boolean getNotifyByMail() {
		return notifyByMail;
	}

	public void setNotifyByMail(Boolean notifyByMail) {
		this.notifyByMail = notifyByMail;
	}

	public Boolean getNotifyByMailIfNotPreviousActor() {
		return notifyByMailIfNotPreviousActor;
	}

	public void setNotifyByMailIfNotPreviousActor(Boolean notifyByMailIfNotPreviousActor) {
		this.notifyByMailIfNotPreviousActor = notifyByMailIfNotPreviousActor;
	}

	public Boolean getNotifyAsignee() {
		return notifyAsignee;
	}

	public void setNotifyAsignee(Boolean notifyAsignee) {
		this.notifyAsignee = notifyAsignee;
	}

	public Boolean getIgnoreLDAPAuthentification() {
		return ignoreLDAPAuthentification;
	}

	public void setIgnoreLDAPAuthentification(Boolean ignoreLDAPAuthentification) {
		this.ignoreLDAPAuthentification = ignoreLDAPAuthentification;
	}

	public String getPrincipalDNPrefix() {
		return principalDNPrefix;
	}

	public void setPrincipalDNPrefix(String principalDNPrefix) {
		this.principalDNPrefix = principalDNPrefix;
	}

	public String getPrincipalDNSuffix() {
		return principalDNSuffix;
	}

	public void setPrincipalDNSuffix(String principalDNSuffix) {
		this.principalDNSuffix = principalDNSuffix;
	}

	public String getDelegationExpression() {
		return delegationExpression;
	}

	public void setDelegationExpression(String delegationExpression) {
		this.delegationExpression = delegationExpression;
	}

	public Boolean getPermissionRead() {
		return permissionRead;
	}

	public void setPermissionRead(Boolean permissionRead) {
		this.permissionRead = permissionRead;
	}

	public Boolean getPermissionWrite() {
		return permissionWrite;
	}

	public void setPermissionWrite(Boolean permissionWrite) {
		this.permissionWrite = permissionWrite;
	}

	public Boolean getPermissionExecute() {
		return permissionExecute;
	}

	public void setPermissionExecute(Boolean permissionExecute) {
		this.permissionExecute = permissionExecute;
	}

	public String getDefaultEmail() {
		return defaultEmail;
	}

	public void setDefaultEmail(String defaultEmail) {
		this.defaultEmail = defaultEmail;
	}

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

	@Override
	public boolean equals(Object o) {
		// Same reference returns true before any field is compared.
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// UserProfileDTO even with identical fields, which keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) return false;
		UserProfileDTO that = (UserProfileDTO) o;
		// The primitive offset is compared with ==. Every other field goes through Objects.equals,
		// which treats two nulls as equal and a null against a value as different. For the
		// SimpleDTO fields it relies on that class's own equals.
		return timezoneOffset == that.timezoneOffset &&
				Objects.equals(companyId, that.companyId) &&
				Objects.equals(companyName, that.companyName) &&
				Objects.equals(country, that.country) &&
				Objects.equals(personnelNumber, that.personnelNumber) &&
				Objects.equals(phoneNumber, that.phoneNumber) &&
				Objects.equals(supervisor, that.supervisor) &&
				Objects.equals(department, that.department) &&
				Objects.equals(costCenter, that.costCenter) &&
				Objects.equals(tableRowCount, that.tableRowCount) &&
				Objects.equals(departmentChief, that.departmentChief) &&
				Objects.equals(defaultRepresentative, that.defaultRepresentative) &&
				Objects.equals(taskMailLinkTarget, that.taskMailLinkTarget) &&
				Objects.equals(notifyByMail, that.notifyByMail) &&
				Objects.equals(notifyByMailIfNotPreviousActor, that.notifyByMailIfNotPreviousActor) &&
				Objects.equals(notifyAsignee, that.notifyAsignee) &&
				Objects.equals(ignoreLDAPAuthentification, that.ignoreLDAPAuthentification) &&
				Objects.equals(principalDNPrefix, that.principalDNPrefix) &&
				Objects.equals(principalDNSuffix, that.principalDNSuffix) &&
				Objects.equals(delegationExpression, that.delegationExpression) &&
				Objects.equals(permissionRead, that.permissionRead) &&
				Objects.equals(permissionWrite, that.permissionWrite) &&
				Objects.equals(permissionExecute, that.permissionExecute) &&
				Objects.equals(defaultEmail, that.defaultEmail) &&
				Objects.equals(responsiveMode, that.responsiveMode) &&
				Objects.equals(onboardingShown, that.onboardingShown);
	}

	@Override
	public int hashCode() {
		// Hashes the same 26 fields that equals compares, in a different order, which changes only
		// the numbers produced and not the contract; the long is boxed and a null field
		// contributes 0. Any field added to equals must be added here too, or equal objects could
		// hash differently.
		return Objects.hash(timezoneOffset, companyId, companyName, country, personnelNumber, phoneNumber, supervisor, department, costCenter, tableRowCount, departmentChief, defaultRepresentative, taskMailLinkTarget, notifyByMail, notifyByMailIfNotPreviousActor, notifyAsignee, ignoreLDAPAuthentification, principalDNPrefix, responsiveMode, principalDNSuffix, delegationExpression, permissionRead, permissionWrite, permissionExecute, defaultEmail, onboardingShown);
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes and nulls print as the text null, so a null
		// companyId appears as companyId='null', the same as the string "null". Nested SimpleDTO
		// values print through their own toString.
		return "UserProfileVO{" +
				"timezoneOffset=" + timezoneOffset +
				", companyId='" + companyId + '\'' +
				", companyName='" + companyName + '\'' +
				", country='" + country + '\'' +
				", personnelNumber='" + personnelNumber + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				", supervisor=" + supervisor +
				", department='" + department + '\'' +
				", costCenter='" + costCenter + '\'' +
				", tableRowCount=" + tableRowCount +
				", departmentChief=" + departmentChief +
				", defaultRepresentative=" + defaultRepresentative+
				", taskMailLinkTarget='" + taskMailLinkTarget + '\'' +
				", notifyByMail=" + notifyByMail +
				", notifyByMailIfNotPreviousActor=" + notifyByMailIfNotPreviousActor +
				", notifyAsignee=" + notifyAsignee +
				", ignoreLDAPAuthentification=" + ignoreLDAPAuthentification +
				", principalDNPrefix='" + principalDNPrefix + '\'' +
				", principalDNSuffix='" + principalDNSuffix + '\'' +
				", delegationExpression='" + delegationExpression + '\'' +
				", permissionRead=" + permissionRead +
				", permissionWrite=" + permissionWrite +
				", permissionExecute=" + permissionExecute +
				", defaultEmail='" + defaultEmail + '\'' +
				", onboardingShown='" + onboardingShown + '\'' +
				", responsiveMode='" + responsiveMode + '\'' +
				'}';
	}
}
