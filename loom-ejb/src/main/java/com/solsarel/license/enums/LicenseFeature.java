/*
 * Names license feature keys, each with a lowercase hyphenated id that toString returns, such as
 * "max-users" for MAX_USERS; no lookup from id back to constant is defined here.
 */
package com.solsarel.license.enums;

public enum LicenseFeature {

    // base
    IDENTIFICATION_TOKEN("id-token"),
    IDENTIFICATION_TOKEN_TYPE("id-token-type"),
    MAX_USERS("max-users"),
    LICENSE_ISSUER("license-issuer"),
    EXPIRY_DATE("expiry-date"),
    NO_ID_TOKEN_CHECK("no-id-token-check"),
    CUSTOMER_NAME("customer-name"),

    // vendor
    VENDOR_LOGO("vendor-logo"),
    VENDOR_FAVICON("vendor-favicon"),
    VENDOR_NAME("vendor-name"),
    VENDOR_LINK("vendor-link"),
    VENDOR_THEME("vendor-theme"),
    PRODUCT_NAME("product-name");

    private final String featureId;

    LicenseFeature(String featureId) {this.featureId = featureId;}

    @Override
    public String toString() {
        return featureId;
    }
}
