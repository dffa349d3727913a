/*
 * Allows governance only when the artifact is not already governed, which prevents a second
 * governance record for the same artifact.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator;

import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Autowired;

public class GovernanceRecordNotExists extends AbstractGovernanceEvaluator {

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    public boolean canGovernArtifact(ArtifactBase artifact) {
        // The lookup uses only the artifact's UUID, so the check holds for any loaded form of the
        // artifact.
        return !lifecycleCommonPrivateApi.isArtifactGoverned(artifact.get_uuid());
    }
}
