package com.hp.systinet.configuration.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean field that is filled from the settings key given as the value when the bean is
 * created (see {@link com.hp.systinet.configuration.ConfigurationPropertyInjector}). The field
 * keeps its value when the key is not set.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationPropertyNameAware {

    /**
     * @return the settings key, e.g. <code>platform.lifecycle.notify.approvers</code>
     */
    String value();
}
