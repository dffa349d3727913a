/*
 * Base for approval-related promotion problems. The parent class keeps the artifact, and this
 * class adds the user involved, either the canceller or the rejecting responder.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.impl;

import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.repository.sdm.ArtifactBase;

public abstract class ApprovalPromotionProblem extends PromotionProblem {
    private String user;

    public ApprovalPromotionProblem(ArtifactBase artifact, String user) {
        super(artifact);
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
