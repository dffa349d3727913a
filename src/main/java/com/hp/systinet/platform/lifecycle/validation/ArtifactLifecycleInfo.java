package com.hp.systinet.platform.lifecycle.validation;

/**
 * The governance of one artifact, as the policy manager sees it.
 */
public interface ArtifactLifecycleInfo {

    /**
     * The artifact's uuid.
     */
    public String getArtifactUuid();

    /**
     * True if the artifact is the root of its governance tree.
     *
     * @throws UnsupportedOperationException when the artifact is not governed
     */
    public boolean isRootArtifact();

    /**
     * True if the artifact is governed.
     */
    public boolean isGoverned();

    /**
     * The artifact's governance tree, null when it is not governed.
     */
    public GovernanceTreeInfo getGovernanceTreeInfo();
}
