package com.hp.systinet.repository.sdm.properties;

import com.hp.systinet.persistence.dao.hibernate.type.StringValueUserType;

/**
 * Hibernate type storing a {@link Uuid} as its string form (VARCHAR).
 */
public class UuidUserType extends StringValueUserType<Uuid> {

    public UuidUserType() {
        super(Uuid.class);
    }

    protected Uuid fromString(String value) {
        return new Uuid(value);
    }

    protected String toString(Uuid value) {
        return value.toString();
    }
}
