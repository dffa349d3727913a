package com.hp.systinet.repository.structures;

import java.io.Serializable;

/**
 * An artifact type: its id is the SDM name of the type. Equal when the ids are equal.
 */
public class ArtifactType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    /**
     * A type with the given SDM name and an optional display name.
     */
    public ArtifactType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The SDM name of the type.
     */
    public String getId() {
        return id;
    }

    /**
     * The display name, may be null.
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArtifactType && (id == null ? ((ArtifactType) o).id == null : id.equals(((ArtifactType) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
