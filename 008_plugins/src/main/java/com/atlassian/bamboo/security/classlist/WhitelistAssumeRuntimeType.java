package com.atlassian.bamboo.security.classlist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type a field holds at run time, whitelisted in place of its declared type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WhitelistAssumeRuntimeType {
    Class<?> value();
}
