package com.hp.systinet.platform.lifecycle.validation;

import java.util.List;

/**
 * The members of a governance tree.
 */
public interface GovernanceTreeInfo {

    /**
     * The uuid of the tree's root.
     */
    public String getRootArtifactUuid();

    /**
     * The uuids of the other members of the tree (the root excluded).
     */
    public List<String> getSubArtifactUuids();

    /**
     * True if the artifact is the tree's root.
     */
    public boolean isRootArtifact(String artifactUuid);
}
