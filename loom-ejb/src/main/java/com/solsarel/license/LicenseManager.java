package com.solsarel.license;

import com.solsarel.license.dto.License;
import com.solsarel.license.enums.IdentificationTokenType;
import com.solsarel.license.enums.LicenseFeature;
import com.solsarel.license.enums.LicenseStatus;

import javax.ejb.Local;

/**
 * Local view of the license bean. Every query reflects the cached license, which is never null: a
 * missing or unusable license shows up as a status rather than a null object. The per-feature
 * getters return null both when there is no decoded license and when the claim is absent. Callers
 * must therefore treat null as "not licensed" and not as a default value. Status values come from
 * parsing in two places: installation, which stores the license only when it is usable, and
 * reloading, which re-evaluates expiry against the current date. A license that was valid can
 * therefore turn into extension-period or expired without being reinstalled. Array-typed claims
 * are not supported by these getters.
 */
@Local
public interface LicenseManager {
    /**
     * Generates an identification-token for the given node. This token is used to verify whether a license
     * can be used on the given node.
     * The token will be returned as a SHA256 hash of a concatenated string of properties that can be
     * extracted from the node.
     * For multi-node tokens the database connection will be used to retrieve these parameters.
     *
     * @return The generated id-token.
     * @throws Exception If the token can not be generated on this node.
     */
    String generateIdentificationToken(IdentificationTokenType identificationTokenType) throws Exception;

    /**
     * The given license will be installed by storing this license as a resource.
     * The following information needs to be verified before a license is installed:
     * Can the license be parsed? -> Parse and read the license based on our own model (JSON)
     * Is the license signature valid? -> Verify the signature
     * Is the expiry date (including the extension period) not before the current date? -> Extract license-details
     * If all these constraints are valid, the license will be cached for future license-fetches.
     *
     * @param license The complete license. This needs to be a full JSON string together with signature and
     *                licensee-information.
     * @return The status of the parsed license, or null if no resource-folder could be found to store it.
     * @see LicenseStatus
     */
    LicenseStatus installLicense(String license);

    /**
     * @return The current status of the installed license.
     * @see LicenseStatus
     */
    LicenseStatus getCurrentLicenseStatus();

    /**
     * Find a certain license-feature derived from the decoded claims of the current license.
     * Do not use this method for properties of types {@code String[]}, {@code int[]}, {@code bool[]}.
     *
     * @param licenseFeature The license-feature that should be extracted from the license claim, chosen from
     *                       the available license-features.
     * @return The extracted claim-value converted to a {@code String} representation or null if the claim
     *         is not existing in the current license.
     * @see LicenseFeature
     */
    String getStringValue(LicenseFeature licenseFeature);

    /**
     * Find a certain license-feature derived from the decoded claims of the current license.
     * Do not use this method for properties of types {@code String[]}, {@code int[]}, {@code bool[]}.
     *
     * @param licenseFeature The license-feature that should be extracted from the license claim, chosen from
     *                       the available license-features.
     * @return The extracted claim-value converted to a {@code Integer} representation or null if the claim
     *         is not existing in the current license.
     * @see LicenseFeature
     */
    Integer getIntValue(LicenseFeature licenseFeature);

    /**
     * Find a certain license-feature derived from the decoded claims of the current license.
     * Do not use this method for properties of types {@code String[]}, {@code int[]}, {@code bool[]}.
     *
     * @param licenseFeature The license-feature that should be extracted from the license claim, chosen from
     *                       the available license-features.
     * @return The extracted claim-value converted to a {@code Boolean} representation or null if the claim
     *         is not existing in the current license.
     * @see LicenseFeature
     */
    Boolean getBooleanValue(LicenseFeature licenseFeature);

    /**
     * @return The date at which the extension-period of the current license ends, as a string value. This is
     *         the date returned by {@link LicenseFeature#EXPIRY_DATE} plus the allowed extension period, or
     *         "-" if the license has no expiry date.
     */
    String getExpiryDateWithExtensionPeriod();

    /**
     * Forces the license to be reloaded (will be called automatically, and should be only called manually on
     * machines with multi-node claims and a manual installation of the license on every worker-node).
     *
     * @return The loaded license.
     */
    License refreshLicense();

}
