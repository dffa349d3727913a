package com.hp.systinet.persistence.spring.dao.hibernate;

/**
 * A filter on one column of a paged query: the column's select alias and the value searched
 * for. A text value may hold the wildcards <code>*</code>, <code>?</code> and <code>%</code>.
 */
public class HibernateQueryFilter {

    private final String columnName;

    private final Object columnValue;

    /**
     * @param columnName the select alias of the filtered column
     * @param columnValue the value searched for
     */
    public HibernateQueryFilter(String columnName, Object columnValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    /**
     * @return the select alias of the filtered column
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * @return the value searched for
     */
    public Object getColumnValue() {
        return columnValue;
    }
}
