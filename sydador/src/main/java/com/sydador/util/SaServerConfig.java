/*
 * Provides one process-wide set of server properties. The first getInstance call fixes the source:
 * without an argument the properties are read from a stream found by getConfigStream, and with an
 * argument a copy of the caller's properties is used. Later calls return that same instance, and
 * getValue and hasKey read from it.
 */
package com.sydador.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class SaServerConfig {

    private static Logger classLogger = Logger.getLogger(SaServerConfig.class);

    /**
     * Created lazily and guarded by the class lock that both synchronized getInstance methods
     * take.
     */
    private static SaServerConfig instance = null;
    private Properties props = null;

    /**
     * Tries in order the system class loader, the name as a URI, as a URL, as a file path, and the
     * context class loader. Each failure is swallowed, and null is returned when all attempts
     * fail. If the system property sydador.config is unset, the joined path starts with "null",
     * normally does not exist, and the bare name is used.
     */
    private InputStream getConfigStream(String configuration) throws IOException {
        InputStream result = null;
        String configPath = System.getProperty("sydador.config");
        String configFile = configPath + File.separator + configuration;
        File cfgFile = new File(configFile);
        if (!cfgFile.exists()) {
            configFile = configuration;
        }
        classLogger.debug("Use configuration " + configFile);
        try {
            result = ClassLoader.getSystemResourceAsStream(configFile);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            result = null;
        }
        try {
            // A relative name has no scheme, so toURL throws and the next attempt runs.
            URI uri = new URI(configFile);
            result = uri.toURL().openStream();
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            result = null;
        }
        try {
            URL url = new URL(configFile);
            result = url.openStream();
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            result = null;
        }
        try {
            File file = new File(configFile);
            result = new FileInputStream(file);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            result = null;
        }
        try {
            result =
                     Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * If the first stream is null, props.load throws and the catch retries with
     * config/sydador.properties. If that also fails, the error is logged and props stays empty, so
     * every getValue returns null.
     */
    private SaServerConfig() {
        classLogger.debug("Starting configuration class.");
        props = new Properties();
        try {
            InputStream is = getConfigStream("sydador.properties");
            props.load(is);
        } catch (Exception e) {
            classLogger
                       .debug("Properties file not found at config/sydador.properties. Try next location.");
            try {
                props.load(getConfigStream("config/sydador.properties"));
            } catch (Exception e1) {
                classLogger.error("Properties file not found.", e1);
            }
        }
        classLogger.debug("Starting configuration class finished.");
    };

    private SaServerConfig(Properties serverProps) {
        classLogger.debug("Starting configuration class.");
        props = new Properties();
        // clone makes a shallow copy, so later changes to the caller's Properties object are not
        // seen here.
        props = (Properties) serverProps.clone();
        classLogger.debug("Starting configuration class finished.");
    };

    public synchronized static SaServerConfig getInstance() {
        if (instance == null) {
            instance = new SaServerConfig();
        }
        return instance;
    }

    /**
     * The argument is used only when no instance exists yet; otherwise it is ignored and the
     * existing configuration is returned.
     */
    public synchronized static SaServerConfig getInstance(Properties props) {
        if (instance == null) {
            instance = new SaServerConfig(props);
        }

        return instance;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getValue(String key) {
        classLogger.debug("Get value for key " + key);
        String result = props.getProperty(key);
        classLogger.debug("Value for key is " + result);
        return result;
    }

    public boolean hasKey(String key) {
        classLogger.debug("Check key " + key);
        boolean result = props.containsKey(key);
        classLogger.debug("Check value is " + result);
        return result;
    }
}
