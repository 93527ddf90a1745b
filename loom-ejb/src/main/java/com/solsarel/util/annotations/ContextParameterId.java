package com.solsarel.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and allowed on parameters only, so it can be found by reflection.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.PARAMETER})
/**
 * Diese Annotation markiert den Parameter, dessen "id" benutzt werden soll
 *
 */
public @interface ContextParameterId {
  
  
  
}
