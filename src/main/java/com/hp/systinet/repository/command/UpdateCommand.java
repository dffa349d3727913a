package com.hp.systinet.repository.command;

import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * Update of an artifact: its initialized properties are stored, as a new revision or in place.
 */
public class UpdateCommand {

    private final ArtifactBase artifact;
    private final boolean updateInPlace;

    /**
     * Stores the initialized properties of the artifact; in place keeps the revision number.
     */
    public UpdateCommand(ArtifactBase artifact, boolean updateInPlace) {
        this.artifact = artifact;
        this.updateInPlace = updateInPlace;
    }

    public ArtifactBase getArtifact() {
        return artifact;
    }

    public boolean isUpdateInPlace() {
        return updateInPlace;
    }
}
