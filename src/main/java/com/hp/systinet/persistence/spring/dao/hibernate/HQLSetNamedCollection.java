package com.hp.systinet.persistence.spring.dao.hibernate;

import java.util.Collection;

import org.hibernate.Query;

/**
 * The values of a named list parameter, as in <code>x IN (:name)</code>.
 */
public class HQLSetNamedCollection {

    private final String name;

    private final Collection<?> values;

    /**
     * @param name the parameter name, without the colon
     * @param values the values
     */
    public HQLSetNamedCollection(String name, Collection<?> values) {
        this.name = name;
        this.values = values;
    }

    /**
     * @return the parameter name
     */
    public String getName() {
        return name;
    }

    /**
     * Binds the values to the query. An empty collection is bound as a single null, so that
     * <code>x IN (:name)</code> stays valid and matches nothing.
     */
    public void apply(Query query) {
        if (values == null || values.isEmpty()) {
            query.setParameter(name, null);
        } else {
            query.setParameterList(name, values);
        }
    }
}
