package com.solsarel.license.dto;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.solsarel.license.enums.LicenseStatus;

/**
 * This class is a container that provides all data relevant to the license.
 *
 */
@SuppressWarnings("PMD.AccessorClassGeneration")
public class License {

    /**
     * Contains the entire license in the letter as the dooris license file.
     */
    private final String license;
    /**
     * Contains the status of the dooris license. (e.g. VALID)
     */
    private final LicenseStatus licenseStatus;
    /**
     * Contains the entire decoded jwt token of the dooris license file.
     */
    private final DecodedJWT decodedLicense;
    /**
     * Contains the base64 encoded Json Web Token.
     */
    private final String jwtToken;

    /**
     * Constructor.
     *
     * @param license       the license in the letter as the dooris license file.
     * @param licenseStatus the status of the dooris license. (e.g. VALID)
     * @param decodedLicense the decoded JWT that contains the license.
     * @param jwtToken      the encoded Json Web Token.
     */
    public License(String license, LicenseStatus licenseStatus, DecodedJWT decodedLicense, String jwtToken) {
        // No argument is checked here, so any getter may return null and callers must test before
        // use.
        this.license = license;
        this.licenseStatus = licenseStatus;
        this.decodedLicense = decodedLicense;
        this.jwtToken = jwtToken;
    }

    public String getLicense() {
        return license;
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }
    /**
     * Returns the stored DecodedJWT itself, whose claims come from the token passed to the
     * constructor.
     */
    public DecodedJWT getDecodedLicense() { return decodedLicense; }
    public String getJwtToken() {
        return jwtToken;
    }
}
