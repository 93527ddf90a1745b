package com.sydador.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class will read the classicconnector.properties file 
 *
 *
 */
public final class  SaClassicConfigReader {
    
    /** The class logger. */
    private static Logger classLogger = Logger.getLogger(SaClassicConfigReader.class);
    /** The properties. */
    private Properties properties;     
    /** The classic config reader. */
    private static SaClassicConfigReader classicConfigReader;      

    /**
     * Instantiates a new sa classic config reader.
     */
    private SaClassicConfigReader (){
        properties = new Properties();
    }
    
    /**
     * Gets the instance.
     *
     * @return singleton object
     */
    public static synchronized SaClassicConfigReader  getInstance(){
        // The lock on getInstance makes sure two threads never create two instances.
        if ( null == classicConfigReader ){
            classicConfigReader = new SaClassicConfigReader();
        }
        return classicConfigReader;
    }
    
    /**
     * Gets the settings for the Server.
     *
     * @return properties
     * @throws IOException if the properties file was not found
     */
    public Properties getSetting() throws IOException {
        
        String cfgServer = "classicconnector.properties";
        // The stream is never closed here after loading.
        InputStream configStream = getConfigStream(cfgServer);
        
        // The fallback resource name has no leading slash, so it resolves relative to this class's
        // package.
        if ( null == configStream ){

            // try to read config from the class's resources
            configStream = this.getClass().getResourceAsStream("classicconnector.properties");
            
            if ( null == configStream ){
                throw new IOException(" Failed to read the  classicconnector.properties");
            }
        }
        // load properties
        properties.load(configStream);
    	
        return properties;
        
    }
    
    /**
     * Gets a stream to a resource.
     *
     * @param configuration the configuration
     * @return the config stream, or null if the resource was not found
     * @throws IOException declared only
     */
    private InputStream getConfigStream (String configuration) throws IOException {
        // If sydador.config is unset, configPath is null and the path becomes "null" plus
        // separator plus name, which will not exist, so the bare name is used.
        String configPath = System.getProperty("sydador.config");
        String configFile = configPath + File.separator + configuration;

        File  cfgFile = new File (configFile);
        // Falls back to the bare name, resolved against the working directory or classpath by the
        // attempts below.
        if ( ! cfgFile.exists() ){
            configFile = configuration;
        }
        classLogger.debug("Use configuration " + configFile);

        InputStream result = null;

        // Tried first for URI-style paths; a plain relative path such as
        // "classicconnector.properties" has no scheme, so toURL throws and the next attempt runs.
        try {           
                  URI uri = new URI(configFile);
                  result = uri.toURL().openStream();
                  if (result != null){
                      return result;
                  }
        } catch (Exception e) {
            result = null;
        }

        // Rejects strings without a protocol through MalformedURLException, which is caught.
        try {
            URL url = new URL (configFile);
            result = url.openStream();
            if (result != null){
                return result;
            }
        } catch (Exception e) {
            result = null;
        }

        // FileInputStream either opens the file or throws, so the null check never fails.
        try {           
            File file = new File(configFile);
            result = new FileInputStream(file);
            if (result != null){
                return result;
            }
        } catch (Exception e) {
            result = null;
        }

        try {           
            // Last resort: classpath lookup, which returns null when the resource is absent.
            result = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile);
        } catch (Exception e) {
            result = null;
        }
        
        return result;
    }
    
}
