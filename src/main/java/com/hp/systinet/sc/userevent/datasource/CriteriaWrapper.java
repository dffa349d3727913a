package com.hp.systinet.sc.userevent.datasource;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;

/**
 * The query of a datasource, to which column strategies add their filter conditions.
 */
public class CriteriaWrapper {

    private final DetachedCriteria criteria;

    public CriteriaWrapper(DetachedCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Adds a condition to the query.
     */
    public void add(Criterion criterion) {
        criteria.add(criterion);
    }

    public DetachedCriteria getCriteria() {
        return criteria;
    }
}
