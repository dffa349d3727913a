package com.hp.systinet.security.role;

import com.hp.systinet.persistence.dao.hibernate.type.StringValueUserType;

/**
 * Hibernate type that stores a {@link Principal} as its encoded id in a VARCHAR column.
 */
public class PrincipalUserType extends StringValueUserType<Principal> {

    public PrincipalUserType() {
        super(Principal.class);
    }

    protected Principal fromString(String value) {
        return Principal.getPrincipalFromEncodedId(value);
    }

    protected String toString(Principal value) {
        return value.getEncodedId();
    }
}
