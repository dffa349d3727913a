package com.hp.systinet.repository.sdm;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

/**
 * Creates property values from their string forms.
 */
public class ValuesFactory {

    /**
     * The uuid of the given stored form; null for null.
     */
    public Uuid toUuid(String value) {
        return PropertiesUtil.toUuid(value);
    }
}
