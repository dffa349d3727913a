package com.hp.systinet.repository.criteria.filtering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Equality filter on artifact attributes ({@code _uuid}, {@code _revision}, {@code _path},
 * {@code _owner}, {@code _domainId}, {@code _deleted}, {@code _artifactSdmName}, {@code name},
 * {@code description}); several filters combine with AND.
 */
public class PropertyFilter {

    private final List<Object[]> conditions = new ArrayList<Object[]>();

    private PropertyFilter() {
    }

    /**
     * Matches artifacts whose property equals the value.
     */
    public PropertyFilter(String property, Object value) {
        conditions.add(new Object[]{property, value});
    }

    /**
     * A filter matching both this filter and the other.
     */
    public PropertyFilter combineAnd(PropertyFilter other) {
        PropertyFilter result = new PropertyFilter();
        result.conditions.addAll(conditions);
        result.conditions.addAll(other.conditions);
        return result;
    }

    /**
     * The (property, value) pairs that must all match.
     */
    public List<Object[]> getConditions() {
        return Collections.unmodifiableList(conditions);
    }
}
