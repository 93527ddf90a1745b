/*
 * Checks the licence check without any real licence. After init, the generated identification
 * token must be 64 lowercase hex characters, the status must be NO_LICENSE, and the expiry is
 * shown as -. A hand-built licence that carries the real token but a signature that cannot verify
 * is rejected as INVALID and leaves the status unchanged.
 */
package com.solsarel.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.license.enums.IdentificationTokenType;
import com.solsarel.license.enums.LicenseStatus;

import org.junit.Test;

/**
 * The licence check stays in force; no licence is made.
 */
public class LicenseManagerTest extends CoreTestBase {

	@Test
	public void withoutLicenceTheStatusIsNoLicenseAndAForgedOneIsInvalid() throws Exception {
		LicenseManagerImpl licenseManager = bean(LicenseManagerImpl.class);
		// init runs before any other call, since the status and token below are read from the
		// manager's state.
		licenseManager.init();

		String idToken = licenseManager.generateIdentificationToken(IdentificationTokenType.SINGLE_NODE);
		assertTrue(idToken, idToken.matches("[0-9a-f]{64}"));
		assertEquals(LicenseStatus.NO_LICENSE, licenseManager.getCurrentLicenseStatus());
		assertEquals("-", licenseManager.getExpiryDateWithExtensionPeriod());

		String forged = "{\"algorithm\":\"eyJhbGciOiJSUzI1NiIsInR5cCI6IkpXVCJ9\",\"license\":{\"id-token\":\"" + idToken
				+ "\",\"id-token-type\":\"single-node\",\"expiry-date\":\"2099-01-01\",\"max-users\":1000},\"signature\":\"AAAA\"}";
		// The signature value cannot verify, so the licence is refused even though the id token
		// and type match this node.
		assertEquals(LicenseStatus.INVALID, licenseManager.installLicense(forged));
		assertEquals(LicenseStatus.NO_LICENSE, licenseManager.getCurrentLicenseStatus());
	}
}
