package com.solsarel.identity.ldap;

import com.solsarel.DefaultConfiguration;
import com.solsarel.security.EncryptionHelper;

import java.util.Properties;

/**
 * This is a class, which serves for reading data from 
 * "tim-ldap.properties" file. Usually, it contains information
 * about LDAP connection.
 **/
public class LDAPConfiguration {


    public static final String PROPERTIES_FILENAME = "tim-ldap.properties";
    /**
     *  Represents basedn property key
     **/
    public static final String strBASE_DN_PROPERTY = "basedn";
    /**
     *  Represents host property key
     **/
    public static final String strHOST_PROPERTY = "host";
    /**
     *  Represents port property key
     **/
    public static final String strPORT_PROPERTY = "port";
    /**
     *  Represents authentication property key
     **/
    public static final String strAUTHENTICATIONTYPE_PROPERTY = "authentication";
    /**
     *  Represents timeout property key
     **/
    public static final String strTIMEOUT_PROPERTY = "timeout";
    /**
     *  Represents contextfactory property key
     **/
    public static final String strCONTEXTFACTORY_PROPERTY = "contextfactory";
    /**
     *  Represents password property key
     **/
    public static final String strPASSWORD_PROPERTY = "password";
    /**
     *  Represents username property key
     **/
    public static final String strUSERNAME_PROPERTY = "username";
    /**
     *  Represents permissiongroup property key
     **/
    public static final String strPERMISSIONBASE_PROPERTY = "permissiongroup";
    /**
     *  Represents group's basedn property key
     **/
    public static final String strGROUPBASE_PROPERTY = "groupbase";
    /**
     *  Represents user's base property key
     **/
    public static final String strUSERBASE_PROPERTY = "userbase";
    /**
     *  Represents groups's search property key
     **/
    public static final String strGROUP_SEARCH_PROPERTY = "group.search";
    /**
     *  Represents users's search property key
     **/
    public static final String strUSER_SEARCH_PROPERTY = "user.search";
    /**
     *  Represents the rangeSize
     **/
    public static final String strRANGE_SIZE = "rangeSize";

    /**
     * Loaded lazily on the first read and shared by every caller; reloadProperties replaces it
     * wholesale.
     */
    public static Properties properties = null;

    /**
     * Force to reread properties.
     **/
    public static final void reloadProperties() {
        properties = DefaultConfiguration.getProperties(PROPERTIES_FILENAME);
    }

    /**
     * Reads exactly one value from "tim-ldap.properties" file.
     *
     * @param strPropertyNameGot the key we have to read;
     * @return appropriate string value.
     **/
    public static final String getPropertyValue(String strPropertyNameGot) {

        // This default is always overwritten below, so a missing key yields whatever decode
        // returns for null, not an empty string.
        String strPropertyValue = ""; //default value

        // Properties are read from file only once; later edits to the file take effect only after
        // reloadProperties is called.
        if (properties == null) {
            reloadProperties();
        }

        strPropertyValue = properties.getProperty(strPropertyNameGot);
        // Every value passes through EncryptionHelper.decode, so plain keys such as host or basedn
        // go through the same path as the password.
        strPropertyValue = EncryptionHelper.decode(strPropertyValue);

        return strPropertyValue;

    }

}
