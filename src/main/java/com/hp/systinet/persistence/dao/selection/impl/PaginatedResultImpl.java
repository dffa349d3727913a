package com.hp.systinet.persistence.dao.selection.impl;

import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;

import java.util.List;

/**
 * A page of rows with the total count.
 *
 * @param <T> type of the rows
 */
public class PaginatedResultImpl<T> implements PaginatedResult<T> {

    private final List<T> records;

    private final int totalCount;

    private final Pagination pagination;

    /**
     * @param records the rows of the page
     * @param totalCount the number of all matching rows
     * @param pagination the page asked for, may be null
     */
    public PaginatedResultImpl(List<T> records, int totalCount, Pagination pagination) {
        this.records = records;
        this.totalCount = totalCount;
        this.pagination = pagination;
    }

    /**
     * {@inheritDoc}
     */
    public List<T> getRecords() {
        return records;
    }

    /**
     * {@inheritDoc}
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * {@inheritDoc}
     */
    public Pagination getPagination() {
        return pagination;
    }
}
