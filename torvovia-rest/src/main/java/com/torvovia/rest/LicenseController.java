/*
 * Serves a read-only JSON endpoint that builds a LicenseInfoDTO from three sources: the license
 * manager's status and feature strings, configuration properties for version, revision and version
 * claim, and the environment of the super-client's profile. The DTO is filled field by field. The
 * expiry date is then overwritten when the status is EXTENSION_PERIOD. The environment lookup runs
 * last inside a catch, so if it fails that field stays unset and the request still succeeds.
 */
package com.torvovia.rest;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.license.LicenseManager;
import com.solsarel.license.enums.LicenseFeature;
import com.solsarel.license.enums.LicenseStatus;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.dto.LicenseInfoDTO;

import io.swagger.annotations.ApiOperation;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * Controller that manages the license information.
 */
@Stateless
@Path("/license")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain(value = "loom")
@Interceptors(ContextHolderInterceptor.class)
public class LicenseController {
	private static final Log logger = LogFactory.getLog(LicenseController.class);

	@EJB
	private LicenseManager licenseManager;

	@EJB
	private IdentityManager identityManager;

	/**
	 * Get the license information.
	 * @return LicenseInfo information.
	 */
	@GET
	@ApiOperation("Get the license information.")
	public LicenseInfoDTO getLicense() {
		// The status is read once and used twice: as the reported string and in the
		// extension-period check below.
		LicenseStatus licenseStatus = licenseManager.getCurrentLicenseStatus();

		LicenseInfoDTO licenseInfoDTO = new LicenseInfoDTO();
		licenseInfoDTO.setLicenseStatus(licenseStatus.toString());
		licenseInfoDTO.setSoftwareVersion(DefaultConfiguration.getPropertyValue("version"));
		// The plain expiry value set here may be replaced further down, so this step must stay
		// before the extension-period check.
		licenseInfoDTO.setLicenseExpiryDate(licenseManager.getStringValue(LicenseFeature.EXPIRY_DATE));
		licenseInfoDTO.setLicenseCustomer(licenseManager.getStringValue(LicenseFeature.CUSTOMER_NAME));
		licenseInfoDTO.setProduct(licenseManager.getStringValue(LicenseFeature.PRODUCT_NAME));
		licenseInfoDTO.setVendorName(licenseManager.getStringValue(LicenseFeature.VENDOR_NAME));
		licenseInfoDTO.setVendorLink(licenseManager.getStringValue(LicenseFeature.VENDOR_LINK));
		licenseInfoDTO.setVendorLogo(licenseManager.getStringValue(LicenseFeature.VENDOR_LOGO));
		licenseInfoDTO.setVendorFavicon(licenseManager.getStringValue(LicenseFeature.VENDOR_FAVICON));
		licenseInfoDTO.setVendorTheme(licenseManager.getStringValue(LicenseFeature.VENDOR_THEME));
		licenseInfoDTO.setRevision(DefaultConfiguration.getPropertyValue("revision"));
		licenseInfoDTO.setVersionClaim(DefaultConfiguration.getPropertyValue("versionClaim"));

		// If the client is in license extension period the expiry date
		// should be set to the date when the extension period is over
		if (licenseStatus == LicenseStatus.EXTENSION_PERIOD) {
			// Overrides the expiry date set above, so during the extension period clients see when
			// that period ends rather than the original expiry.
			licenseInfoDTO.setLicenseExpiryDate(licenseManager.getExpiryDateWithExtensionPeriod());
		}

		// Set the environment of the super-client
		try {
			// Any exception from this lookup, such as a missing super-client or profile, is only
			// logged at info level, and the DTO is returned without an environment.
			Client superClient = identityManager.getSuperClient();
			licenseInfoDTO.setEnvironment(superClient.getClientProfile().getEnvironment());
		} catch (Exception ex) {
			logger.info("Error while getting super-client for license-info!");
		}

		return licenseInfoDTO;
	}
}
