package com.hp.systinet.sc.datasource;

/**
 * One value a column can take, with its display label.
 */
public class ColumnValue {

    private final String label;
    private final Object value;

    public ColumnValue(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }
}
