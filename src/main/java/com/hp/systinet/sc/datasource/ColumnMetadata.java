package com.hp.systinet.sc.datasource;

import java.util.List;

/**
 * Describes a displayed column: its id and, when it offers a choice, its possible values.
 */
public class ColumnMetadata {

    private final String columnId;
    private final List<ColumnValue> possibleValues;

    public ColumnMetadata(String columnId, List<ColumnValue> possibleValues) {
        this.columnId = columnId;
        this.possibleValues = possibleValues;
    }

    public String getColumnId() {
        return columnId;
    }

    /**
     * The values to choose from; null when the column takes any value.
     */
    public List<ColumnValue> getPossibleValues() {
        return possibleValues;
    }
}
