/*
 * Allows governance only when the current caller may perform governance operations on this
 * artifact.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator;

import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.repository.sdm.ArtifactBase;

import org.springframework.beans.factory.annotation.Autowired;

public class UserHasWritePermission extends AbstractGovernanceEvaluator {

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;


    public boolean canGovernArtifact(ArtifactBase artifact) {
        // The permission decision is delegated entirely to the lifecycle API, which receives just
        // the artifact UUID.
        return lifecycleCommonPrivateApi.hasPermittedGovernanceOperationOnInstance(artifact.get_uuid());
    }
}
