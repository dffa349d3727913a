package com.hp.systinet.annotation;

import java.lang.annotation.Documented;

/**
 * Documents that a parameter, field or method result is never null; on a method, that it
 * accepts no null arguments.
 */
@Documented
public @interface NotNull {
}
