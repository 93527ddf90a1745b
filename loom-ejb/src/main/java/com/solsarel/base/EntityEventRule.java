package com.solsarel.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is the annotation for adding event listeners to the annotated entity class. An event listener is a class observing and modifying the entity class
 * while performing a default operation on it. Operation by now could be the default 'onMerge' operation.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityEventRule {

	/**
	 * the array of classes which should deliver an implementation of the {@link EntityEventListener} interface.
	 */
	Class<? extends EntityEventListener>[] Class() default BasicEntityEventListener.class;
}
