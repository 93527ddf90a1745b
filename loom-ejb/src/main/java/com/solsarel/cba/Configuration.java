package com.solsarel.cba;

import com.solsarel.DefaultConfiguration;

import java.util.Properties;

public class Configuration {

	/**
	 * Loaded on the first getPropertyValue call. reloadProperties replaces the whole set.
	 */
	public static Properties properties = null;
	
    // the properties that can be accessed:
	
	// webservice name:
	public static final String SAASTEC_WS = "cba-ws";
	
	// servlet name:
	public static final String SAASTEC_SERVLET = "cba-servlet";
	
	// namespace of cba webservice
	public static final String CBA_WS_NAMESPACE = "http://ws.example/CbaFacadeManager";
	
    // method to reload the properties (required on change of the properties or initially)
    public static final void reloadProperties () {
        // load the properties:
        properties = DefaultConfiguration.getProperties("tim-cba.properties");
    }

    // method to get the value of a specified property of the properties-file:
    public static final String getPropertyValue (String strPropertyNameGot) {
        // set the return-String:
        String strPropertyValue = "";

        // look for properties not yet loaded:
        if (properties == null) {
        	// After loading, a key that is not present yields null from getProperty, not the empty
        	// string set above.
        	reloadProperties();
        }

        // get the value of the desired key:
        strPropertyValue = properties.getProperty(strPropertyNameGot);

        // return the property-value:
        return strPropertyValue;
    }
}
