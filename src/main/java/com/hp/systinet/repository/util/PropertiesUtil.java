package com.hp.systinet.repository.util;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.UUID;

/**
 * Conversions of property values.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * The uuid of the given stored form; null for null.
     */
    public static Uuid toUuid(String value) {
        return value == null ? null : new Uuid(value);
    }

    /**
     * A new random uuid.
     */
    public static Uuid newUuid() {
        return new Uuid(UUID.randomUUID().toString());
    }
}
