/*
 * Describes a promotion stopped by a rejecting approval response, reporting the APPROVAL_REJECTED
 * type.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.impl;

import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.repository.sdm.ArtifactBase;

public class ApprovalRejectedPromotionProblem extends ApprovalPromotionProblem {
    /**
     * Holds the responder's description text, not the boolean verdict; the inherited user is the
     * responder who rejected.
     */
    private String response;

    public ApprovalRejectedPromotionProblem(ArtifactBase artifact, String user,String response) {
        super(artifact, user);
        this.response = response;
    }

    @Override
    public PromotionProblemType getType() {
        return PromotionProblemType.APPROVAL_REJECTED;
    }

    public String getResponse() {
        return response;
    }

}
