package com.hp.systinet.platform.lifecycle.approval.dao;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Approval lookups. The methods returning maps key each row by the aliases in their query's select
 * list.
 */
public interface ApprovalDao {

    /**
     * Returns approvals whose canPromote flag is set and that carry a response from the given
     * user.
     */
    public List<ApprovalData> findApprovedRequests(String userName);

    /**
     * Pending means not yet promotable, with the governance record in transition and the approval
     * belonging to the record's current promotion.
     */
    public List<ApprovalData> findAllPendingRequests();

    /**
     * Same rows and total count as findPendingRequestsForUserMap, with each row reduced to its
     * ApprovalData entity.
     */
    public PaginatedResult<ApprovalData> findPendingRequestsForUser(Pagination pagination, Order order, HibernateQueryFilter hibernateQueryFilter);

    /**
     * Get all approval data of pending request for approver, returned as a map.
     *
     * @param pagination
     * @param order
     * @param hibernateQueryFilter
     *
     * @return
     */
    public PaginatedResult<Map<String,Object>> findPendingRequestsForUserMap(Pagination pagination, Order order,
                                                          HibernateQueryFilter hibernateQueryFilter);

    /**
     * Gets pending promotion requests for the particular user
     *
     * @param pagination
     * @param order
     * @param hibernateQueryFilter
     * @return
     */
    public PaginatedResult<Map<String,Object>> findMyPendingPromotionRequestsMap(Pagination pagination, Order order,
                                                          HibernateQueryFilter hibernateQueryFilter);

    /**
     * Get all promotion requests recorded in the approval history.
     *
     * @param pagination
     * @param order
     * @param hibernateQueryFilter
     * @return
     */
    public PaginatedResult<Map<String,Object>> findAllPromotionRequests(Pagination pagination, Order order,
                                                                                          HibernateQueryFilter hibernateQueryFilter);

    /**
     * Find currently running promotion requests with provided user as requester. Result will be sorted by start date,
     * from latest to oldest.
     *
     * @param currentUserName
     *
     * @param endingDate
     *            Approval will start at or before the time specified.
     * @param maxResults
     * @return
     */
    public List<GovernanceRecord> findRunningPromotionRequests(String currentUserName, Date endingDate, int maxResults);
}
