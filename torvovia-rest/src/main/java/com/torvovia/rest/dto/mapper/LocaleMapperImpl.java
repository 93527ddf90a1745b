/*
 * An empty CDI bean; localeAsString comes entirely from the interface default.
 */
package com.torvovia.rest.dto.mapper;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class LocaleMapperImpl implements LocaleMapper {

}
