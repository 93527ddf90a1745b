/*
 * Converts a Locale to its language code only, dropping country and variant.
 */
package com.torvovia.rest.dto.mapper;

import java.util.Locale;

import org.mapstruct.Mapper;

@Mapper(componentModel = "cdi")
public interface LocaleMapper {

    default String localeAsString(Locale value) {
        return value == null ? null : value.getLanguage();
    }

}
