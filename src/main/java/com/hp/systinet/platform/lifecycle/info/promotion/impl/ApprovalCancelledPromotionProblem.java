/*
 * Describes a promotion problem caused by a cancelled approval. It reports the APPROVAL_CANCELLED
 * type, and its user is the canceller taken from the history record.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.impl;

import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.repository.sdm.ArtifactBase;

public class ApprovalCancelledPromotionProblem extends ApprovalPromotionProblem {

    public ApprovalCancelledPromotionProblem(ArtifactBase artifact, String user) {
        super(artifact, user);
    }


    @Override
    public PromotionProblemType getType() {
        return PromotionProblemType.APPROVAL_CANCELLED;
    }

}
