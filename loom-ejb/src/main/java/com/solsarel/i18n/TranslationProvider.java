package com.solsarel.i18n;

import com.solsarel.DefaultConfiguration;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Translation {@link TranslationProvider} is used for translating texts between locales.
 * 
 * The provider class is read from the setting 'translation-provider' in the properties.
 * 
 */
public abstract class TranslationProvider {

    /**
     * Logger
     */
    private static Log logger = LogFactory.getLog(TranslationProvider.class);

    /**
     * Translation provider instance
     */
    private static TranslationProvider provider;

    /**
     * Gets the instance of provider. Reads Translation configuration and
     * initializes instance (Singleton).
     * 
     * @return the instance of provider.
     */
    public static final TranslationProvider getInstance() {
        // Cached after the first success only; a failed lookup returns null and is retried on
        // every later call.
        if (provider != null) {
            return provider;
        }
        // No locking, so concurrent first calls may each build a provider and the last assignment
        // wins.
        String translationProvider = DefaultConfiguration
                .getPropertyValue("translation-provider");
        try {
            if (translationProvider != null) {
                // Class.forName throws rather than returning null, so a missing class always lands
                // in the ClassNotFoundException handler.
                if (Class.forName(translationProvider) != null) {
                    if (TranslationProvider.class.isAssignableFrom(Class
                            .forName(translationProvider))) {
                        // With a config property the class needs a public constructor taking a
                        // JSONObject, without one it needs a no-argument constructor.
                        if (DefaultConfiguration
                                .getPropertyValue("translation-provider-config") != null) {
                            JSONObject config = new JSONObject(
                                    DefaultConfiguration
                                            .getPropertyValue("translation-provider-config"));
                            provider = (TranslationProvider) Class
                                    .forName(translationProvider)
                                    .getDeclaredConstructor(JSONObject.class)
                                    .newInstance(config);
                        } else {
                            provider = (TranslationProvider) Class.forName(
                                    translationProvider).newInstance();
                        }
                        // A class that does not extend TranslationProvider falls through and null
                        // is returned with nothing logged.
                        return provider;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            logger.error("Form provider not found: " + translationProvider);
        } catch (Exception e) {
            logger.error(e);
        }
        // Callers must handle null: no property set, wrong type, or any construction failure.
        return null;
    }

    /**
     * Translates the given input texts from the source locale to the target
     * locale.
     * 
     * @param inputTexts
     *            the texts to translate
     * @param srcLocale
     *            the source locale
     * @param targetLocale
     *            the target locale
     * @return the translated texts
     */
    public abstract List<String> translateList(List<String> inputTexts,
            String srcLocale, String targetLocale);

}
