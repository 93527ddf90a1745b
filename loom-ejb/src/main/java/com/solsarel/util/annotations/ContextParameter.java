/*
 * Marks a method parameter as a context parameter at runtime; code reading it by reflection gets
 * LoomSerializable from Class when no other type is given.
 */
package com.solsarel.util.annotations;

import com.solsarel.base.LoomSerializable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.PARAMETER })
/**
 * Diese Annotation kennzeichnet einen Parameter als Kontext-Parameter
 * 
 */
public @interface ContextParameter {
  public Class<?> Class() default LoomSerializable.class;
}
