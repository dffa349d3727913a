package com.hp.systinet.platform.lifecycle.impl;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A node of a governance tree: a governance record, or an approval history record for a tree as
 * it was.
 */
public interface GovernanceTreeNode {

    /** The artifact of the node. */
    public Uuid getArtifactUuid();

    /** The artifact of the parent node, null for a root. */
    public Uuid getParentArtifactUuid();

    /** The artifact at the root of the tree. */
    public Uuid getRootArtifactUuid();
}
