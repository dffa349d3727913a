package com.hp.systinet.sc.datasource;

/**
 * The sorting of a datasource: a column and a direction.
 */
public class Order {

    /**
     * Sort direction.
     */
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private final String columnId;
    private final Direction direction;

    public Order(String columnId, Direction direction) {
        this.columnId = columnId;
        this.direction = direction;
    }

    public String getColumnId() {
        return columnId;
    }

    public Direction getDirection() {
        return direction;
    }
}
