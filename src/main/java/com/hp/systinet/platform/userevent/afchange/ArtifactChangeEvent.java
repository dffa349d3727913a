package com.hp.systinet.platform.userevent.afchange;

import com.hp.systinet.userevent.UserEvent;

/**
 * A user event about a change of an artifact, with the artifact's uuid, name and type.
 */
public class ArtifactChangeEvent extends UserEvent {

    private String artifactUuid;
    private String artifactName;
    private String artifactTypeId;
    private String artifactTypeName;

    public String getArtifactUuid() {
        return artifactUuid;
    }

    public void setArtifactUuid(String artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    /**
     * The artifact type's sdm name.
     */
    public String getArtifactTypeId() {
        return artifactTypeId;
    }

    public void setArtifactTypeId(String artifactTypeId) {
        this.artifactTypeId = artifactTypeId;
    }

    /**
     * The artifact type's label.
     */
    public String getArtifactTypeName() {
        return artifactTypeName;
    }

    public void setArtifactTypeName(String artifactTypeName) {
        this.artifactTypeName = artifactTypeName;
    }
}
