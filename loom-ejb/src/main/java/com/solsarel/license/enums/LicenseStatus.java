package com.solsarel.license.enums;

/**
 * This enum class contains the states of the dooris licence file that should be considered.
 */
public enum LicenseStatus {
    /**
     * Code that switches on a status should handle every constant, including NO_LICENSE.
     */
    VALID,
    INVALID,
    EXPIRED,
    EXTENSION_PERIOD,
    NO_LICENSE
}
