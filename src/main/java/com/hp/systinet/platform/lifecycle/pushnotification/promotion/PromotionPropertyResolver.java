/*
 * Supplies promotion data to push-notification templates for an artifact: the artifacts the
 * current recipient should see, a PromotionStatus snapshot, and the approval comments for each
 * artifact. getScLifecyclePromotionStatus reads the governance record and the last approval
 * history record. It fills the status from the first when a transition is running or no history
 * exists, and from the second otherwise. Comments are built once per message context for the
 * artifact's forest and cached as a runtime property. They are then filtered to the artifacts that
 * the inherited getArtifactsForCurrentUser returns for the current recipient.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.impl.ApprovalRejectedPromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.impl.ValidationPromotionProblem;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class PromotionPropertyResolver extends ArtifactsForUsersAbstractPropertyResolver<ArtifactBase> {

    /**
     * Combined with the artifact uuid to form the runtime property key under which the comments
     * map is cached.
     */
    private static final String APPROVAL_COMMENTS_PREFIX = "approval_comments";

    @Autowired
    private PromotionInfoApi promotionInfoApi;

    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;

    @Autowired
    private GovernanceApi governanceApi;

    @Autowired
    private VotingApi votingApi;

     public boolean accept(ArtifactBase data) {
        // Only artifacts with a current or past promotion are accepted, so an artifact that has
        // never been promoted gets no values from this resolver.
        return approvalPrivateApi.getCurrentOrLastPromotionUuid(data.get_uuid()) != null;
    }

    public Collection<ArtifactBase> getScLifecyclePromotedArtifacts(MessageContext messageContext) {

        if (log.isDebugEnabled()) {
            log.debug("Resolving promoted artifacts for user " + messageContext.getCurrentRecipient().getRecepientName() + ".");
        }

        return getArtifactsForCurrentUser(messageContext);
    }




    /**
     * Builds a fresh status for each call, taking the artifact from the message context's data
     * object.
     */
    public PromotionStatus getScLifecyclePromotionStatus(MessageContext messageContext ) {
        final PromotionStatus promotionStatus = new PromotionStatus();
        final ArtifactBase dataObject = (ArtifactBase) messageContext.getDataObject();
        final GovernanceRecord record = governanceApi.getGovernanceRecord(dataObject.get_uuid());
        final ApprovalHistoryRecord historyRecord = approvalPrivateApi.getLastApprovalHistoryRecord(dataObject.get_uuid());
        // While a transition is in progress the governance record holds the live approval. Once it
        // ends, the history record gives the outcome. With no history at all, the governance
        // record is the only source.
        if (record.getInTransition() || historyRecord == null) {
            fillPromotionStatusFromGovernanceRecord(promotionStatus, record);
            promotionStatus.setPromotionUuid(record.getPromotionUuid());
        } else {
            fillPromotionStatusFromApprovalHistory(promotionStatus, historyRecord);
            promotionStatus.setPromotionUuid(historyRecord.getPromotionUuid());
        }
        // The description comes from the governance record in both branches and is set only when
        // non-null, so otherwise it stays null.
        if (record.getApprovalDescription() != null) {
            promotionStatus.setApprovalDescription(record.getApprovalDescription());
        }
        // Stamped when the status is built, not when the mail actually leaves.
        promotionStatus.setNotificationSentAt(new Date());
        return promotionStatus;
    }

    /**
     * The status checks are separate ifs, not a chain, so one status can raise several flags. For
     * example, ROLLEDBACK sets both approvalFinishedEvent and rollbackApproval, and
     * ROLLBACK_REJECTED sets approvalFailedEvent and rollbackApproval.
     */
    private void fillPromotionStatusFromApprovalHistory(PromotionStatus promotionStatus, ApprovalHistoryRecord approvalHistoryRecord) {
        promotionStatus.setCanceledBy(approvalHistoryRecord.getCancelledBy());
        promotionStatus.setStartedAt(approvalHistoryRecord.getApprovalStarted());
        promotionStatus.setFinishedAt(approvalHistoryRecord.getApprovalFinished());
        promotionStatus.setStartedBy(approvalHistoryRecord.getRequestedBy());
        final ApprovalHistoryRecord.ApprovalStatus approvalStatus = approvalHistoryRecord.getStatus();
        // CANCELLED
        if (ApprovalHistoryRecord.ApprovalStatus.CANCELLED.equals(approvalStatus) || ApprovalHistoryRecord.ApprovalStatus.ROLLBACK_CANCELLED.equals(approvalStatus)) {
            promotionStatus.setCanceledBy(approvalHistoryRecord.getCancelledBy());
            promotionStatus.setApprovalCancelledEvent(true);

        }
        // REJECTED
        if (ApprovalHistoryRecord.ApprovalStatus.REJECTED.equals(approvalStatus) || ApprovalHistoryRecord.ApprovalStatus.ROLLBACK_REJECTED.equals(approvalStatus)) {
            // Reasons are looked up by the root artifact of the history record. Problems that are
            // neither validation nor approval-rejected problems are skipped.
            final List<PromotionProblem> failedPromotionReasons = promotionInfoApi.getFailedPromotionReasons(approvalHistoryRecord.getRootArtifactUuid());
            for (PromotionProblem promotionProblem : failedPromotionReasons) {
                if (promotionProblem instanceof ValidationPromotionProblem) {
                    promotionStatus.getFailedValidationReasons().add(promotionProblem);
                } else if (promotionProblem instanceof  ApprovalRejectedPromotionProblem) {
                    promotionStatus.getFailedUserReasons().add(promotionProblem);
                }
            }
            promotionStatus.setApprovalFailedEvent(true);
        }

        // APPROVED / ROLLEDBACK
        if (ApprovalHistoryRecord.ApprovalStatus.APPROVED.equals(approvalStatus) || ApprovalHistoryRecord.ApprovalStatus.ROLLEDBACK.equals(approvalStatus)) {
            promotionStatus.setApprovalFinishedEvent(true);
        }
        // ROLLBACK
        if (ApprovalHistoryRecord.ApprovalStatus.ROLLEDBACK.equals(approvalStatus)
                || ApprovalHistoryRecord.ApprovalStatus.ROLLBACK_CANCELLED.equals(approvalStatus)
                || ApprovalHistoryRecord.ApprovalStatus.ROLLBACK_REJECTED.equals(approvalStatus)) {
            promotionStatus.setRollbackApproval(true);
        }
        // For history-based status, the stage is always the state that the approval targeted.
        promotionStatus.setStageName(approvalHistoryRecord.getApprovedState().getName());
    }

    /**
     * A governance-based status always counts as an approval-started event. A rollback reports the
     * last approved state as its stage, and a forward promotion reports the current state.
     */
    private void fillPromotionStatusFromGovernanceRecord(PromotionStatus promotionStatus, GovernanceRecord record) {
        promotionStatus.setRollbackApproval(record.isStartRollback());
        promotionStatus.setStartedAt(record.getPromotionStarted());
        promotionStatus.setStartedBy(record.getRequestedBy());
        promotionStatus.setApprovalStartedEvent(true);
        if (record.isStartRollback()) {
            promotionStatus.setStageName(record.getLastApprovedState().getName());
        } else {
            promotionStatus.setStageName(record.getState().getName());
        }
    }

    public List<ApprovalComments> getScLifecyclePromotionComments(MessageContext messageContext) {

        if (log.isDebugEnabled()) {
            log.debug("Resolving approval comments for user " + messageContext.getCurrentRecipient().getRecepientName() + ".");
        }

        return getApprovalCommentsForCurrentUser(messageContext);
    }

    /**
     * Returns an empty list when the context carries no data object.
     */
    private List<ApprovalComments> getApprovalCommentsForCurrentUser(MessageContext messageContext) {
        List<ApprovalComments> results = new ArrayList<ApprovalComments>();
        if (messageContext.getDataObject() != null) {
            final Uuid artifactUuid = ((ArtifactBase) messageContext.getDataObject()).get_uuid();
            // The cache is keyed per artifact uuid, so every recipient of the same message context
            // reuses one map instead of rebuilding it from the forest.
            final String key = createRuntimePropertyKey(APPROVAL_COMMENTS_PREFIX + artifactUuid.toString());
            Map<ArtifactBase, ApprovalComments> artifactsAndComments = (Map<ArtifactBase, ApprovalComments>) messageContext
                    .getRuntimeProperty(APPROVAL_COMMENTS_PREFIX + key);

            // The map is built and stored only on the first call for this artifact in the context.
            if (artifactsAndComments == null) {
                artifactsAndComments = createUserAndApprovalCommentsList(artifactUuid);
                messageContext.putRuntimeProperty(APPROVAL_COMMENTS_PREFIX + key, artifactsAndComments);
            }

            // Results follow the order of the recipient's promoted artifacts. Artifacts without an
            // entry in the map, meaning they have no comments, are left out.
            for (ArtifactBase artifact : getScLifecyclePromotedArtifacts(messageContext)) {
                if (artifactsAndComments.containsKey(artifact)) {
                    results.add(artifactsAndComments.get(artifact));
                }
            }
        }
        return results;
    }


    /**
     * Walks every artifact in the forest under the given root and keeps only artifacts with at
     * least one collected comment.
     */
    private Map<ArtifactBase, ApprovalComments> createUserAndApprovalCommentsList(Uuid rootArtifactUuid) {
        Map<ArtifactBase, ApprovalComments> results = new HashMap<ArtifactBase, ApprovalComments>();
        List<ArtifactBase> artifacts = getArtifactsForForest(rootArtifactUuid);

        ApprovalComments comments;
        for (ArtifactBase artifact : artifacts) {
            comments = new ApprovalComments(artifact);

            Set<ApprovalResponse> responses = listApprovalResponses(artifact.get_uuid());
            for (ApprovalResponse response : responses) {
                String responseDescription = response.getResponseDescription();
                // A null description is stored as an empty string, so the user still appears as a
                // commenter.
                comments.addUserComment(response.getUserName(),
                        responseDescription == null ? "" : responseDescription);

            }
            
            // An artifact with no collected responses gets no map entry, which is what the
            // containsKey check in the caller relies on.
            if (comments.getUsersAndComments().size() > 0) {
                results.put(artifact, comments);
            }
        }
        return results;
    }

    /**
     * Collects only responses equal to Boolean.TRUE across all approval data of the artifact's
     * current or last promotion. False or null responses are dropped, and the HashSet merges
     * responses that are equal.
     */
    private Set<ApprovalResponse> listApprovalResponses(Uuid artifactUuid) {
        Set<ApprovalResponse> responses = new HashSet<ApprovalResponse>();
        final Uuid promotionUuid = approvalPrivateApi.getCurrentOrLastPromotionUuid(artifactUuid);
        final List<ApprovalData> approvalData = votingApi.getApprovalData(artifactUuid, promotionUuid);
        for (ApprovalData data : approvalData) {
            for (ApprovalResponse response : data.getResponses()) {
                if (Boolean.TRUE.equals(response.getResponse())) {
                    responses.add(response);
                }
            }
        }
        
        return responses;

    }


}
