/*
 * One required role: the role name and the entity class it must be held on, used as an element of
 * ContextualRolesAllowed.
 */
package com.solsarel.security;

import com.solsarel.base.LoomSerializableImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContextualRole {
    String name();

    Class<? extends LoomSerializableImpl> target();

    boolean ignoreArchived() default false;
}
