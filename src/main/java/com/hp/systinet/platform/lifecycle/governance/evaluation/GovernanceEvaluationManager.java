package com.hp.systinet.platform.lifecycle.governance.evaluation;

import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * Asks every {@link GovernanceEvaluator} whether an artifact may be governed.
 */
public interface GovernanceEvaluationManager {

    /**
     * Runs all evaluators on the artifact and collects their answers; never throws and audits
     * nothing.
     */
    public GovernanceEvaluationResult evaluateArtifact(ArtifactBase artifact);
}
