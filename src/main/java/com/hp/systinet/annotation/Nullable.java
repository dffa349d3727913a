package com.hp.systinet.annotation;

import java.lang.annotation.Documented;

/**
 * Documents that a parameter, field or method result may be null.
 */
@Documented
public @interface Nullable {
}
