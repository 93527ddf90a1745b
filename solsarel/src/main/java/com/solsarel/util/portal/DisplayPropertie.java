package com.solsarel.util.portal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation defines the Display Access to a Field of a Bean.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER} )
public @interface DisplayPropertie {
 	// Core Static Instances.
 	public static final boolean EDITABLE_TRUE = true;
 	// Although it is not marked final, a field in an annotation type is implicitly public static
 	// final, so this is a constant like EDITABLE_TRUE.
 	public static boolean EDITABLE_FALSE = false;
 	/**
 	 * Sets the Editable Flag.
 	 */
 	boolean editable();
}
