package com.solsarel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.solsarel.identity.entities.Client;

/**
 * <p>The system settings: <code>tim.properties</code> shipped in loom-ejb.jar, overlaid by a file of the same
 * name in <code>${jboss.server.config.dir}</code> (and, at deployment, by the super client's resource, see
 * PropertyResourceLoader).</p>
 * <p>Path keys are joined with "-"; the longest key is tried first, e.g.
 * <code>getPropertyValueByPath("taskmail-subject", "de", "Order")</code> tries taskmail-subject-de-Order,
 * taskmail-subject-de and taskmail-subject.</p>
 */
public class DefaultConfiguration {

	static Log logger = LogFactory.getLog(DefaultConfiguration.class);

	public static final String PROPERTIES_FILENAME = "tim.properties";

	public static final Locale SYSTEM_DEFAULT_LOCALE = Locale.GERMAN;

	/**
	 * Loaded on the first read; reloadProperties replaces it.
	 */
	public static Properties properties = null;


	/**
	 * Force to reread tim.properties.
	 */
	public static void reloadProperties() {
		// The whole object is replaced, so a key removed from the files is gone after a reload.
		properties = getProperties(PROPERTIES_FILENAME);
	}


	/**
	 * Reads a properties file from the classpath and then from the server's configuration directory.
	 * 
	 * @param strFileNameGot
	 * @return the properties, empty if the file is found nowhere
	 */
	public static Properties getProperties(String strFileNameGot) {
		Properties props = new Properties();
		// The classpath file is loaded first, then the file in the configuration directory into
		// the same object. Its keys override, and keys it lacks keep their classpath value.
		try (InputStream is = DefaultConfiguration.class.getClassLoader().getResourceAsStream(strFileNameGot)) {
			if (is != null) {
				props.load(is);
			}
		} catch (IOException e) {
			logger.error("cannot read " + strFileNameGot + " from the classpath", e);
		}
		// Outside the server this system property is unset, and only the classpath file counts.
		String strConfigDir = System.getProperty("jboss.server.config.dir");
		if (strConfigDir != null) {
			File file = new File(strConfigDir, strFileNameGot);
			if (file.isFile()) {
				try (InputStream is = new FileInputStream(file)) {
					props.load(is);
				} catch (IOException e) {
					logger.error("cannot read " + file, e);
				}
			}
		}
		return props;
	}


	/**
	 * @param strKeyGot
	 * @return the value or null
	 */
	public static String getPropertyValue(String strKeyGot) {
		// Loads on the first read of any key.
		if (properties == null) {
			reloadProperties();
		}
		return properties.getProperty(strKeyGot);
	}


	/**
	 * @param strKeyGot
	 * @param strDefaultGot
	 * @return the value or strDefaultGot if the key is missing
	 */
	public static String getPropertyValue(String strKeyGot, String strDefaultGot) {
		String strValue = getPropertyValue(strKeyGot);
		return strValue == null ? strDefaultGot : strValue;
	}


	/**
	 * Joins the parts with "-" and drops trailing parts until a key is found (a null part ends the path).
	 * 
	 * @param strPathGot
	 * @return the value of the longest key found or null
	 */
	public static String getPropertyValueByPath(String... strPathGot) {
		int iLength = 0;
		// Only parts before the first null count; e.g. ("a", null, "c") tries just "a". A null
		// first part gives null without any lookup.
		while (iLength < strPathGot.length && strPathGot[iLength] != null) {
			iLength++;
		}
		for (int i = iLength; i > 0; i--) {
			String strValue = getPropertyValue(joinPath(strPathGot, i));
			if (strValue != null) {
				return strValue;
			}
		}
		return null;
	}


	/**
	 * Tries key-lang-definition, key-lang, key-defaultLang-definition, key-defaultLang, key.
	 */
	public static String getPropertyValueByPriority(String strDefaultLangGot, String strKeyGot, String strLangGot, String strDefinitionNameGot) {
		String[][] paths = { { strKeyGot, strLangGot, strDefinitionNameGot }, { strKeyGot, strLangGot },
				{ strKeyGot, strDefaultLangGot, strDefinitionNameGot }, { strKeyGot, strDefaultLangGot } };
		for (String[] path : paths) {
			// A path is skipped when its last part is null; e.g. a null definition name skips the
			// first and third paths.
			if (path[path.length - 1] != null) {
				String strValue = getPropertyValue(joinPath(path, path.length));
				if (strValue != null) {
					return strValue;
				}
			}
		}
		// Last resort: the bare key.
		return getPropertyValue(strKeyGot);
	}


	/**
	 * A per-client setting: key-clientname, else the key itself.
	 */
	public static String getClientProperty(Client clientGot, String strKeyGot) {
		// A null client leaves only the bare key to try.
		return getPropertyValueByPath(strKeyGot, clientGot == null ? null : clientGot.getName());
	}


	/**
	 * Joins the first iLengthGot parts; e.g. ({"a", "b", "c"}, 2) gives "a-b".
	 */
	private static String joinPath(String[] strPathGot, int iLengthGot) {
		StringBuilder sb = new StringBuilder(strPathGot[0]);
		for (int i = 1; i < iLengthGot; i++) {
			sb.append('-').append(strPathGot[i]);
		}
		return sb.toString();
	}
}
