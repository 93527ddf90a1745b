/*
 * JAXB adapter that writes a Locale as a BCP 47 tag and reads back either hyphenated tags or
 * underscore forms.
 */
package com.solsarel.dashboard.utils;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.LocaleUtils;

public class LocaleAdapter extends XmlAdapter<String, Locale>{
    
    @Override
    public String marshal( Locale v ) throws Exception { 
        return v.toLanguageTag();
    }

    @Override
    public Locale unmarshal( String v ) throws Exception {
        // A hyphen means a language tag such as "en-US"; other strings, such as "en_US", go to
        // LocaleUtils.
        if ( v != null && v.indexOf( '-' ) >= 0 ) {
            return Locale.forLanguageTag( v );
        }
        return LocaleUtils.toLocale(v);
    }

}
