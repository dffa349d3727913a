package com.hp.systinet.persistence.spring.dao.hibernate;

import org.hibernate.Query;

/**
 * A value for a named query parameter (<code>:name</code>).
 */
public class HQLSetNamedParam {

    private final String name;

    private final Object value;

    /**
     * @param name the parameter name, without the colon
     * @param value the value
     */
    public HQLSetNamedParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the parameter name
     */
    public String getName() {
        return name;
    }

    /**
     * Binds the value to the query.
     */
    public void apply(Query query) {
        query.setParameter(name, value);
    }
}
