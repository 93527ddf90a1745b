package com.solsarel.base;

/**
 * A versionable objects contain an objectVersion property, in order to validate
 * the version(age) of an object.
 *
 */
public interface Versionable extends BasicEntity {

    /**
     * The name of the object version property.
     *
     */
    public static final String strVERSION_PROPERTY = "objectVersion";

    /**
     * Returns this entity's object version.
     *
     */
    Long getObjectVersion();

    /**
     * Sets this entity's object version.
     *
     */
    void setObjectVersion(Long objectVersion);

}
