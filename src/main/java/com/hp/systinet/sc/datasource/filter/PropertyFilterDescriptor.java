package com.hp.systinet.sc.datasource.filter;

/**
 * A filter as the user gives it: the column id and the value as text.
 */
public class PropertyFilterDescriptor {

    private final String propertyName;
    private final String value;

    public PropertyFilterDescriptor(String propertyName, String value) {
        this.propertyName = propertyName;
        this.value = value;
    }

    /**
     * The id of the filtered column.
     */
    public String getPropertyName() {
        return propertyName;
    }

    public String getValue() {
        return value;
    }
}
