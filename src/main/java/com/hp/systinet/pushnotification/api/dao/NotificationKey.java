/*
 * Value key of a delayed notification: two keys are equal when they hold the same type constant
 * and equal unique ids, with two null ids counting as equal.
 */
package com.hp.systinet.pushnotification.api.dao;

import org.apache.commons.lang.ObjectUtils;

/**
 * Identifies a delayed notification so that it can be replaced or cancelled.
 */
public class NotificationKey {

    private final NotificationType type;
    private final String uniqueId;

    public NotificationKey(NotificationType type, String uniqueId) {
        this.type = type;
        this.uniqueId = uniqueId;
    }

    public NotificationType getType() {
        return type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        // Enum constants are singletons, so == is enough for the type; ObjectUtils.equals also
        // accepts a null uniqueId on either side.
        return o instanceof NotificationKey && type == ((NotificationKey) o).type
                && ObjectUtils.equals(uniqueId, ((NotificationKey) o).uniqueId);
    }

    @Override
    public int hashCode() {
        // Matches equals: ObjectUtils.hashCode gives 0 for null, so a key with a null type and
        // null id hashes to 0.
        return ObjectUtils.hashCode(type) * 31 + ObjectUtils.hashCode(uniqueId);
    }

    @Override
    public String toString() {
        return type + ":" + uniqueId;
    }
}
