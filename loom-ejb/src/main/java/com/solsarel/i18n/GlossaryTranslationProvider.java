/*
 * Plain stand-in for the outside machine-translation service that the setting
 * 'translation-provider' names (no such provider is part of the product, and the service
 * is not rebuilt here). It translates whole texts found in a glossary and hands every other
 * text back unchanged.
 *
 * Glossary, from the setting 'translation-provider-config':
 * {"glossary": {"de-en": {"Rechnung": "invoice"}, "en-de": {"invoice": "Rechnung"}}}
 */
package com.solsarel.i18n;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GlossaryTranslationProvider extends TranslationProvider {

	private final JSONObject glossary;

	public GlossaryTranslationProvider() {
		this(new JSONObject());
	}

	public GlossaryTranslationProvider(JSONObject config) {
		// A missing or non-object "glossary" entry gives an empty glossary, so every text comes
		// back unchanged. config itself must not be null.
		this.glossary = config.optJSONObject("glossary") != null ? config.optJSONObject("glossary") : new JSONObject();
	}

	@Override
	public List<String> translateList(List<String> inputTexts, String srcLocale, String targetLocale) {
		// The key is built from the arguments as given, e.g. "de" and "en" give "de-en", so
		// "de_DE" finds nothing.
		JSONObject pair = glossary.optJSONObject(srcLocale + "-" + targetLocale);
		List<String> result = new ArrayList<String>(inputTexts.size());
		for (String text : inputTexts) {
			// Exact, case-sensitive whole-text match. Null and unknown texts pass through, keeping
			// the list's size and order.
			result.add(text != null && pair != null && pair.has(text) ? pair.getString(text) : text);
		}
		return result;
	}
}
