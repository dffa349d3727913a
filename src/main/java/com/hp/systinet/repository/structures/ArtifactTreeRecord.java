package com.hp.systinet.repository.structures;

import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.List;

/**
 * A node of a tree of artifacts.
 */
public interface ArtifactTreeRecord {

    /**
     * The artifact of this node.
     */
    Uuid getArtifactUuid();

    /**
     * The parent node, null at the root.
     */
    ArtifactTreeRecord getParentTreeRecord();

    /**
     * The child nodes, never null.
     */
    List<? extends ArtifactTreeRecord> getSubRecords();

    /**
     * The uuids of the subtree in tree order.
     */
    List<Uuid> toUuidList();
}
