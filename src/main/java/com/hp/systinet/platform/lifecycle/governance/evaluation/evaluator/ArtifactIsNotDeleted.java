/*
 * Allows governance only for artifacts that are not marked deleted.
 */
package com.hp.systinet.platform.lifecycle.governance.evaluation.evaluator;

import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactIsNotDeleted extends AbstractGovernanceEvaluator {

    @Autowired
    private RepositoryService repository;

    public boolean canGovernArtifact(ArtifactBase artifact) {
        // load the deleted flag if it has not been fetched yet
        if (!artifact.isPropertyInitialized("_deleted")){
            // Only the _deleted property is fetched into the artifact, which avoids loading the
            // rest of its properties just for this check.
            repository.fetchArtifactProperties(artifact, new ArtifactPartSelector("_deleted"));
        }
        // Returns true exactly when the now-initialized deleted flag is false.
        return artifact.is_deleted() == false;
    }

}
