package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

/**
 * An artifact type and a stage an automatic action is offered for; null in either means any.
 */
public class ArtifactTypeStagePair {

    private final ArtifactType artifactType;
    private final Category stage;

    /**
     * Any artifact type in any stage.
     */
    public ArtifactTypeStagePair() {
        this(null, null);
    }

    /**
     * The given artifact type (null for any) in the given stage (null for any).
     */
    public ArtifactTypeStagePair(ArtifactType artifactType, Category stage) {
        this.artifactType = artifactType;
        this.stage = stage;
    }

    /**
     * True if the pair accepts the artifact type and stage.
     */
    public boolean isArtifactTypeAndStateAcceptable(ArtifactType type, Category state) {
        return (artifactType == null || artifactType.equals(type)) && (stage == null || stage.equals(state));
    }
}
