package com.hp.systinet.platform.lifecycle.governance.evaluation;

import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * One condition an artifact must meet to be governed.
 */
public interface GovernanceEvaluator {

    /**
     * True if the artifact meets the condition.
     */
    public boolean canGovernArtifact(ArtifactBase artifact);

    /**
     * Localized text telling why the artifact does not meet the condition.
     */
    public String getFailedMessage(ArtifactBase artifact);
}
