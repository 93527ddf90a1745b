/*
 * Annotation kept at runtime that carries one string on a method, type or parameter; BeanPropertie
 * reads it from a property's getter.
 */
package com.solsarel.util.hibernate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER })
public @interface LookupType {

	public String value();

}
