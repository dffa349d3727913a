package com.hp.systinet.platform.lifecycle.governance.tree;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactTreeRecord;

import java.util.List;

/**
 * Manage Lifecycle Tree Private API, provides operations on tree.
 *
 */
public interface GovernanceTreePrivateApi extends GovernanceTreeApi {

    /**
     * Converts artifact tree to list of uuids of artifacts that are included.
     *
     * @param forest the tree to convert
     * @return converted tree
     */
    List<Uuid> forestToList(List<? extends ArtifactTreeRecord> forest);
}
