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
 * Diese Annotation verleiht das "Sorting"/"Sortierungsfaehig" Aspekt einem Feld,
 * 
 * ein "sortierungsfähiges" Feld kennzeichnet,
 * dass die im Feld enthaltenen ID's für die Anzeige sortiert werden sollen
 *
 */
public @interface SortingAspect {
  
}
