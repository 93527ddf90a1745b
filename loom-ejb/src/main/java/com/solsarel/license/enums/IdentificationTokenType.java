/*
 * Maps the two node-layout texts "single-node" and "multi-node" to constants; toString returns the
 * text and fromString looks it up.
 */
package com.solsarel.license.enums;

import org.apache.commons.lang.StringUtils;

public enum IdentificationTokenType{
    SINGLE_NODE("single-node"),
    MULTI_NODE("multi-node");

    private final String text;

    IdentificationTokenType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Matching ignores case, so "Multi-Node" finds MULTI_NODE; blank, null or unknown text returns
     * null, which callers must handle.
     */
    public static IdentificationTokenType fromString(String text) {
        if (StringUtils.isNotBlank(text)) {
            for (IdentificationTokenType identificationTokenType : IdentificationTokenType.values()) {
                if (identificationTokenType.text.equalsIgnoreCase(text)) {
                    return identificationTokenType;
                }
            }
        }
        return null;
    }
}
