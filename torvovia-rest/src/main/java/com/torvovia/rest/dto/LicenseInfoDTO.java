/*
 * Bundles license, vendor branding and build information as thirteen mutable String fields with
 * plain getters and setters. None of them is validated or parsed, including the expiry date, which
 * stays as text. There is no equals or hashCode, so instances compare by identity, as inherited
 * from Object.
 */
package com.torvovia.rest.dto;

public class LicenseInfoDTO {

	/**
	 * Stored as plain text; nothing here checks its format or turns it into a date.
	 */
	private String licenseExpiryDate;
	private String licenseCustomer;
	private String licenseStatus;
	/**
	 * Along with vendorFavicon, this branding value is held here but left out of toString.
	 */
	private String vendorLogo;
	private String vendorFavicon;
	private String vendorName;
	private String vendorLink;
	private String vendorTheme;
	private String softwareVersion;
	private String revision;
	private String environment;
	private String product;
	private String versionClaim;

	public String getLicenseExpiryDate() {
		return licenseExpiryDate;
	}

	public void setLicenseExpiryDate(String licenseExpiryDate) {
		this.licenseExpiryDate = licenseExpiryDate;
	}

	public String getLicenseCustomer() {
		return licenseCustomer;
	}

	public void setLicenseCustomer(String licenseCustomer) {
		this.licenseCustomer = licenseCustomer;
	}

	public String getVendorLogo() {
		return vendorLogo;
	}

	public void setVendorLogo(String vendorLogo) {
		this.vendorLogo = vendorLogo;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getVendorLink() {
		return vendorLink;
	}

	public void setVendorLink(String vendorLink) {
		this.vendorLink = vendorLink;
	}

	public String getVendorTheme() {
		return vendorTheme;
	}

	public void setVendorTheme(String vendorTheme) {
		this.vendorTheme = vendorTheme;
	}

	public String getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVendorFavicon() {
		return vendorFavicon;
	}

	public void setVendorFavicon(String vendorFavicon) {
		this.vendorFavicon = vendorFavicon;
	}

	public String getVersionClaim() {
		return versionClaim;
	}

	public void setVersionClaim(String versionClaim) {
		this.versionClaim = versionClaim;
	}

	@Override
	public String toString() {
		// Lists eleven of the thirteen fields and omits vendorLogo and vendorFavicon; each value
		// is quoted, and a null field prints as 'null'.
		return "LicenseInfoDTO{" +
				"licenseExpiryDate='" + licenseExpiryDate + '\'' +
				", licenseCustomer='" + licenseCustomer + '\'' +
				", licenseStatus='" + licenseStatus + '\'' +
				", vendorName='" + vendorName + '\'' +
				", vendorLink='" + vendorLink + '\'' +
				", vendorTheme='" + vendorTheme + '\'' +
				", softwareVersion='" + softwareVersion + '\'' +
				", environment='" + environment + '\'' +
				", revision='" + revision + '\'' +
				", product='" + product + '\'' +
				", versionClaim='" + versionClaim + '\'' +
				'}';
	}
}
