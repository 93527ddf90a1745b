package de.lanlevio.sharepoint.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads sharepoint.properties once from the classpath, then lets a copy under the JBoss config
 * directory override matching keys. Values are read through getProperty, where a system property
 * always wins.
 */
public class PropertiesHelper {
    private Properties props;
    Log logger = LogFactory.getLog(PropertiesHelper.class);
    private static PropertiesHelper instance;

    private PropertiesHelper() {
        props = new Properties();
        String propertiesFileName = "sharepoint.properties";
        // fallback onto classloader so default properties will be read in any case as classpathn should not be empty
        try {
            InputStream is = PropertiesHelper.class.getClassLoader().getResourceAsStream(propertiesFileName);
            // If the resource is missing, getResourceAsStream gives null, load throws, and the
            // warning below is logged. The file step still runs.
            props.load(is);
            logger.info("properties " + propertiesFileName + " loaded via classloader");
            is.close();
        } catch (Exception e) {
            logger.warn("ERROR loading property file via classloader " + propertiesFileName);
        }

        // Only the outer catch switches to System.getProperties(). The inner catch swallows every
        // file error, so that switch is reached only by an exception thrown outside the inner try.
        try {
            if (StringUtils.isNotEmpty(System.getProperty("jboss.server.config.dir"))) {
                try {
                    File propsFile = new File(System.getProperty("jboss.server.config.dir") + "/" + propertiesFileName);
                    InputStream is = new FileInputStream(propsFile);
                    // A second load into the same Properties overrides keys that are already
                    // present and keeps the others, so the file only has to hold what differs.
                    props.load(is);
                    is.close();
                    logger.info("properties " + propertiesFileName + " extended via " + propsFile.getAbsolutePath());
                } catch (Exception e) {
                    logger.debug("Could not find Properties on path " + System.getProperty("jboss.server.config.dir"));
                }
            }
        } catch (Exception e) {
            logger.error("ERROR loading property file " + propertiesFileName);
            // if still no properties in case both props files do not contain configuration
            // System properties should be taken
            if (props.isEmpty()) {
                logger.error("Falling Back on SYSTEM defaults - no configuration present in classpath or configuration folder");
                // This replaces the loaded map with the live JVM properties object, not with a
                // copy.
                props = System.getProperties();
            }
        }
    }

    /**
     * Lazy singleton with no synchronization. Two threads calling first at the same time can each
     * build and load an instance.
     */
    public static PropertiesHelper getInstance() {
        if (instance == null) {
            instance = new PropertiesHelper();
        }
        return instance;
    }

    /**
     * Gets the properties value
     * 
     * @param propName
     *            the name of the property
     * @return the value corresponding to the propName, use of system property is default, than fallback to property
     *         from .props file
     */
    public String getProperty(String propName) {
        // A JVM system property with the same name overrides the file value. For example,
        // -Durl=... on the command line redirects every call.
        String pv = System.getProperty(propName);
        if (pv == null) {
            pv = props.getProperty(propName);
        }
        return pv;
    }

    @SuppressWarnings("unused")
    private void printProperties() {
        System.out.println("username = " + props.getProperty("username"));
        System.out.println("password = " + props.getProperty("password"));
        System.out.println("url = " + props.getProperty("url"));
        System.out.println("list = " + props.getProperty("list"));
        System.out.println("Properties loaded");
    }

}
