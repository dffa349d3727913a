/*
 * Turns stored approval and validation records into promotion-problem objects for the promotion
 * info API. A cancellation or a rejection each yields one problem. A validation failure yields one
 * problem per failed required policy, sorted by policy name. Rejections are found with an HQL
 * query through the inherited Hibernate template. Runtime data comes from the lifecycle DAO and
 * failure checks from the validation API. The repository service loads the artifact attached to
 * every problem.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.dao;

import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.impl.ApprovalCancelledPromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.impl.ApprovalRejectedPromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.impl.ValidationPromotionProblem;
import com.hp.systinet.platform.lifecycle.validation.ValidationPrivateApi;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.platform.util.CaseInsensitiveLocalizedComparator;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * DAO for promotion info API SPI
 */
public class PromotionInfoDao extends BasicHibernateDao {

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private ValidationPrivateApi validationPrivateApi;

    @Autowired
    private RepositoryService repository;

    /**
     * Pairs the history record's artifact with the user recorded as the canceller. The record's
     * status is not checked here; PromotionInfoApiImpl calls this only for records whose status is
     * CANCELLED.
     */
    public ApprovalCancelledPromotionProblem handleApprovalCancelled(ApprovalHistoryRecord historyRecord) {
        ArtifactBase artifact = repository.getArtifact(historyRecord.getArtifactUuid());
        return new ApprovalCancelledPromotionProblem(artifact, historyRecord.getCancelledBy());

    }

    /**
     * Reads the validation runtime data for this artifact and promotion. It keeps only entries
     * that are marked required and that the validation API reports as failed, then turns them into
     * problems sorted by policy name.
     */
    public List<PromotionProblem> handleValidationFailed(ApprovalHistoryRecord historyRecord, Uuid promotionUuid) {
        List<PromotionProblem> results = new ArrayList<PromotionProblem>();

        List<ValidationRuntimeData> runtimeData = lifecycleDao.getRuntimeData(historyRecord.getArtifactUuid(),
                promotionUuid,
                ValidationRuntimeData.class, true);
        List<ValidationRuntimeData> validationRuntimeData = new ArrayList<ValidationRuntimeData>();
        for (Iterator<ValidationRuntimeData> iterator = runtimeData.iterator(); iterator.hasNext();) {
            ValidationRuntimeData each = iterator.next();
            // The rollback test does not depend on the entry, so for a rollback status every entry
            // is dropped and an empty list goes on to policy-name resolution.
            if (!isRollbackHistoryRecord(historyRecord) && each.getRequired() && validationPrivateApi.isValidationFailed(each)) {
                validationRuntimeData.add(each);
            }
        }
        results.addAll(handleValidationPromotionProblem(historyRecord.getArtifactUuid(), validationRuntimeData));

        return results;
    }

    /**
     * Returns a problem for the first negative response of the approval found by
     * getRejectedApproval, or null when there is none. The artifact is taken from that approval's
     * governance record, not from rootArtifactUuid.
     */
    public PromotionProblem handleRejectedReason(Uuid rootArtifactUuid, Uuid promotionUuid) {
        final ApprovalData approvalData = getRejectedApproval(rootArtifactUuid, promotionUuid);

        if (approvalData != null) {
            final java.util.Set<ApprovalResponse> responses = approvalData.getResponses();
            for (ApprovalResponse response : responses) {
                // Boolean.FALSE.equals treats a null response as not a rejection. Responses is a
                // Set, so with several rejections the one chosen follows its iteration order.
                if (Boolean.FALSE.equals(response.getResponse())) {
                    return handleApprovalRejectedPromotionProblem(approvalData.getGovernanceRecord().getArtifactUuid(), response);
                }
            }
        }

        return null;
    }

    private ApprovalRejectedPromotionProblem handleApprovalRejectedPromotionProblem(Uuid artifactUuid, ApprovalResponse response) {
        ArtifactBase artifact = repository.getArtifact(artifactUuid);
        return new ApprovalRejectedPromotionProblem(artifact, response.getUserName(), response.getResponseDescription());
    }

    /**
     * Finds approval data for this promotion whose governance record has the given root and that
     * holds at least one false response. With several matches the first row is returned, since the
     * query sets no ordering; null means nothing matched.
     */
    public ApprovalData getRejectedApproval(final Uuid rootArtifactUuid, final Uuid promotionUuid) {
        final List<ApprovalData> responses = getHibernateTemplate().executeFind(new HibernateCallback() {

            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                return session.createQuery("SELECT ad FROM ApprovalData ad, GovernanceRecord record WHERE " +
                        "record.rootArtifactUuid=:rootArtifactUuid AND ad.governanceRecord = record " +
                        "AND ad.promotionUuid =:promotionUuid " +
                        "AND EXISTS (FROM ad.responses WHERE response = false)").
                        setParameter("rootArtifactUuid", rootArtifactUuid).
                        setParameter("promotionUuid", promotionUuid).list();
            }
        });
        if (responses.size() > 0) {
            return responses.get(0);
        }
        return null;
    }


    private ValidationPromotionProblem handleValidationPromotionProblem(Uuid artifactUuid, ValidationRuntimeData data) {
        ArtifactBase artifact = repository.getArtifact(artifactUuid);
        return new ValidationPromotionProblem(artifact, data.getPolicyName(), data.getPolicyDescription());
    }

    /**
     * Names are resolved before sorting because the comparator orders by them. Each entry becomes
     * one problem for the same artifact, and the artifact is loaded again for every entry.
     */
    private List<ValidationPromotionProblem> handleValidationPromotionProblem(Uuid artifactUuid, List<ValidationRuntimeData> validationRuntimeData) {
        List<ValidationPromotionProblem> result = new ArrayList<ValidationPromotionProblem>();

        validationRuntimeData = validationPrivateApi.resolvePolicyNames(validationRuntimeData);

        Collections.sort(validationRuntimeData, PolicyNameComparator.INSTANCE);
        for (ValidationRuntimeData data : validationRuntimeData) {
            result.add(handleValidationPromotionProblem(artifactUuid,data));
        }

        return result;
    }

    /**
     * True only for ROLLBACK_CANCELLED, ROLLBACK_REJECTED and ROLLEDBACK; every other status gives
     * false. The status must not be null, because switching on a null enum throws
     * NullPointerException.
     */
    private boolean isRollbackHistoryRecord(ApprovalHistoryRecord approvalHistoryRecord) {
        boolean result = false;

        switch (approvalHistoryRecord.getStatus()) {
            case ROLLBACK_CANCELLED:
            case ROLLBACK_REJECTED:
            case ROLLEDBACK:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Orders validation data by policy name with the collator inherited from
     * CaseInsensitiveLocalizedComparator. The single INSTANCE is reused by every sort.
     */
    private static final class PolicyNameComparator extends CaseInsensitiveLocalizedComparator<ValidationRuntimeData> {
         public int compare(ValidationRuntimeData o1, ValidationRuntimeData o2) {
            return collator.compare(o1.getPolicyName(), o2.getPolicyName());
        }

        static final PolicyNameComparator INSTANCE = new PolicyNameComparator();
    }
}
