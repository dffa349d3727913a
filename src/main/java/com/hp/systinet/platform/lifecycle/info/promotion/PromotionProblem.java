package com.hp.systinet.platform.lifecycle.info.promotion;

import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * A reason why a promotion did not succeed, concerning one artifact.
 */
public abstract class PromotionProblem {

    private final ArtifactBase artifact;

    /**
     * Problem concerning the artifact (may be null).
     */
    public PromotionProblem(ArtifactBase artifact) {
        this.artifact = artifact;
    }

    /**
     * The artifact the problem concerns.
     */
    public ArtifactBase getArtifact() {
        return artifact;
    }

    /**
     * The kind of the problem.
     */
    public abstract PromotionProblemType getType();
}
