package com.hp.systinet.repository.structures;

import com.hp.systinet.persistence.dao.hibernate.type.StringValueUserType;

/**
 * Hibernate type storing an {@link ArtifactType} as its id (VARCHAR).
 */
public class ArtifactTypeUserType extends StringValueUserType<ArtifactType> {

    public ArtifactTypeUserType() {
        super(ArtifactType.class);
    }

    protected ArtifactType fromString(String id) {
        return new ArtifactType(id, null);
    }

    protected String toString(ArtifactType value) {
        return value.getId();
    }
}
