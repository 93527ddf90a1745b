/*
 * Immutable pair of a property name and a DDC name, displayed as the property followed by the DDC
 * name in brackets.
 */
package com.sydador.bean;

public class PropertyDDCName {

    private final String ddcName;
    private final String property;

    /**
     * The argument order is property first, then DDC name.
     */
    public PropertyDDCName(String prop, String name) {
        ddcName = name;
        property = prop;
    }

    @Override
    public String toString() {
        // For example, property "title" with DDC name "docs" gives "title [docs]"; a null field
        // prints as "null".
        return property + " [" + ddcName + "]";
    }

    /**
     * @return the DDC name
     */
    public String getDdcName() {
        return ddcName;
    }

    /**
     * @return the property
     */
    public String getProperty() {
        return property;
    }
}
