package com.hp.systinet.pushnotification.api.resolver.related;

import com.hp.systinet.pushnotification.api.MessageContext;

import java.util.Collection;

/**
 * Supplies further data objects related to the notification's data; templates reach them as the
 * property {@code relatedData}.
 */
public abstract class AbstractRelatedDataResolver<T> {

    /**
     * Returns the data related to the context's data object.
     */
    public abstract Collection<T> resolveRelatedData(MessageContext messageContext);

    /**
     * Whether this resolver applies to the data.
     */
    public abstract boolean accept(T data);
}
