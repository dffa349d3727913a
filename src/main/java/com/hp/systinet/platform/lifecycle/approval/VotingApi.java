package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Voting on approval requests and finding the requests.
 */
public interface VotingApi {

    /**
     * Approval requests that got all required votes but are not promoted yet.
     */
    public List<ApprovalData> findApprovedRequests();

    /**
     * Every pending approval request.
     */
    public List<ApprovalData> findAllPendingRequests();

    /**
     * A page of the approval requests the current user may still vote on.
     */
    public PaginatedResult<ApprovalData> findPendingRequestsForUser(Pagination pagination, Order order,
            HibernateQueryFilter hibernateQueryFilter);

    /**
     * A page of the approval requests the current user may still vote on, as maps of their
     * displayed values.
     */
    public PaginatedResult<Map<String, Object>> findPendingRequestsForUserMap(Pagination pagination, Order order,
            HibernateQueryFilter hibernateQueryFilter);

    /**
     * A page of the pending approval requests the current user made, as maps of their displayed
     * values.
     */
    public PaginatedResult<Map<String, Object>> findMyPendingPromotionRequestsMap(Pagination pagination, Order order,
            HibernateQueryFilter hibernateQueryFilter);

    /**
     * A page of the running approval requests the current user has to do with, as maps of their
     * displayed values.
     */
    public PaginatedResult<Map<String, Object>> findAllPromotionRequests(Pagination pagination, Order order,
            HibernateQueryFilter hibernateQueryFilter);

    /**
     * The running approval requests (root records) the user made that started by endingDate, at
     * most maxResults.
     */
    public List<GovernanceRecord> findRunningPromotionRequests(String userName, Date endingDate, int maxResults);

    /**
     * Records the user's vote on the request; a rejection fails the approval, the last missing
     * approval finishes it.
     *
     * @throws LifecycleException when the request already failed or the user may not vote
     */
    public void vote(ApprovalData approvalData, ApprovalResponse response) throws LifecycleException;

    /**
     * Keeps in the response only the groups and roles that may vote on the request.
     */
    public void retainOnlyValidGroupsAndRoles(ApprovalData approvalData, ApprovalResponse approvalResponse);

    /**
     * The approval data of the artifact for the given promotion.
     */
    public List<ApprovalData> getApprovalData(Uuid artifactUuid, Uuid promotionUuid);

    /**
     * Votes required by the first approval datum of the list; 0 for an empty list.
     */
    public Integer getRequiredVotes(List<ApprovalData> ad);

    /**
     * Votes cast on the first approval datum of the list (a response counts once per group it
     * votes for); 0 for an empty list.
     */
    public Integer getVoteCount(List<ApprovalData> ad);
}
