package com.renvevex.lime.annotation;

import com.renvevex.lime.services.CallHandlingServiceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a screen that handles call events itself, and how.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CallHandling {

    CallHandlingServiceType service() default CallHandlingServiceType.DEFAULT;
}
