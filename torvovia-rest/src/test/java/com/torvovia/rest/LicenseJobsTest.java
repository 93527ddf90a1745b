/*
 * Checks that the licence endpoint, when no licence file is present, reports its status as the
 * plain string NO_LICENSE.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;

import com.torvovia.rest.dto.LicenseInfoDTO;

import org.junit.Test;

public class LicenseJobsTest extends JobsTestBase {

	@Test
	public void withoutLicenceFileTheStatusIsNoLicense() throws Exception {
		LicenseInfoDTO info = controller(LicenseController.class).getLicense();

		assertEquals("NO_LICENSE", info.getLicenseStatus());
	}
}
