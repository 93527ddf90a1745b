package com.solsarel.util.jaxb;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter for Locale Object to send it via JAXB as a language tag
 *
 */
public class LocaleXmlAdapter extends XmlAdapter<String, Locale> {

	@Override
	public String marshal(Locale locale) throws Exception {
		// Language tags use hyphens, e.g. Locale("de","DE") becomes "de-DE"; a null locale throws.
		return locale.toLanguageTag();
	}

	@Override
	public Locale unmarshal(String languageTag) throws Exception {
		return Locale.forLanguageTag(languageTag);
	}

}
