/*
 * Builds a sorted list of label entries in properties format for the managed entity classes,
 * taking values from an existing properties file. Keys come from ReflectionHelper's managed
 * entities and their bean properties. compareProperties pairs each key with its value from
 * strOldProperties, and orderLables sorts the result. getLableAsObject returns the sorted entries;
 * getLable writes them to strNewProperties. One shared instance is reached through getInstance.
 */
package com.solsarel.base.LableHelper;

import com.solsarel.util.ExceptionLogHelper;
import com.solsarel.util.hibernate.BeanPropertie;
import com.solsarel.util.hibernate.ReflectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LableHelper {
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Source of existing values; compareProperties reopens and reloads it once for every key.
     */
    private String strOldProperties = "C:/ApplicationResources_de.properties";

    /**
     * Target of writeLableToFile; each write replaces its earlier contents.
     */
    private String strNewProperties = "C:/ApplicationResources_de_new.properties";

    private static LableHelper instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static final LableHelper getInstance() {
        if (instance == null) {
            instance = new LableHelper();
        }
        return instance;
    }

    /**
     * Runs every stage in order and writes the result, logging each finished stage at warn level.
     */
    public final void getLable() {

        Set<String> setProps = getAllPropertiesKeys();
        logger.warn("Properties Got");
        Set<String> setPropsComp = compareProperties(setProps);
        logger.warn("Properties Compared");
        Set<String> setPropsOrd = orderLables(setPropsComp);
        logger.warn("Properties Ordered");
        writeLableToFile(setPropsOrd);
        logger.warn("Properties Written");
    }

    /**
     * Runs the same stages as getLable but returns the sorted entries instead of writing them.
     */
    public final Set<String> getLableAsObject() {

        Set<String> setProps = getAllPropertiesKeys();
        Set<String> setPropsComp = compareProperties(setProps);
        Set<String> setPropsOrd = orderLables(setPropsComp);
        return setPropsOrd;
    }

    private final Set<String> getAllPropertiesKeys() {
        ReflectionHelper.getInstance();
        Set<String> setProps = new HashSet<String>();

        // Each managed class adds its own name as a key, for example com.x.Foo.
        for (Class classGot : ReflectionHelper.setManagedEntities) {
            String strClassName = classGot.getName();
            String strKey = strClassName;
            setProps.add(strKey);
            for (BeanPropertie propertie : BeanPropertie
                .findAllBeanProperties(classGot)) {
                Method m = propertie.getGetter();
                Class classDeclaring = m.getDeclaringClass();
                // Only getters declared by this class itself count, so inherited properties are
                // not listed again under each subclass.
                if (classDeclaring.equals(classGot)) {
                    String strPropertieName = propertie.getPropertieName();
                    // Builds class name, dot, equals sign, property, for example com.x.Foo.=bar;
                    // compareProperties splits on that dot and equals sign.
                    strKey = strClassName + ".";
                    String strKeyVal = strKey + "=" + strPropertieName;
                    setProps.add(strKeyVal);
                }
            }

        }
        return setProps;
    }

    private final Set<String> compareProperties(Set<String> setPropsGot) {
        Set<String> setReturn = new HashSet<String>();
        try {
            for (String strProp : setPropsGot) {
                Properties properties = new Properties();
                // The regex .= matches any character followed by an equals sign, so com.x.Foo.=bar
                // gives [com.x.Foo, bar] and a bare class name gives one element.
                String[] arKeyGot = strProp.split(".=");

                FileInputStream fisOld = new FileInputStream(strOldProperties);
                try {
                    properties.load(fisOld);
                } finally {
                    fisOld.close();
                }
                String strLine = null;
                boolean bBreak = false;
                if (arKeyGot.length == 2) {
                    strLine = properties.getProperty(arKeyGot[0] + "."
                        + arKeyGot[1]);
                }

                // A found value gives com.x.Foo.bar=value; bBreak then stops the empty entry below
                // from being added as well.
                if (!arKeyGot.equals(null) && strLine != null
                    && !strLine.equalsIgnoreCase(null)) {

                    String strAdd = arKeyGot[0] + "." + arKeyGot[1] + "="
                        + strLine;
                    setReturn.add(strAdd);
                    bBreak = true;
                }
                // Adds a class entry with its value; a missing key leaves the text null after the
                // equals sign, because concatenating a null reference prints null.
                if (arKeyGot.length == 1) {
                    String strKey = properties.getProperty(strProp);
                    setReturn.add(strProp + "=" + strKey);
                }
                // Property keys absent from the old file are still listed, with an empty value, as
                // com.x.Foo.bar=.
                if (!bBreak && arKeyGot.length == 2) {
                    String strAdd = arKeyGot[0] + "." + arKeyGot[1] + "=";
                    setReturn.add(strAdd);
                }

            }
        } catch (FileNotFoundException e) {
            // A read failure ends the loop, and the entries collected so far are still returned.
            logger.warn(ExceptionLogHelper.formatException(e), e);
        } catch (IOException e) {
            logger.warn(ExceptionLogHelper.formatException(e), e);
        }
        return setReturn;
    }

    /**
     * Returns a TreeSet, so entries iterate in String natural order: com.x.Foo.bar=... comes
     * before com.x.Foo=... because a dot sorts before an equals sign.
     */
    private final Set<String> orderLables(Set<String> setLableGot) {
        String[] arLables = setLableGot.toArray(new String[setLableGot.size()]);
        int i = 0;
        for (String strLable : setLableGot) {
            arLables[i] = strLable;
            i++;
        }
        Arrays.sort(arLables);
        Collection<String> colReturn = Arrays.asList(arLables);
        return new TreeSet<String>(colReturn);
    }

    private final void writeLableToFile(Set<String> setLableGot) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(
                strNewProperties));
            for (String strLable : setLableGot) {
                // Each entry becomes one newline-terminated line; getBytes encodes it in the
                // platform default charset.
                strLable += "\n";
                fos.write(strLable.getBytes());
            }
            fos.close();
        } catch (IOException e) {
            logger.warn(ExceptionLogHelper.formatException(e), e);
        }
    }

}
