/*
 * Answers why a root artifact's promotion was cancelled or failed. Record lookup goes to the
 * lifecycle DAO and the governance API, and problems are built by PromotionInfoDao. Each question
 * has a root-only form, which first works out the promotion UUID and then calls the form that
 * takes both. A failed promotion reports a rejection if one exists; otherwise it reports the
 * validation failures of the first governance-forest artifact that has any.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.impl;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.dao.PromotionInfoDao;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method joins the caller's transaction or starts a read-write one.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class PromotionInfoApiImpl implements PromotionInfoApi {

    private static final Log logger = LogFactory.getLog(PromotionInfoApiImpl.class);

    @Autowired
    private PromotionInfoDao promotionInfoDao;

    @Autowired
    private LifecycleDao lifecycleDao;

    @Autowired
    private GovernancePrivateApi governanceApi;

    /**
     * The promotion is the root's running one or, when none runs (as after a cancellation), its
     * last finished one.
     */
    public PromotionProblem getCancelledPromotionReason(Uuid rootArtifactUuid) {

        GovernanceRecord record = lifecycleDao.getGovernanceRecord(rootArtifactUuid);
        Uuid promotionUuid = governanceApi.getCurrentPromotionUuid(record);

        return getCancelledPromotionReason(rootArtifactUuid, promotionUuid);
    }

    /**
     * A problem is returned only when a history record exists for this root and promotion and its
     * status is CANCELLED. Any other status, the rollback ones included, or a missing record gives
     * null. The status must be non-null, since equals is called on it.
     */
    public PromotionProblem getCancelledPromotionReason(Uuid rootArtifactUuid, Uuid promotionUuid) {

        ApprovalHistoryRecord historyRecord = lifecycleDao.getApprovalHistoryRecord(rootArtifactUuid, promotionUuid);
        if (historyRecord != null && historyRecord.getStatus().equals(ApprovalHistoryRecord.ApprovalStatus.CANCELLED)) {
            ApprovalCancelledPromotionProblem problem = promotionInfoDao.handleApprovalCancelled(historyRecord);

            if (logger.isDebugEnabled()) {
                logger.debug("Promotion was cancelled by " + problem.getUser());
            }

            return problem;

        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Promotion was not cancelled.");
            }
            return null;
        }
    }

    public List<PromotionProblem> getFailedPromotionReasons(Uuid rootArtifactUuid) {
        // The promotion comes from the root's last approval history data, passing null as the
        // second argument. If that lookup returns null, this line throws NullPointerException.
        Uuid promotionUuid = lifecycleDao.getLastApprovalHistoryData(rootArtifactUuid, null).getPromotionUuid();
        return getFailedPromotionReasons(rootArtifactUuid, promotionUuid);
    }

    /**
     * Never returns null; an empty list means no rejection and no failed required validation was
     * found.
     */
    public List<PromotionProblem> getFailedPromotionReasons(Uuid rootArtifactUuid, Uuid promotionUuid) {
        List<PromotionProblem> problems = new ArrayList<PromotionProblem>();
        if (logger.isDebugEnabled()) {
            logger.debug("Getting promotion problems for failed promotion.");
        }
        PromotionProblem reject = promotionInfoDao.handleRejectedReason(rootArtifactUuid, promotionUuid);
        if (reject == null) {
            // A rejection wins and is then the only problem. Otherwise records are checked in
            // flat-forest order, stopping at the first artifact with problems. Example: with root,
            // A and B, where root has none and A has two, the result is A's two problems and B is
            // never read.
            List<GovernanceRecord> flatForest = governanceApi.getGovernanceFlatForest(rootArtifactUuid);
            for (GovernanceRecord governanceRecord : flatForest) {
                ApprovalHistoryRecord historyRecord = lifecycleDao.getApprovalHistoryRecord(governanceRecord.getArtifactUuid(), promotionUuid);
                if (historyRecord != null) {
                    problems.addAll(promotionInfoDao.handleValidationFailed(historyRecord, promotionUuid));
                    if (!problems.isEmpty()) {
                        break;
                    }
                }
            }
        } else {
            problems.add(reject);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("There are " + problems.size() + " promotion problems.");
        }
        return problems;
    }
}
