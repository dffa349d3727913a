package com.hp.systinet.sc.userevent.datasource;

import com.hp.systinet.sc.datasource.ColumnMetadata;
import com.hp.systinet.sc.datasource.Filter;
import com.hp.systinet.sc.datasource.Order;
import com.hp.systinet.sc.datasource.filter.PropertyFilterDescriptor;

import org.hibernate.criterion.DetachedCriteria;

/**
 * One column of a user-event datasource: its value for an event, and how it is described,
 * filtered and sorted.
 */
public interface ColumnStrategy<E> {

    String getColumnId();

    Object getColumnValue(E event);

    /**
     * Makes a filter from the user's input; null when the column cannot be filtered.
     */
    Filter<?> createFilter(PropertyFilterDescriptor filterDescriptor);

    /**
     * Describes the column; null for a column that is not displayed.
     */
    ColumnMetadata createColumnMetadata();

    void applyFilter(Filter<?> filter, CriteriaWrapper criteriaWrapper);

    void applySorting(Order.Direction direction, DetachedCriteria criteria);
}
