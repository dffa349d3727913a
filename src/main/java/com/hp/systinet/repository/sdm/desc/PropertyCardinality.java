package com.hp.systinet.repository.sdm.desc;

/**
 * How many values a property holds.
 */
public enum PropertyCardinality {
    SINGLE, MULTIPLE;

    /**
     * True for a list-valued property.
     */
    public boolean isMultiple() {
        return this == MULTIPLE;
    }
}
