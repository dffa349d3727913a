/*
 * Describes a promotion blocked by a failed required validation policy on one artifact. It carries
 * the policy's name and description and reports the VALIDATION_FAILED type.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.impl;

import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.repository.sdm.ArtifactBase;

public class ValidationPromotionProblem extends PromotionProblem {

    /**
     * Holds the name as resolved by the validation API; PromotionInfoDao sorts the problems by it
     * before building them.
     */
    private String policyName;
    private String policyDescription;

    public ValidationPromotionProblem(ArtifactBase artifact, String policyName, String policyDescription) {
        super(artifact);

        this.policyName = policyName;
        this.policyDescription = policyDescription;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    @Override
    public PromotionProblemType getType() {
        return PromotionProblemType.VALIDATION_FAILED;
    }
}
