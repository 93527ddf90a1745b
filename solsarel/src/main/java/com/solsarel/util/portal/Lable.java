/*
 * Annotation kept at runtime on methods, types and parameters that carries one label string per
 * language variant; every value defaults to an empty string.
 */
package com.solsarel.util.portal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER} )
public @interface Lable {
 	// Each member is independent, so unset languages stay empty.
 	public String LableEN() default "";
 	public String LableDE() default "";
 	public String LableFR() default "";
 	public String LableIT() default "";
 	public String LableSP() default "";
}
