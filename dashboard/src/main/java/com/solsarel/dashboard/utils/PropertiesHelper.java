/*
 * Reads dashboard.properties from the JBoss config directory the first time a property is asked
 * for and caches the loaded Properties in a static field for later lookups.
 */
package com.solsarel.dashboard.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class PropertiesHelper {
    private static Properties properties = null;

    public static String getProperty(String name){
        String val = "";

        // Loading is lazy, so the file is only read while no Properties object has been stored.
        if(properties==null)
            reloadProperties();

        val = properties.getProperty(name);

        return val;
    }

    private static void reloadProperties(){
        // No path is tried when the jboss.server.config.dir system property is unset or empty.
        if(StringUtils.isNotEmpty(System.getProperty("jboss.server.config.dir"))){
            try{
                File propsFile = new File(System.getProperty("jboss.server.config.dir")+"/dashboard.properties");
                InputStream is = new FileInputStream(propsFile);
                properties = new Properties();
                properties.load(is);
                is.close();
            }
            catch (Exception e){
                System.out.println("Could not find Properties on path " + System.getProperty("jboss.server.config.dir"));
            }
        }
    }

}
