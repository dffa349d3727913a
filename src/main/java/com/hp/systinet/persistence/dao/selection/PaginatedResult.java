package com.hp.systinet.persistence.dao.selection;

import java.util.List;

/**
 * One page of a query result with the number of all matching rows.
 *
 * @param <T> type of the rows
 */
public interface PaginatedResult<T> {

    /**
     * @return the rows of the page
     */
    List<T> getRecords();

    /**
     * @return the number of all matching rows
     */
    int getTotalCount();

    /**
     * @return the page asked for; null when all rows were asked for
     */
    Pagination getPagination();
}
