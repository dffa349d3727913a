package com.hp.systinet.sc.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a datasource: the id of its object and the value of each column.
 */
public class ResultRow {

    private final Object id;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public ResultRow(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public Object getValue(String columnId) {
        return values.get(columnId);
    }

    public void setValue(String columnId, Object value) {
        values.put(columnId, value);
    }

    /**
     * The column values by column id, in column order.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return id + "=" + values;
    }
}
