package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.userevent.UserEvent;

/**
 * A user event about the approval of a governance tree, with its root artifact.
 */
public class LifecycleUserEvent extends UserEvent {

    private String rootArtifactUuid;
    private String rootArtifactName;
    private String rootArtifactTypeId;
    private String rootArtifactTypeName;

    /** The uuid of the tree's root artifact. */
    public String getRootArtifactUuid() {
        return rootArtifactUuid;
    }

    /** Sets the uuid of the root artifact. */
    public void setRootArtifactUuid(String rootArtifactUuid) {
        this.rootArtifactUuid = rootArtifactUuid;
    }

    /** The name of the root artifact. */
    public String getRootArtifactName() {
        return rootArtifactName;
    }

    /** Sets the name of the root artifact. */
    public void setRootArtifactName(String rootArtifactName) {
        this.rootArtifactName = rootArtifactName;
    }

    /** The type (SDM name) of the root artifact. */
    public String getRootArtifactTypeId() {
        return rootArtifactTypeId;
    }

    /** Sets the type of the root artifact. */
    public void setRootArtifactTypeId(String rootArtifactTypeId) {
        this.rootArtifactTypeId = rootArtifactTypeId;
    }

    /** The localized label of the root artifact's type. */
    public String getRootArtifactTypeName() {
        return rootArtifactTypeName;
    }

    /** Sets the label of the root artifact's type. */
    public void setRootArtifactTypeName(String rootArtifactTypeName) {
        this.rootArtifactTypeName = rootArtifactTypeName;
    }
}
