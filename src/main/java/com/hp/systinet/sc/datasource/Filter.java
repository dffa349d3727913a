package com.hp.systinet.sc.datasource;

import com.hp.systinet.sc.datasource.filter.StringOperator;

/**
 * A condition on one column: the column, how to compare, and the value.
 */
public class Filter<T> {

    private final String columnId;
    private final StringOperator operator;
    private final T value;

    public Filter(String columnId, StringOperator operator, T value) {
        this.columnId = columnId;
        this.operator = operator;
        this.value = value;
    }

    public String getColumnId() {
        return columnId;
    }

    public StringOperator getOperator() {
        return operator;
    }

    public T getValue() {
        return value;
    }
}
