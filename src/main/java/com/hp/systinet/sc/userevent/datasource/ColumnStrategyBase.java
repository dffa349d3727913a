package com.hp.systinet.sc.userevent.datasource;

import com.hp.systinet.sc.datasource.ColumnMetadata;
import com.hp.systinet.sc.datasource.ColumnValue;
import com.hp.systinet.sc.datasource.Filter;
import com.hp.systinet.sc.datasource.Order;
import com.hp.systinet.sc.datasource.filter.PropertyFilterDescriptor;
import com.hp.systinet.sc.datasource.filter.StringOperator;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.SimpleTypeConverter;

/**
 * A column bound to an event property. By default the value is read from the property, the
 * column is not filterable and described only if it offers values, a filter compares for equality
 * and sorting is by the property; the protected helpers let subclasses choose otherwise.
 */
public class ColumnStrategyBase<E> implements ColumnStrategy<E> {

    private final String columnId;
    private final String propertyName;

    public ColumnStrategyBase(String columnId, String propertyName) {
        this.columnId = columnId;
        this.propertyName = propertyName;
    }

    public String getColumnId() {
        return columnId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getColumnValue(E event) {
        return new BeanWrapperImpl(event).getPropertyValue(propertyName);
    }

    public Filter<?> createFilter(PropertyFilterDescriptor filterDescriptor) {
        return null;
    }

    /**
     * Describes a column that offers values (to filter by), otherwise none.
     */
    public ColumnMetadata createColumnMetadata() {
        List<ColumnValue> values = createPossibleColumnValues();
        return values == null ? null : new ColumnMetadata(columnId, values);
    }

    public void applyFilter(Filter<?> filter, CriteriaWrapper criteriaWrapper) {
        applyEqualsFilter(filter, criteriaWrapper, StringOperator.EQUALS);
    }

    public void applySorting(Order.Direction direction, DetachedCriteria criteria) {
        applyPropertyBasedSorting(direction, criteria);
    }

    /**
     * The values the column offers; none by default.
     */
    protected List<ColumnValue> createPossibleColumnValues() {
        return null;
    }

    /**
     * A filter on this column with the input converted to the value type.
     */
    protected Filter<?> createValueFilter(PropertyFilterDescriptor filterDescriptor, Class<?> valueType,
                                          StringOperator operator) {
        Object value = new SimpleTypeConverter().convertIfNecessary(filterDescriptor.getValue(), valueType);
        return new Filter<Object>(columnId, operator, value);
    }

    /**
     * Metadata with the column id and the possible values.
     */
    protected ColumnMetadata createDefaultColumnMetadata() {
        return new ColumnMetadata(columnId, createPossibleColumnValues());
    }

    /**
     * Matches the property case-insensitively against the value anywhere in it; <code>*</code>
     * matches any text.
     */
    protected void applyLikeFilter(Filter<?> filter, CriteriaWrapper criteriaWrapper) {
        String value = String.valueOf(filter.getValue()).replace('*', '%');
        criteriaWrapper.add(Restrictions.ilike(propertyName, value, MatchMode.ANYWHERE));
    }

    /**
     * Matches the property with the operator: LIKE as {@link #applyLikeFilter}, EQUALS exactly.
     */
    protected void applyEqualsFilter(Filter<?> filter, CriteriaWrapper criteriaWrapper, StringOperator operator) {
        if (operator == StringOperator.LIKE) {
            applyLikeFilter(filter, criteriaWrapper);
        } else {
            criteriaWrapper.add(Restrictions.eq(propertyName, filter.getValue()));
        }
    }

    protected void applyPropertyBasedSorting(Order.Direction direction, DetachedCriteria criteria) {
        criteria.addOrder(direction == Order.Direction.DESCENDING
                ? org.hibernate.criterion.Order.desc(propertyName) : org.hibernate.criterion.Order.asc(propertyName));
    }

    /**
     * Sorts the values by label in the context locale.
     */
    protected void sortByLabel(List<ColumnValue> values) {
        final Collator collator = Collator.getInstance(L10n.getContextLocale());
        Collections.sort(values, new Comparator<ColumnValue>() {
            public int compare(ColumnValue o1, ColumnValue o2) {
                return collator.compare(o1.getLabel(), o2.getLabel());
            }
        });
    }
}
