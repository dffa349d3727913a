package com.hp.systinet.pushnotification.api.resolver.property;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supplies properties to notification templates. Every public method
 * {@code getXxx(MessageContext)} of a subclass provides the property {@code xxx} (first letter
 * lowered) for data the resolver accepts.
 */
public abstract class AbstractPropertyResolver<T> {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Whether this resolver supplies properties for the data.
     */
    public abstract boolean accept(T data);

    /**
     * Makes a runtime property key private to this resolver class.
     */
    protected String createRuntimePropertyKey(String key) {
        return getClass().getName() + "." + key;
    }
}
