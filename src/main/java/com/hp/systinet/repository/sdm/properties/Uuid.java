package com.hp.systinet.repository.sdm.properties;

import java.io.Serializable;

/**
 * Identifier of an artifact. A plain string value; {@link #toString()} gives the stored form.
 */
public final class Uuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    /**
     * Wraps the stored form of a uuid.
     */
    public Uuid(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Uuid value must not be null.");
        }
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uuid && value.equals(((Uuid) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * The stored form.
     */
    @Override
    public String toString() {
        return value;
    }
}
