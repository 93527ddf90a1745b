package com.solsarel.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and allowed on fields only, so it can be read by reflection.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
/**
 * Diese Annotation verleiht das "Contextual"/"prozesskontextbasiert" Aspekt einem Feld
 *
 */
public @interface ContextualAspect {
}
