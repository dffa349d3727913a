package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.audit.Event;
import com.hp.systinet.audit.EventDispatcher;
import com.hp.systinet.audit.EventFactory;
import com.hp.systinet.audit.EventResult;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.approval.dao.ApprovalDao;
import com.hp.systinet.platform.lifecycle.audit.LifecyclePromotionEvent;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventFactory;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.userevent.UserEventService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the VotingApi interface.
 * 
 * @see VotingApi
 *
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class VotingApiImpl implements VotingApi {

    /**
     * Through the class-level annotation, each public method joins an open transaction or starts a
     * read-write one. The response, flag and state changes of a vote therefore share one
     * transaction.
     */
    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private ApprovalDao approvalDao;

    @Autowired
    private ManageApprovalApi manageApprovalApi;

    @Autowired(required = true)
    private EventFactory eventFactory;

    @Autowired
    private LifecycleUserEventFactory userEventFactory;

    @Autowired
    private UserEventService userEventService;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    /**
     * Return all approval promotion requests which are already fully approved
     * but have not been yet promoted to next state.
     * </p>
     * Pagination is ignored!
     * 
     * @return all approvals with all required responses which were not yet
     *         processed
     */
    public List<ApprovalData> findApprovedRequests() {
        // Results are scoped to the caller's name from the current security context. A plain List
        // is returned, so no pagination applies.
        String userName = SecurityContext.current().getName();
        return approvalDao.findApprovedRequests(userName);
    }

    /**
     * Finds the pending approval promotion requests. As result there are
     * returned all approval promotion requests (<tt>ApprovalData</tt> objects)
     * which were checked successfully, but the user has not voted for all of
     * them yes.
     * 
     * @return pending approval promotion requests
     */
    public List<ApprovalData> findAllPendingRequests() {
        return approvalDao.findAllPendingRequests();
    }

    /**
     * Finds the pending approval promotion requests for the current user.
     * 
     * @return pending approval promotion requests
     */
    public PaginatedResult<ApprovalData> findPendingRequestsForUser(
            final Pagination pagination, final Order order,
            final HibernateQueryFilter hibernateQueryFilter) {
        return approvalDao.findPendingRequestsForUser(pagination, order,
                hibernateQueryFilter);
    }

    /**
     * Finds the pending approval promotion requests for the current user. Using special query which returns just a map of needed values
     *
     * @param pagination     includes defnition of page size and page number
     * @param order          defines the order by which the result will be ordered
     * @param hibernateQueryFilter     database filtering on request uuid and artifact name
     * @return pending approval promotion requests
     */
    public PaginatedResult<Map<String, Object>> findPendingRequestsForUserMap(
            final Pagination pagination, final Order order,
            final HibernateQueryFilter hibernateQueryFilter) {

        return approvalDao.findPendingRequestsForUserMap(pagination, order, hibernateQueryFilter);
    }

    /**
     * Finds all pending approval promotion requests. Using special query which returns just a map of needed values
     *
     * @param pagination     includes defnition of page size and page number
     * @param order          defines the order by which the result will be ordered
     * @param hibernateQueryFilter     database filtering on request uuid, artifact name and user name
     * @return pending approval promotion requests
     */
    public PaginatedResult<Map<String, Object>> findMyPendingPromotionRequestsMap(
            final Pagination pagination, final Order order,
            final HibernateQueryFilter hibernateQueryFilter) {

        return approvalDao.findMyPendingPromotionRequestsMap(pagination, order, hibernateQueryFilter);
    }

    /**
     * Returns the running promotion requests. The pagination is not used in this method. 
     *
     * @return the user pending promotion requests
     */
    public List<GovernanceRecord> findRunningPromotionRequests(String userName, Date endingDate, int maxResults) {
        return approvalDao.findRunningPromotionRequests(userName, endingDate, maxResults);
    }


    /**
     * Finds the approval promotion requests that are running and the current user have voted for. As result there are
     * returned all approval promotion requests (<tt>ApprovalData</tt> objects),
     * even than the user has something in common.
     * 
     * @return the user pending promotion requests
     */
    public PaginatedResult<Map<String, Object>> findAllPromotionRequests(
            final Pagination pagination, final Order order,
            final HibernateQueryFilter hibernateQueryFilter) {
        return approvalDao.findAllPromotionRequests(pagination, order,
                hibernateQueryFilter);
    }

    /**
     * Method performs a vote of the user for the ApprovalData.
     * 
     * @param approvalData
     *            the approval data of the promotion request
     * @param response
     *            the resonse by the user to the promotion requests
     * @throws LifecycleException signals that user tries to vote for failed action
     * or the user is not allowed to vote
     */
    public void vote(ApprovalData approvalData, ApprovalResponse response)
            throws LifecycleException {

        // reload the approval data in case the passed object is detached
        approvalData = lifecycleDao.getRuntimeData(approvalData.getBaseUuid(),
                ApprovalData.class);

        // validate if user can voted on the request
        validateVoteParameters(approvalData, response);

        // validate approver
        // if user is not an approver or has
        // already voted than rather just do nothing in silence (security thing)
        if (approvalData.checkApprover(response)) {

            // Once the request is promotable, further approver responses are neither recorded nor
            // audited, and the call returns without error.
            if (!approvalData.getCanPromote()) {
                // retain only valid groups and roles from the response object
                retainOnlyValidGroupsAndRoles(approvalData, response);

                // The response is added after trimming, so getVoteCount counts only groups that
                // this request lists as voters.
                approvalData.getResponses().add(response);

                // evaluate request
                GovernanceRecord governanceRecord = approvalData
                        .getGovernanceRecord();
                // A single negative response fails the whole request at once. A positive one is
                // only recorded, and promotion waits for updateCanTransfer below.
                if (!response.getResponse()) {
                    // immediately reject request
                    manageApprovalApi.approvalFailed(governanceRecord);
                    // audit
                    Event ae = eventFactory.createEvent(
                            LifecyclePromotionEvent.getBaseDescriptor(),
                            LifecyclePromotionEvent.REQUEST_DENIED,
                            EventResult.INFO, approvalData.getBaseUuid()
                                    .toString(),
                            new L10nLifecycle("audit_request_denied")
                                    .arg(approvalData.getBaseUuid().toString())
                                    .getString());
                    EventDispatcher.fire(ae);
                    // user notify
                    createUserEvent(
                            LifecycleUserEventType.APPROVAL_REQUEST_DENIED,
                            governanceRecord, response.getResponseDescription());
                } else {
                    // audit
                    Event ae = eventFactory.createEvent(
                            LifecyclePromotionEvent.getBaseDescriptor(),
                            LifecyclePromotionEvent.REQUEST_APPROVED,
                            EventResult.INFO, approvalData.getBaseUuid()
                                    .toString(),
                            new L10nLifecycle("audit_request_approved").arg(
                                    approvalData.getBaseUuid().toString())
                                    .getString());
                    EventDispatcher.fire(ae);
                    // user notify
                    createUserEvent(
                            LifecycleUserEventType.APPROVAL_REQUEST_PROCESSED,
                            governanceRecord, response.getResponseDescription());
                }

                // update transfer state
                Boolean updateCanTransfer = approvalData.updateCanTransfer();
                // Storing the flag makes the guard above skip every later vote on this request.
                approvalData.setCanPromote(updateCanTransfer);

                // TODO: not sure if needed to fire event here
                if (updateCanTransfer) {
                    // Because canPromote was false on entry, this runs only for the vote that
                    // makes the request transferable.
                    manageApprovalApi.approve(approvalData
                            .getGovernanceRecord());
                }
            }

        }
    }

    private void createUserEvent(LifecycleUserEventType type,
            GovernanceRecord governanceRecord, String responseDescription) {
        // Only root governance records notify users. Votes on other records produce audit events
        // but no user event.
        if (governanceRecord.isRoot()) {
            ArtifactBase rootArtifact = lifecycleCommonPrivateApi
                    .getArtifactAsAdmin(governanceRecord.getArtifactUuid(),
                            ArtifactPartSelector.ALL_PROPERTIES);
            LifecycleUserEvent event = userEventFactory.newEvent(type,
                    rootArtifact, responseDescription);
            userEventService.createEvent(event);
        }
    }

    /**
     * Throws before vote() changes any state. Each rejection first fires an ERROR audit event
     * whose key depends on the response's yes or no value.
     */
    private void validateVoteParameters(ApprovalData approvalData,
            ApprovalResponse response) throws LifecycleException {

        // Checked before voter eligibility, so a failed request reports approval_failed even to a
        // user who could not vote.
        if (approvalData.checkFailed()) {
            if (!response.getResponse()) {
                // audit
                Event ae = eventFactory.createEvent(
                        LifecyclePromotionEvent.getBaseDescriptor(),
                        LifecyclePromotionEvent.REQUEST_DENIED,
                        EventResult.ERROR, approvalData.getBaseUuid()
                                .toString(),
                        new L10nLifecycle("audit_request_denied_already_failed").arg(
                                approvalData.getBaseUuid().toString())
                                .getString());
                EventDispatcher.fire(ae);
            } else {
                // audit
                Event ae = eventFactory.createEvent(
                        LifecyclePromotionEvent.getBaseDescriptor(),
                        LifecyclePromotionEvent.REQUEST_APPROVED,
                        EventResult.ERROR, approvalData.getBaseUuid()
                                .toString(),
                        new L10nLifecycle("audit_request_approved_already_failed").arg(
                                approvalData.getBaseUuid().toString())
                                .getString());
                EventDispatcher.fire(ae);
            }
            throw new LifecycleException(
                    new L10nLifecycle("approval_failed"));
        }

        if (!approvalData.canUserVote()) {
            if (!response.getResponse()) {
                // audit
                Event ae = eventFactory.createEvent(
                        LifecyclePromotionEvent.getBaseDescriptor(),
                        LifecyclePromotionEvent.REQUEST_DENIED,
                        EventResult.ERROR, approvalData.getBaseUuid()
                                .toString(),
                        new L10nLifecycle("audit_request_denied_failed").arg(
                                approvalData.getBaseUuid().toString())
                                .getString());
                EventDispatcher.fire(ae);
            } else {
                // audit
                Event ae = eventFactory.createEvent(
                        LifecyclePromotionEvent.getBaseDescriptor(),
                        LifecyclePromotionEvent.REQUEST_APPROVED,
                        EventResult.ERROR, approvalData.getBaseUuid()
                                .toString(),
                        new L10nLifecycle("audit_request_approved_failed").arg(
                                approvalData.getBaseUuid().toString())
                                .getString());
                EventDispatcher.fire(ae);
            }
            // The message carries the request uuid, the record's in-transition value and the voter
            // set.
            throw new LifecycleException(new L10nLifecycle(
                    "user_cannot_vote").arg(
                    approvalData.getBaseUuid().toString()).arg(
                    approvalData.getGovernanceRecord().getInTransition()).arg(
                    approvalData.getVoters()));
        }
    }

    /**
     * Retains only those from groups and roles in the approvalResponse whom can
     * vote on it.
     * 
     * @see java.util.Set#retainAll(Collection) for more info.
     * @param approvalData
     * @param approvalResponse
     */
    public void retainOnlyValidGroupsAndRoles(ApprovalData approvalData,
            ApprovalResponse approvalResponse) {

        // Validate throws IllegalArgumentException on null.
        Validate.notNull(approvalData, "Approval data must not be null.");
        Validate.notNull(approvalResponse, "Approval response uuid must not be null.");

        // Voter records that are neither groups nor roles add no names here.
        Set<String> validGroups = new HashSet<String>();
        Set<String> validRoles = new HashSet<String>();

        for (ApprovalStateDataRecord approvalStateDataRecord : approvalData.getVoters()) {
            if (approvalStateDataRecord instanceof ApprovalStateDataRecordGroup) {
                validGroups.add(approvalStateDataRecord.getName());
            } else if (approvalStateDataRecord instanceof ApprovalStateDataRecordRole) {
                validRoles.add(approvalStateDataRecord.getName());
            }
        }

        // Trims the response's own sets in place, so they must be modifiable. Example: voter
        // groups {A, B} and response groups {B, C} leave {B}. With no group voters the set is
        // emptied.
        approvalResponse.getGroupNames().retainAll(validGroups);
        approvalResponse.getRoleNames().retainAll(validRoles);
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.platform.lifecycle.approval.VotingApi#getApprovalData(com.hp.systinet.repository.sdm.properties.Uuid, com.hp.systinet.repository.sdm.properties.Uuid)
     */
    public List<ApprovalData> getApprovalData(Uuid artifactUuid,
            Uuid promotionUuid) {
        // Returns every matching record. getRequiredVotes and getVoteCount read only the first.
        return lifecycleDao.getRuntimeData(artifactUuid, promotionUuid,
                ApprovalData.class);
    }

    /* (non-Javadoc)
     * @see com.hp.systinet.platform.lifecycle.approval.VotingApi#getRequiredVotes(java.util.List)
     */
    public Integer getRequiredVotes(List<ApprovalData> ad) {
        // Only the first element's voters are summed, and an empty list gives 0. Example: a group
        // record needing 2 votes and a role record needing 1 give 3.
        Set<ApprovalStateDataRecord> approvers;
        Integer requiredVotes = 0;
        if (ad.size() != 0)
            {
            approvers = ad.get(0).getVoters();
            for (ApprovalStateDataRecord oneApprover : approvers)
                {
                requiredVotes += oneApprover.getRequiredVotes();
                }
            }

        return requiredVotes;
    }


    /* (non-Javadoc)
     * @see com.hp.systinet.platform.lifecycle.approval.VotingApi#getVoteCount(java.util.List)
     */
    public Integer getVoteCount(List<ApprovalData> ad)
        {
        Set<ApprovalResponse> responses;
        Integer responseCount = 0;
        if (ad.size() != 0)
            {
            responses = ad.get(0).getResponses();
            for (ApprovalResponse ar: responses)
                {
                // A response counts once per remaining group name, otherwise once. Example: one
                // response with groups {A, B} and one with none give 3. An empty list gives 0, and
                // only the first element is read.
                if (!ar.getGroupNames().isEmpty())
                    responseCount += ar.getGroupNames().size();
                else
                    responseCount++;
                }
            }
        return responseCount;
        }
    
}
