package com.solsarel.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allowed on parameters and methods; kept at runtime and listed in generated Javadoc.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.PARAMETER, ElementType.METHOD })
/**
 * 
 * Markiert einen Parameter oder eine Methode mit Beschriftungen in verschiedenen Sprachen (de, en, it, fr, sp)
 * 
 */
public @interface Label {

	/**
	 * Task-Titel Deutsch
	 */
	String de() default "";

	/**
	 * Task-Titel English
	 */
	String en() default "";

	/**
	 * Task-Titel Italiano
	 */
	String it() default "";

	/**
	 * Task-Titel French
	 */
	String fr() default "";

	/**
	 * Task-Titel Spanisch
	 */
	String sp() default "";

	/**
	 * Regulärer Ausdruck
	 */
	String expression() default ".*";

	/**
	 * Rolle mit Leserecht (Zuweisung und Anzeige)
	 */
	String roleRead() default "";

	/**
	 * Rolle mit Schreibrecht ( nur relevant bei Beschreibbarem )
	 */
	String roleWrite() default "";

	/**
	 * 
	 * Optional - Sortierreihenfolge
	 * 
	 */
	long order() default 0;
}
