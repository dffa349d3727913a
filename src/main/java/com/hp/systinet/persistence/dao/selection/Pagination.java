package com.hp.systinet.persistence.dao.selection;

/**
 * A page of a query result: the index of its first row and the number of rows.
 */
public class Pagination {

    private final int first;

    private final int count;

    /**
     * @param first index of the first row, from 0
     * @param count number of rows of the page
     */
    public Pagination(int first, int count) {
        this.first = first;
        this.count = count;
    }

    /**
     * @return index of the first row, from 0
     */
    public int getFirst() {
        return first;
    }

    /**
     * @return number of rows of the page
     */
    public int getCount() {
        return count;
    }
}
